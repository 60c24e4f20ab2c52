/*
 * Guesses a file's media type from its name alone; the file's contents are never read.
 */
package io.smooch.core.utils;

import java.io.File;
import java.net.URLConnection;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The media type that the file's name suggests, or application/octet-stream; never null.
     */
    public static String getMimeType(File file) {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        // A name whose extension the JDK's name map does not know, or a name with no extension,
        // falls back to application/octet-stream.
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
