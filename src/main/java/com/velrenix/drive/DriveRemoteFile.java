package com.velrenix.drive;

import com.google.api.services.drive.model.File;
import com.velrenix.RemoteFile;
import com.zaldavio.vault.data.VdataTag;

/**
 * A vault file (or the vault folder) as stored on Google Drive. The restore path, vault,
 * orientation and version come from the VdataTag kept in the file's description. The Drive File
 * is shared, not copied: a description patched on it shows here at once.
 */
public class DriveRemoteFile implements RemoteFile {
    private final File driveFile;

    private String taggedDescription;
    private VdataTag tag;

    public DriveRemoteFile(File driveFile) {
        this.driveFile = driveFile;
    }

    public File getDriveFile() {
        return driveFile;
    }

    /**
     * Trashed on Drive. A file whose labels were not fetched counts as not trashed.
     */
    @Override
    public boolean isDeleted() {
        File.Labels labels = driveFile.getLabels();
        return labels != null && Boolean.TRUE.equals(labels.getTrashed());
    }

    /**
     * 0 for a folder, which has no size.
     */
    @Override
    public long getLength() {
        Long size = driveFile.getFileSize();
        return size == null ? 0 : size;
    }

    /**
     * The Drive title, which an upload sets to the local file name.
     */
    @Override
    public String getFileName() {
        return driveFile.getTitle();
    }

    @Override
    public String getBase64String() {
        return driveFile.getDescription();
    }

    /**
     * Null when the description holds no readable tag.
     */
    @Override
    public String getRestorePath() {
        return getTag().getRestorePath();
    }

    @Override
    public Integer getCollectionId() {
        return getTag().getCollectionId();
    }

    /**
     * 0 when the description holds no readable tag.
     */
    @Override
    public Integer getVersionId() {
        return getTag().getVersionId();
    }

    @Override
    public Integer getOrientation() {
        return getTag().getOrientation();
    }

    /**
     * Milliseconds since the epoch, or 0 when the date was not fetched.
     */
    @Override
    public long getLastModified() {
        return driveFile.getModifiedDate() == null ? 0 : driveFile.getModifiedDate().getValue();
    }

    /**
     * Decoded again only when the description has changed since the last decode.
     */
    private synchronized VdataTag getTag() {
        String description = driveFile.getDescription();
        if (tag == null || !equal(description, taggedDescription)) {
            tag = new VdataTag(description);
            taggedDescription = description;
        }
        return tag;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
