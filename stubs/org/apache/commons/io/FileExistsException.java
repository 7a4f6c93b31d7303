// Stand-in for the project's fork of Apache commons-io (not served; the real commons-io stays off
// the class path): thrown when a move would overwrite an existing file.
package org.apache.commons.io;

import java.io.IOException;

public class FileExistsException extends IOException {

    public FileExistsException(String message) {
        super(message);
    }
}
