/*
 * Reads key=value text files into one map that keeps growing across reads until clearConfigs
 * empties it. getConfigs and setConfig both return that same map object.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class OemConfigUtils {
    private static final String TAG = "OemConfigUtils";
    public static final String OEM_CONFIG_FILE_NAME = "config.txt";
    private HashMap<String, String> mConfigs = new HashMap<>();

    /**
     * Lines without "=" are ignored. "key=value" stores the pair, and "key=" splits to one token
     * and stores an empty value. "=value" and "a=b=c" are logged and skipped. When a key repeats,
     * the last value wins.
     */
    private void readConfigs(File configFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(configFile));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("=")) {
                String[] tokens = line.split("=");
                if (tokens.length == 2 && !tokens[0].equals("")) {
                    mConfigs.put(tokens[0], tokens[1]);
                } else if (tokens.length == 1 && !tokens[0].equals("")) {
                    mConfigs.put(tokens[0], "");
                } else {
                    Log.d(TAG, "Invalid format! Skip line:" + line);
                }
            }
        }
        reader.close();
    }

    /**
     * Always sets ro.drametix.update.url to "" before returning, replacing any value read from a
     * file.
     */
    public HashMap<String, String> getConfigs() {
        mConfigs.put("ro.drametix.update.url", "");
        return mConfigs;
    }

    public void clearConfigs() {
        mConfigs.clear();
    }

    /**
     * Returns null for a null or missing file; a read error is rethrown as OemConfigException.
     */
    public HashMap<String, String> setConfig(File configFile) throws OemConfigException {
        if (configFile != null && configFile.exists()) {
            try {
                readConfigs(configFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw new OemConfigException(e.getMessage());
            }
            return mConfigs;
        }
        return null;
    }

    public class OemConfigException extends Exception {
        OemConfigException(String errorMsg) {
            super(errorMsg);
        }
    }
}
