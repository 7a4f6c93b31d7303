package org.apache.commons.io;

/**
 * An interface for notifying on the progress of file operations.
 */
public interface FileProgressListener {
    /**
     * Receive an update on the progress.
     * @param percentage  -- the progress value
     */
    public void onFileProgress(int percentage);
}
