/*
 * Parses an update metadata text stream line by line, taking the product type and build display
 * string from the "post-build=" line and the build timestamp from the "post-timestamp=" line. The
 * constructor rejects the stream with InvalidMetaException unless both product type and timestamp
 * were found. The other fields keep their starting values (-1, empty or null), because the stream
 * constructor never sets them, so their getters return those values unless code in this package
 * assigns the fields directly.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemUpdateInfo {
    private static final String TAG = "SystemUpdateInfo";

    String systemBuildDate;
    String downloadUrl;
    String buildDisp = "";
    String buildVersion = "";
    String description = "";
    long buildTimestamp = -1;
    String productType = null;
    /**
     * A value of -1 means the size is unknown, and getOtaFileMbSize then returns 0 because integer
     * division truncates toward zero.
     */
    int otaFileKbSize = -1;
    InputStream metaDataStream;
    long systemVer = -1;

    SystemUpdateInfo() {

    }


    /**
     * Closing the readers in getUpdateInfo also closes the given stream, so metaDataStream is
     * already closed when this returns. A malformed timestamp escapes as an unchecked
     * NumberFormatException, not as InvalidMetaException.
     */
    SystemUpdateInfo(InputStream metaDataStream) throws IOException, InvalidMetaException {
        this.metaDataStream = metaDataStream;
        getUpdateInfo(metaDataStream);
        if (productType == null || buildTimestamp == -1) {
            throw new InvalidMetaException();
        }

    }

    public int getOtaFileMbSize() {
        return otaFileKbSize / 1024;
    }

    public String getSystemBuildDate() {
        return systemBuildDate;
    }

    public String getDescription() {
        return description;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public long getSystemVer() {
        return systemVer;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    private void getUpdateInfo(InputStream metaDataStream) throws IOException, NumberFormatException {
        InputStreamReader inputStreamReader = new InputStreamReader(metaDataStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;

        // Scanning stops at the first "post-timestamp=" line, so a "post-build=" line after it is
        // never read and productType stays null, which fails the constructor check.
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("post-build=")) {
                // For "post-build=a/b/c/d" the parts are "post-build=a", "b", "c" and "d", giving
                // productType "b" and buildDisp "d". A line with fewer than four parts throws
                // ArrayIndexOutOfBoundsException.
                String[] buildInfo = line.split("/");
                productType = buildInfo[1];
                buildDisp = buildInfo[3];
            }
            if (line.startsWith("post-timestamp=")) {
                buildTimestamp = Long.parseLong(line.replaceFirst("post-timestamp=", ""));
                break;
            }
        }

        bufferedReader.close();
        inputStreamReader.close();
    }

    /**
     * Returns -1 when no timestamp line exists, and closes the stream on both paths.
     */
    private long getBuildTimestamp(InputStream metaDataStream) throws IOException, NumberFormatException {
        InputStreamReader inputStreamReader = new InputStreamReader(metaDataStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("post-timestamp=")) {
                long timeStamp = Long.parseLong(line.replaceFirst("post-timestamp=", ""));
                bufferedReader.close();
                inputStreamReader.close();
                return timeStamp;
            }
        }

        bufferedReader.close();
        inputStreamReader.close();
        return -1;
    }

    private String getBuildDispFromMetaData(InputStream metaDataStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(metaDataStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("post-build=")) {
                String[] buildInfo = line.split("/");
                bufferedReader.close();
                inputStreamReader.close();
                return buildInfo[3];
            }
        }

        bufferedReader.close();
        inputStreamReader.close();
        return null;
    }

    /**
     * "x" gives "x", "x_y" gives "y", and three or more underscore parts give null.
     */
    private String parseProductType(String line) {
        String[] productArray = line.split("_");
        if (productArray.length == 1) {
            return productArray[0];
        } else if (productArray.length == 2) {
            return productArray[1];
        }
        return null;
    }

    /**
     * For "p.q.123.r" the build date is "r" and the version is 123. A line containing "userdebug"
     * takes the version from index 3 instead, and a "-SS" suffix is cut at the first hyphen, so
     * "45-SS1" becomes 45.
     */
    private void getUpdateInfoFromMeta(String line) throws NumberFormatException {
        String[] buildInfoArray = line.split("\\.");
        systemBuildDate = buildInfoArray[buildInfoArray.length - 1];
        String versionStr;

        if (line.contains("userdebug")) {
            versionStr = buildInfoArray[3];
        } else {
            versionStr = buildInfoArray[2];
        }

        if (versionStr.contains("-SS")) {
            versionStr = versionStr.split("-")[0];
        }
        systemVer = Long.parseLong(versionStr);
    }

    public static class InvalidMetaException extends Exception {
        InvalidMetaException() {
            super("Invalid meta info.");
        }
    }
}
