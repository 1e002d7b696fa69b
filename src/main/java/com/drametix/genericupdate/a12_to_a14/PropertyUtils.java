package com.drametix.genericupdate.a12_to_a14;

import android.os.SystemProperties;

/**
 * Reads device system properties.
 */
public class PropertyUtils {

    /**
     * Returns the property's value, or def when it is unset or empty.
     */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
