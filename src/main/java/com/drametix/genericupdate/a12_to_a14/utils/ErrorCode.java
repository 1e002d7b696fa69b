/*
 * Holds fixed text labels for kinds of failure: general or streaming download, general or
 * streaming update, and an invalid state.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

public class ErrorCode {

    private static final String ERROR = " Error:";
    public static final String NONSTREAMING_DOWNLOAD_FAIL = "general download";
    public static final String STREAMING_DOWNLOAD_FAIL = "streaming download";
    public static final String STREAMING_UPDATE_ERROR = "streaming update";
    public static final String NOSTREAMING_UPDATE_ERROR = "general update";
    public static final String INVALID_STATE = "invalid state";
}
