/*
 * Reduces update engine result codes to three outcomes (success, error and cancel) and supplies
 * text for each outcome, plus raw names for the engine codes. getCompleteCodeByUpdateEngine does
 * the reduction through the nested class's success set and cancel constant. getCompleteCodeName
 * then turns an outcome into a localized string fetched once when the class loads, while
 * getUpdateEngineCodeName looks up the name of a raw engine code. The two code spaces overlap
 * numerically (0 and 1 exist in both), so callers must know which kind of code they hold before
 * picking a lookup.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.util.SparseArray;

import com.drametix.genericupdate.a12_to_a14.R;
import com.drametix.genericupdate.a12_to_a14.SystemUpdateApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Codes represent the complete status of ota update.
 * <p>
 * 0 : Update successful.
 * 1 : Update failed.
 * 2 : Update canceled.
 * -1: Update status unknown.
 */
public class UpdateCompleteCodes {

    public final static int SUCCESS = 0;
    public final static int ERROR = 1;
    public final static int CANCEL = 2;
    public final static int UNKNOWN = -1;

    /**
     * Filled by the static block from app string resources on first use of this class, so a later
     * locale change is not reflected. UNKNOWN has no entry.
     */
    private final static SparseArray<String> CODE_TO_NAME_MAP = new SparseArray<>();

    static {
        CODE_TO_NAME_MAP.put(SUCCESS, SystemUpdateApplication.getAppString(R.string.update_successful));
        CODE_TO_NAME_MAP.put(ERROR, SystemUpdateApplication.getAppString(R.string.operation_failed));
        CODE_TO_NAME_MAP.put(CANCEL, SystemUpdateApplication.getAppString(R.string.operation_canceled));
    }


    /**
     * Both 0 and 52 give SUCCESS, 48 gives CANCEL, and every other value gives ERROR. That
     * includes -1 and codes absent from the name map, such as 57.
     */
    public static int getCompleteCodeByUpdateEngine(int errorCode) {

        if (UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)) {
            return SUCCESS;
        }
        if (errorCode == UpdateEngineErrorCodes.USER_CANCELLED) {
            return CANCEL;
        }
        return ERROR;
    }

    public static String getUpdateEngineCodeName(int errorCode) {
        return UpdateEngineErrorCodes.getCodeName(errorCode);
    }

    /**
     * SparseArray.get returns null for a missing key, so UNKNOWN (-1), or any code other than 0, 1
     * and 2, yields null.
     */
    public static String getCompleteCodeName(int code) {
        return CODE_TO_NAME_MAP.get(code);
    }

    /**
     * Maps numeric engine result codes to their names. Of the named constants, only USER_CANCELLED
     * and UPDATED_BUT_NOT_ACTIVE take part in outcome decisions.
     */
    private static final class UpdateEngineErrorCodes {

        /**
         * Has no entry in CODE_TO_NAME_MAP, so getCodeName(-1) returns null.
         */
        public static final int UNKNOWN = -1;
        public static final int USER_CANCELLED = 48;
        public static final int UPDATED_BUT_NOT_ACTIVE = 52;

        private static final SparseArray<String> CODE_TO_NAME_MAP = new SparseArray<>();

        /**
         * Built from the outer SUCCESS (0), which equals engine code 0, and from 52, so an update
         * that is applied but not yet active is still reported as successful.
         */
        private static final Set<Integer> SUCCEEDED_COMPLETION_CODES =
                new HashSet<Integer>(Arrays.asList(
                        SUCCESS,
                        UPDATED_BUT_NOT_ACTIVE));

        static {
            // The keys run without gaps from 0 through 56, and any key outside that range is
            // absent.
            CODE_TO_NAME_MAP.put(0, "SUCCESS");
            CODE_TO_NAME_MAP.put(1, "ERROR");
            CODE_TO_NAME_MAP.put(2, "OMAHA_REQUEST_ERROR");
            CODE_TO_NAME_MAP.put(3, "OMAHA_RESPONSE_HANDLER_ERROR");
            CODE_TO_NAME_MAP.put(4, "FILESYSTEM_COPIER_ERROR");
            CODE_TO_NAME_MAP.put(5, "POST_INSTALL_RUNNER_ERROR");
            CODE_TO_NAME_MAP.put(6, "PAYLOAD_MISMATCHED_TYPE_ERROR");
            CODE_TO_NAME_MAP.put(7, "INSTALL_DEVICE_OPEN_ERROR");
            CODE_TO_NAME_MAP.put(8, "KERNEL_DEVICE_OPEN_ERROR");
            CODE_TO_NAME_MAP.put(9, "DOWNLOAD_TRANSFER_ERROR");
            CODE_TO_NAME_MAP.put(10, "PAYLOAD_HASH_MISMATCH_ERROR");
            CODE_TO_NAME_MAP.put(11, "PAYLOAD_SIZE_MISMATCH_ERROR");
            CODE_TO_NAME_MAP.put(12, "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(13, "DOWNLOAD_NEW_PARTITION_INFO_ERROR");
            CODE_TO_NAME_MAP.put(14, "DOWNLOAD_WRITE_ERROR");
            CODE_TO_NAME_MAP.put(15, "NEW_ROOTFS_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(16, "NEW_KERNEL_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(17, "SIGNED_DELTA_PAYLOAD_EXPECTED_ERROR");
            CODE_TO_NAME_MAP.put(18, "DOWNLOAD_PAYLOAD_PUB_KEY_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(19, "POST_INSTALL_BOOTED_FROM_FIRMWARE_B");
            CODE_TO_NAME_MAP.put(20, "DOWNLOAD_STATE_INITIALIZATION_ERROR");
            CODE_TO_NAME_MAP.put(21, "DOWNLOAD_INVALID_METADATA_MAGIC_STRING");
            CODE_TO_NAME_MAP.put(22, "DOWNLOAD_SIGNATURE_MISSING_IN_MANIFEST");
            CODE_TO_NAME_MAP.put(23, "DOWNLOAD_MANIFEST_PARSE_ERROR");
            CODE_TO_NAME_MAP.put(24, "DOWNLOAD_METADATA_SIGNATURE_ERROR");
            CODE_TO_NAME_MAP.put(25, "DOWNLOAD_METADATA_SIGNATURE_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(26, "DOWNLOAD_METADATA_SIGNATURE_MISMATCH");
            CODE_TO_NAME_MAP.put(27, "DOWNLOAD_OPERATION_HASH_VERIFICATION_ERROR");
            CODE_TO_NAME_MAP.put(28, "DOWNLOAD_OPERATION_EXECUTION_ERROR");
            CODE_TO_NAME_MAP.put(29, "DOWNLOAD_OPERATION_HASH_MISMATCH");
            CODE_TO_NAME_MAP.put(30, "OMAHA_REQUEST_EMPTY_RESPONSE_ERROR");
            CODE_TO_NAME_MAP.put(31, "OMAHA_REQUEST_XML_PARSE_ERROR");
            CODE_TO_NAME_MAP.put(32, "DOWNLOAD_INVALID_METADATA_SIZE");
            CODE_TO_NAME_MAP.put(33, "DOWNLOAD_INVALID_METADATA_SIGNATURE");
            CODE_TO_NAME_MAP.put(34, "OMAHA_RESPONSE_INVALID");
            CODE_TO_NAME_MAP.put(35, "OMAHA_UPDATE_IGNORED_PER_POLICY");
            CODE_TO_NAME_MAP.put(36, "OMAHA_UPDATE_DEFERRED_PER_POLICY");
            CODE_TO_NAME_MAP.put(37, "OMAHA_ERROR_IN_HTTP_RESPONSE");
            CODE_TO_NAME_MAP.put(38, "DOWNLOAD_OPERATION_HASH_MISSING_ERROR");
            CODE_TO_NAME_MAP.put(39, "DOWNLOAD_METADATA_SIGNATURE_MISSING_ERROR");
            CODE_TO_NAME_MAP.put(40, "OMAHA_UPDATE_DEFERRED_FOR_BACKOFF");
            CODE_TO_NAME_MAP.put(41, "POST_INSTALL_POWERWASH_ERROR");
            CODE_TO_NAME_MAP.put(42, "UPDATE_CANCELED_BY_CHANNEL_CHANGE");
            CODE_TO_NAME_MAP.put(43, "POST_INSTALL_FIRMWARE_RO_NOT_UPDATABLE");
            CODE_TO_NAME_MAP.put(44, "UNSUPPORTED_MAJOR_PAYLOAD_VERSION");
            CODE_TO_NAME_MAP.put(45, "UNSUPPORTED_MINOR_PAYLOAD_VERSION");
            CODE_TO_NAME_MAP.put(46, "OMAHA_REQUEST_XML_HAS_ENTITY_DECL");
            CODE_TO_NAME_MAP.put(47, "FILE_SYSTEM_VERIFIER_ERROR");
            CODE_TO_NAME_MAP.put(48, "USER_CANCELLED");
            CODE_TO_NAME_MAP.put(49, "NONCRITICAL_UPDATE_IN_OOBE");
            CODE_TO_NAME_MAP.put(50, "OMAHA_UPDATE_IGNORED_OVER_CELLULAR");
            CODE_TO_NAME_MAP.put(51, "PAYLOAD_TIMESTAMP_ERROR");
            CODE_TO_NAME_MAP.put(52, "UPDATED_BUT_NOT_ACTIVE");
            CODE_TO_NAME_MAP.put(53, "NO_UPDATE");
            CODE_TO_NAME_MAP.put(54, "ROLLBACK_NOT_POSSIBLE");
            CODE_TO_NAME_MAP.put(55, "FIRST_ACTIVE_OMAHA_PING_SENT_PERSISTENCE_ERROR");
            CODE_TO_NAME_MAP.put(56, "VERITY_CALCULATION_ERROR");
        }

        /**
         * errorCode is boxed to an Integer for the set lookup: 0 and 52 return true, and 1 or 48
         * return false.
         */
        public static boolean isUpdateSucceeded(int errorCode) {
            return SUCCEEDED_COMPLETION_CODES.contains(errorCode);
        }

        /**
         * Returns null for codes missing from the map, so callers that log the name should expect
         * null for values outside 0 to 56.
         */
        public static String getCodeName(int errorCode) {
            return CODE_TO_NAME_MAP.get(errorCode);
        }
    }
}
