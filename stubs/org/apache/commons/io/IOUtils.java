// Stand-in for the project's fork of Apache commons-io (not served; the real commons-io stays off
// the class path): stream copies, one of them reporting 0..100 to a FileProgressListener.
package org.apache.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Copies everything from input to output, closing neither. Returns the number of bytes copied.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, null, 0);
    }

    /**
     * As copyLarge(input, output), telling the listener (which may be null) the percentage of
     * totalBytes copied so far, each time it changes: 0 first, 100 at the end. A totalBytes of 0
     * or less reports only 0 and 100.
     */
    public static long copyLarge(InputStream input, OutputStream output, FileProgressListener listener,
                                 long totalBytes) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int reported = 0;
        if (listener != null) {
            listener.onFileProgress(0);
        }
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
            if (listener != null && totalBytes > 0) {
                int percent = (int) Math.min(100, count * 100 / totalBytes);
                if (percent != reported) {
                    reported = percent;
                    listener.onFileProgress(percent);
                }
            }
        }
        if (listener != null && reported != 100) {
            listener.onFileProgress(100);
        }
        return count;
    }
}
