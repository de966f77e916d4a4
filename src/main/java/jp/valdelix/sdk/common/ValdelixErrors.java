/*
 * Defines the SDK's error codes: an enum that pairs each int code with an English message, grouped
 * by the ranges in its headings, and a class of nine-digit string codes for network errors.
 * ValdelixException takes an ErrorCode and uses its message as the exception text, and
 * getErrorCode turns an int back into its entry. Every int in ErrorCode is distinct, so the lookup
 * is never ambiguous.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixErrors {
	
	/**
	 * Codes are not contiguous: gaps such as 1013 to 1019 or 1041 to 1049 have no entry, and
	 * getErrorCode maps them to 1000.
	 */
	public enum ErrorCode {

		//  ***********************
		//	1000 番台 Common error *
		//  ***********************
		VALDELIX_UNEXPECTED_ERROR(1000, "Unexpexted error."),	// unexpected error occured.
		VALDELIX_PARAMETER_ERROR(1001, "Parameter error."),
		VALDELIX_AUTH_LOGIN_ERROR(1002, "Failed to log in."),
		VALDELIX_RESPONSE_EMPTY_ERROR(1003, "Response empty."),
		VALDELIX_LOGIN_TOKEN_GET_FAILED(1004, "Failed to get login token."),
		VALDELIX_LOGIN_TOKEN_REQUEST_ERROR(1005, "Login token request unexpected error."),
		VALDELIX_CONTENTS_SERVER_ERROR(1006, "Contents server error occurred."),
		VALDELIX_INVALID_CONTENTS_SERVER_STATUS(1007, "Contents server status is invalid."),
		VALDELIX_APPLICATION_INSTALL_ERROR(1008, "Application install error."),
		VALDELIX_APPLICATION_NOT_FOUND(1009, "Application not found."),
		VALDELIX_NEED_TO_INITIALIZE(1010, "Need to initialize."),
		VALDELIX_APPLI_LIST_EMPTY_ERROR(1011, "App list is empty."),
		VALDELIX_SDK_VERSION_NOT_SUPPORTED(1012, "This Android version is not supported."),
		
		//  ************************
		//	1020 番台 Library error *
		//  ************************
		VALDELIX_AD_TRACKING_LIMITED(1020, "Ad tracking is limited by user."),
		VALDELIX_AD_CANCELED(1021, "Ad was canceled by user."),
		
		//  ************************
		//	1030 番台 AdNative error*
		//  ************************
		VALDELIX_APPLI_LIST_GET_FAILED(1030, "Applilist Get Failed."),
		VALDELIX_BANNER_GET_FAILED(1031, "Banner Get Failed."),
		VALDELIX_JSON_PARSE_ERROR(1032, "JSON Parse Error."),
		VALDELIX_UDID_CREATE_FAILED(1033, "failed to create udid."),
		VALDELIX_INSTALLED_LIST_CREATE_FAILED(1034, "Installed Applilist Create Failed."),
		VALDELIX_AD_DISP_FAILED(1035, "AD Disp Failed."),
		VALDELIX_SESSION_OPEN_FAILED(1036, "Session Open Failed."),
		VALDELIX_CATEGORY_ID_GET_FAILED(1037, "CategoryID Get Failed."),
		VALDELIX_ADID_GET_FAILED(1038, "ADID Get Failed."),
		/**
		 * The value after VALDELIX_ADID_GET_FAILED (1038).
		 */
		VALDELIX_REWARD_CAN_NOT_USED(1039, "Reward can not used."),
		VALDELIX_ADNATIVE_JSON_ERROR(1040, "AdNative get JSON Error."),
		
		
		//  ************************
		//	1050  番台 Network error*
		//  ************************
		VALDELIX_CONNECT_TIMEOUT_ERROR(1050, "Connect TimeOut Error."),
		VALDELIX_NETWORK_ERROR(1060, "Network error."),
		
		
		//  ************************
		//	1070-1200 番台 adNative error*
		//  ************************
		VALDELIX_NEED_TO_ADNATIVE_INITIALIZE(1070, "adNative Need to initialize."),
		VALDELIX_PLAY_VIDEO_ERROR(1080, "Video Reproduction Failure."),
		
		VALDELIX_NO_AD_CONTENT(1204, "No Ad Content."),
		VALDELIX_FREQUENCY_ZERO(1205, "Ad Frequency 0%."),
		VALDELIX_UNKNOWN_AD_TYPE(1206, "Unknown Ad Type.");
		
		
		
		/**
		 * The code is what getValue and ValdelixException.getErrorCodeValue return, and the
		 * message becomes the exception text.
		 */
		private int code;
		private String message;
		
		ErrorCode(int _code, String _message) {
			this.code = _code;
			this.message = _message;
		}
		
		public int getValue() {
			return code;
		}
		
		public String getMessage() {
			return message;
		}
		
		/**
		 * Linear scan in declaration order; each value names one entry, so 1039 returns
		 * VALDELIX_REWARD_CAN_NOT_USED. An unknown code is logged and mapped to
		 * VALDELIX_UNEXPECTED_ERROR, never null.
		 */
		public static ErrorCode getErrorCode(int _code) {
			
			// values() builds a new array on each call, so each lookup walks up to all the
			// entries, 34 of them.
			for(ErrorCode error : ErrorCode.values() ) {
				
				if(error.getValue() == _code) {
					return error;
				}
			}
			
			// Logged under the tag "Valdelix" before falling back, so an unknown code can still be
			// seen in the log.
			LogUtils.e( "Valdelix" , "Parameter errorCodeNo is not found in list of ErrorCode" );
			
			return ErrorCode.VALDELIX_UNEXPECTED_ERROR;
		}
		
	};
	
	
	/**
	 * These codes are Strings rather than ints, so callers have to compare them with equals and
	 * not with ==.
	 */
	public static class NetworkErrorCode {
		
		/**
		 * The first digit separates this group: 1 for this entry, 2 for the two below and 9 for
		 * the catch-all.
		 */
		public static final String NETWORK_ERROR_NA = "100000000";
		
		public static final String NETWORK_APPLIID_NOT_EXSISTED = "202400001";
		
		public static final String NETWORK_AUTH_LOGIN_TOKEN_ERROR = "202403001";
		
		
		public static final String NETWORK_UNEXPECTED_ERROR = "999999999";
	};
	
	
}
