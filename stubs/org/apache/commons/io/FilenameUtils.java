// Stand-in for the project's fork of Apache commons-io (not served; the real commons-io stays off
// the class path): the file name helpers the app calls.
package org.apache.commons.io;

public class FilenameUtils {

    private static final char EXTENSION_SEPARATOR = '.';
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The text after the last dot of the name part, "" when the name has no dot, null for null.
     * For example "a/b.c/d" gives "" and "x/photo.JPG" gives "JPG".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        }
        return filename.substring(index + 1);
    }

    /**
     * The part after the last '/' or '\', null for null.
     */
    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        return filename.substring(indexOfLastSeparator(filename) + 1);
    }

    private static int indexOfLastSeparator(String filename) {
        return Math.max(filename.lastIndexOf(UNIX_SEPARATOR), filename.lastIndexOf(WINDOWS_SEPARATOR));
    }

    private static int indexOfExtension(String filename) {
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }
}
