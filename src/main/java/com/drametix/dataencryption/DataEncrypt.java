/*
 * Wraps native routines from the loaded "encrypt" library. encrypt turns text into bytes with the
 * default charset, passes them to encryptData and Base64-encodes the result, and decrypt reverses
 * those steps.
 */
package com.drametix.dataencryption;

import android.util.Base64;

import java.nio.charset.Charset;

public class DataEncrypt {

    static {
        // The library must load before any native method here runs; if it cannot be found, the
        // first use of the class fails with UnsatisfiedLinkError.
        System.loadLibrary("encrypt");
    }

    private static Charset sCharset = Charset.defaultCharset();

    private static final String AUTHOR = "Alex Sample@Examplecorp firmware team";

    private static native String getLibVer();
    private native static byte[] getKey();
    private native static byte[] encryptData(byte[] data);
    private native static byte[] decryptData(byte[] data);
    
    public static String encrypt(String content) {
        return Base64.encodeToString(encryptData(content.getBytes(sCharset)), Base64.DEFAULT);
    }

    public static String decrypt(String raw) {
        // Base64.DEFAULT output contains line breaks, and decode with the same flag accepts them.
        byte[] decodeBytes = Base64.decode(raw, Base64.DEFAULT);
        return new String(decryptData(decodeBytes), sCharset);
    }

    public static String getVer() {
        return getLibVer();
    }
    
    public static byte[] getAESKey() {
    return getKey();
    }
}
