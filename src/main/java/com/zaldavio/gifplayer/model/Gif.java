package com.zaldavio.gifplayer.model;

import java.io.File;
import java.io.Serializable;

/**
 * A GIF to play: either a file on disk or a content/web address, and the name to show.
 */
public class Gif implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String uriOrUrl;
    private final File file;
    private final String name;

    /**
     * One of uriOrUrl and file is given; file wins when both are.
     */
    public Gif(String uriOrUrl, File file, String name) {
        this.uriOrUrl = uriOrUrl;
        this.file = file;
        this.name = name;
    }

    public String getUriOrUrl() {
        return uriOrUrl;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }
}
