/*
 * Accessors describing a remotely stored file: name, length, deletion flag, encoded tag and
 * metadata.
 */
package com.velrenix;

public interface RemoteFile {
    boolean isDeleted();

    long getLength();

    String getFileName();

    String getBase64String();

    String getRestorePath();

    Integer getCollectionId();

    Integer getVersionId();

    Integer getOrientation();

    long getLastModified();
}
