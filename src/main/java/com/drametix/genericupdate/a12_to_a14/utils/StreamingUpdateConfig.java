/*
 * Parses the JSON describing a streamed A/B update into a name, a url and a list of named entries,
 * each with an offset and size. It rejects configs that lack any of the four files listed in
 * PRE_STREAMING_FILES_SET. fromJson is the only shown path that fills an instance. findPackageFile
 * then looks entries up by name, and prepareHeaderProperties supplies KEY=value header lines.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import com.google.common.collect.ImmutableSet;
import com.drametix.genericupdate.a12_to_a14.R;
import com.drametix.genericupdate.a12_to_a14.SystemUpdateApplication;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingUpdateConfig {
    public static final String PROPERTY_FILE = "payload_properties.txt";
    public static final String PAYLOAD_FILE = "payload.bin";
    public static final String CARE_MAP_FILE_NAME = "care_map.pb";
    public static final String COMPATIBILITY_FILE = "compatibility.zip";
    public static final String METADATA_FILE_NAME = "metadata";

    private String mName;
    private String mUrl;
    private PackageFile[] mPackageFiles;
    private String mRawJson;

    /**
     * The four entries fromJson insists on; payload.bin is not among them.
     */
    public static final ImmutableSet<String> PRE_STREAMING_FILES_SET = ImmutableSet.of(
            CARE_MAP_FILE_NAME, COMPATIBILITY_FILE, PROPERTY_FILE, METADATA_FILE_NAME
    );

    /**
     * Requires string fields name and url, plus an ab_config object with boolean force_switch_slot
     * and verify_payload_metadata. A missing or mistyped field throws JSONException, which yields
     * null. property_files is optional, but each entry in it needs filename, offset and size;
     * authorization may be absent. A null input returns null before any parsing.
     */
    public static StreamingUpdateConfig fromJson(String json) {
        StreamingUpdateConfig streamingUpdateConfig = new StreamingUpdateConfig();
        if (json == null)
            return null;
        try {
            //parse json
            JSONObject jsonObj = new JSONObject(json);
            streamingUpdateConfig.mName = jsonObj.getString("name");
            streamingUpdateConfig.mUrl = jsonObj.getString("url");

            JSONObject jsonAbConfig = jsonObj.getJSONObject("ab_config");
            jsonAbConfig.getBoolean("force_switch_slot");
            jsonAbConfig.getBoolean("verify_payload_metadata");
            List<PackageFile> propertyFiles = new ArrayList<>();
            if (jsonAbConfig.has("property_files")) {
                JSONArray jsonArrayProperty = jsonAbConfig.getJSONArray("property_files");
                for (int i = 0; i < jsonArrayProperty.length(); i++) {
                    JSONObject propertyObject = jsonArrayProperty.getJSONObject(i);
                    PackageFile propertyFile = new PackageFile(propertyObject.getString("filename"),
                            propertyObject.getLong("offset"),
                            propertyObject.getLong("size"));
                    propertyFiles.add(propertyFile);
                }
            }
            // A missing property_files leaves an empty array rather than null, so the completeness
            // check can iterate it. That check then finds no entries, and fromJson returns null.
            streamingUpdateConfig.mPackageFiles = propertyFiles.toArray(new PackageFile[0]);
            jsonAbConfig.optString("authorization", null);

            streamingUpdateConfig.mRawJson = json;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (!isPackageFilesComplete(streamingUpdateConfig)) {
            return null;
        }
        return streamingUpdateConfig;
    }

    /**
     * Counts entries whose filename is in the required set and returns true as soon as the count
     * reaches the set's size of four. The count is per entry, so a name listed twice counts twice.
     * An empty list returns false without looping.
     */
    private static boolean isPackageFilesComplete(StreamingUpdateConfig streamingUpdateConfig) {
        int completeCount = 0;
        for(PackageFile packageFile : streamingUpdateConfig.mPackageFiles) {
            if(PRE_STREAMING_FILES_SET.contains(packageFile.mFilename)) {
                completeCount ++;
            }
            if(completeCount == PRE_STREAMING_FILES_SET.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search returning the first entry with exactly that name. When none matches it throws
     * FileNotFoundException carrying the localized invalid_ota_file message.
     */
    public static PackageFile findPackageFile(PackageFile[] packageFiles, String filename) throws FileNotFoundException {
        for(PackageFile packageFile : packageFiles)
            if(packageFile.getFilename().equals(filename))
                return packageFile;
        throw new FileNotFoundException(SystemUpdateApplication.getAppString(R.string.invalid_ota_file));
    }

    public PackageFile[] getPropertyFiles() {
        return mPackageFiles;
    }

    /**
     * Returns a new list with one KEY=value line that sets USER_AGENT to a fixed desktop browser
     * string.
     */
    public List<String> prepareHeaderProperties() {
        List<String> headerKeyValuePairs = new ArrayList<>();
        headerKeyValuePairs.add(
                "USER_AGENT="
                        + SystemOtaUpdateManager.HTTP_USER_AGENT);
        return headerKeyValuePairs;
    }

    /**
     * One named file entry with the offset and size given for it in the JSON. The fixed
     * serialVersionUID keeps serialized instances readable as long as the fields stay the same.
     */
    public static class PackageFile implements Serializable {
        private static final long serialVersionUID = 31043;

        private String mFilename;
        private long mOffset;
        private long mSize;

        public PackageFile(String filename, long offset, long size) {
            mFilename = filename;
            mOffset = offset;
            mSize = size;
        }

        public String getFilename() {
            return mFilename;
        }

        public long getOffset() {
            return mOffset;
        }

        public long getSize() {
            return mSize;
        }
    }
}
