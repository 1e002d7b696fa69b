package com.drametix.genericupdate.a12_to_a14;

import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;

public class Constant {

    /**
     * DEFAULT update server site
     * reference getCheckServerUrl()
     */
    public static final String DRAMETIX_OTA_XML_URL = SystemOtaUpdateManager.getCheckServerUrl();

    /**
     * default system version code
     */
    public static final long DEFAULT_SYSTEM_VERSION_CODE = Long.MAX_VALUE;

    /**
     * default build number
     */
    public static final long DEFAULT_BUILD_NUMBER = 21000101L;

    /**
     * Update files default output name.
     */
    public static final String DEFAULT_OTA_FILE_NAME = "ota_package";

    /**
     * Update notification channel ID.
     */
    public static final String CHANNEL_ID = "UpdateEngineNotification";

    /**
     * About message content
     */
    public static final String ABOUT_MESSAGE = "Examplecorp generic update.\n%1$s:%2$s";

    /**
     * Update notification channel name.
     */
    public static final CharSequence CHANNEL_NAME = "GenericUpdateNotification";

    /**
     * Update package destination.
     */
    public static final String OTA_PACKAGE_DESTINATION = "/data/" + DEFAULT_OTA_FILE_NAME;

    /**
     * System update url server address default storage place.
     */
    public static final String OTA_TEST_URL_FILE_NAME = "update_url.txt";

    /**
     * Ota update url setting database file name.
     */
    public static final String OTA_URL_SETTING_DB_NAME = "ota_update_url";

    /**
     * Update files default download place
     */
    public static final String OTA_DOWNLOAD_DESTINATION =
            SystemUpdateApplication.getExternalDataUrlBase();

    /**
     * When payload.bin installed, reboot seconds
     */
    public static final int DELAY_SEC_TO_REBOOT = 10;

    /**
     * System building time as UTC time in seconds past since January 1, 1970.
     */
    public static final long BUILD_EPOCH_UTC = Long.parseLong(PropertyUtils.get("ro.build.date.utc",
            String.valueOf(Long.MAX_VALUE)));

    /**
     * Intent flag of auto check update
     */
    public static final String EXTRA_AUTO_INSTALL_FLAG = "auto";

    /**
     * Intent flag for specific OTA package place.
     */
    public static final String EXTRA_SPECIFIC_PATH = "specificPath";
}
