/*
 * Finds the entry named bootanimation.zip in a directory listing and returns it, or returns null
 * when the listing is null or has no such entry. FILE_DST is a destination path kept alongside the
 * name.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import java.io.File;
import java.io.IOException;

public class BootAnimationFileHelper {

    public static final String COPY_FILE_NAME = "bootanimation.zip";

    public static final String FILE_DST = "/dev_config/media/";

    /**
     * Get bootanimation.zip file
     *
     * @param files: bootanimation folder list file
     */
    public static File getBootAnimationFile(File[] files) throws IOException {

        if (files != null) {
            for (File f : files) {
                // The match is exact and case-sensitive, and the first match wins.
                if (f.getName().equals(COPY_FILE_NAME)) {
                    return f;
                }
            }
        }
        return null;
    }
}
