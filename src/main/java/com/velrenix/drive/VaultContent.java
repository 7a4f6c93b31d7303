package com.velrenix.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * The upload body of a vault file. Every copy on Drive starts with the 8-byte "obscured" header:
 * images carry it on disk already, while videos, stored without it, get it put in front. The
 * download reads past the header either way. The stream can be opened again, so a failed upload
 * can be retried or resumed.
 */
public class VaultContent extends AbstractInputStreamContent {
    private static final byte[] OBSCURED_HEADER = "obscured".getBytes();

    private final File file;
    private final boolean addHeader;

    public VaultContent(String type, File file) {
        super(type);
        this.file = file;
        this.addHeader = !hasHeader(file);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream in = new FileInputStream(file);
        if (addHeader) {
            return new SequenceInputStream(new ByteArrayInputStream(OBSCURED_HEADER), in);
        }
        return in;
    }

    @Override
    public long getLength() throws IOException {
        return file.length() + (addHeader ? OBSCURED_HEADER.length : 0);
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    /**
     * True when the file starts with an "obscured" or "compress" header. An unreadable file is
     * sent as it is: its upload then fails when the stream is opened.
     */
    private static boolean hasHeader(File file) {
        try {
            FileHelper.InputStreamHolder holder = FileHelper.InputStreamHolder.getInputstreamHolder(file);
            boolean hasHeader = holder.isObscured() || holder.isCompressed();
            holder.close();
            return hasHeader;
        } catch (IOException e) {
            return true;
        }
    }
}
