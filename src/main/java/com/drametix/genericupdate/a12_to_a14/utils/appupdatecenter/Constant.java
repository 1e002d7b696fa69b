/*
 * Holds fixed names shared by the app-update code: notification channel ids and labels, folder and
 * file names, an install path and a format string.
 */
package com.drametix.genericupdate.a12_to_a14.utils.appupdatecenter;

import com.drametix.genericupdate.a12_to_a14.SystemUpdateApplication;

public class Constant {
    public static final String PACKAGE_NAME = "com.drametix.appupdatecenter";
    /**
     * Each channel id is PACKAGE_NAME plus a suffix, so changing PACKAGE_NAME changes all four
     * ids.
     */
    public static final String DOWNLOAD_CHANNEL_ID = PACKAGE_NAME + "_download_channel";
    public static final CharSequence DOWNLOAD_CHANNEL_NAME = "Download app";
    public static final String DECOMPRESS_CHANNEL_ID = PACKAGE_NAME + "_decompress_channel";
    public static final CharSequence DECOMPRESS_CHANNEL_NAME = "Decompress app";
    public static final String INSTALL_CHANNEL_ID = PACKAGE_NAME + "_install_channel";
    public static final CharSequence INSTALL_CHANNEL_NAME = "Install app";
    public static final String SERVICE_CHANNEL_ID = PACKAGE_NAME + "_progress_channel";
    public static final CharSequence PROGRESS_CHANNEL_NAME = "Install progress";
    public static final String APP_FOLDER_NAME = "app";
    public static final String TEMP_FOLDER_NAME = "ute";

    public static final String USER_APP_TAG_FILENAME = "tag.userapp";
    public static final String USER_APP_DST = "/oem_app/app/";
    /**
     * Read once from SystemUpdateApplication when this class is initialized; later changes there
     * are not seen here.
     */
    public static final String EXTERNAL_DATA_URL_BASE = SystemUpdateApplication.getExternalDataUrlBase();
    /**
     * Format string taking three string arguments by position: the first, then a newline, then the
     * second and third joined by ": ".
     */
    public static final String ABOUT_MESSAGE = "Drametix %1$s \n%2$s: %3$s";
}
