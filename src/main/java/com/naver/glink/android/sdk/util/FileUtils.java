package com.naver.glink.android.sdk.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * The MIME type from the file's extension, or null when it is not known.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        // Last dot only: "archive.tar.gz" is looked up as "gz".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lowercased with Locale.US, so "PHOTO.JPG" is looked up as "jpg".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
