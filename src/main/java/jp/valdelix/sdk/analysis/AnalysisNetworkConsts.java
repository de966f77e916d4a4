/*
 * Constants for the analysis module, extending the SDK-wide constants class. The plain name
 * constants are not returned directly. Each getter instead passes one of them, with a second fixed
 * string, through EncryptionUtils.encryptAES128 and returns the result. ActionType gives each
 * action a numeric code.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * Analysis 用
 */
public class AnalysisNetworkConsts extends ValdelixConstsForSDK {
    /**
     * Public, static and not final, so any code can reassign the SDK type seen through this field.
     */
    public static SdkType sdkType = SdkType.SDK_ANALYSIS;

    public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";
    public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";
    public static final String KEY_OF_BROWSER_CONVERSION_FIRST = "ValdelixNetwork.BrowserConversionFirst";
    public static final String KEY_OF_BROWSER_CONVERSION_VERSION = "ValdelixNetwork.BrowserConversionVersion";
    public static final String KEY_OF_BROWSER_CONVERSION_IDFA = "ValdelixNetwork.BrowserConversionIdfa";

    /**
     * encryptAES128 runs again on every call. Code that stores and later reads a value through
     * this name should use the same getter, so both sides get the name the same way.
     */
    public static final String getSharedPrefKeyRegistDate() {
        return EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_DATE, "REGISTDATE");
    }
    public static final String getSharedPrefKeyFirstBoot() {
        return EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_FIRST_BOOT, "FIRSTBOOT");
    }
    public static final String getSharedKeyOfBrowserConversionFirst() {
        return EncryptionUtils.encryptAES128(KEY_OF_BROWSER_CONVERSION_FIRST, "BROWSERCONVERSIONFIRST");
    }
    public static final String getSharedKeyOfBrowserConversionVersion() {
        return EncryptionUtils.encryptAES128(KEY_OF_BROWSER_CONVERSION_VERSION, "BROWSERCONVERSIONVERSION");
    }
    public static final String getSharedKeyOfBrowserConversionIdfa() {
        return EncryptionUtils.encryptAES128(KEY_OF_BROWSER_CONVERSION_IDFA, "BROWSERCONVERSIONIDFA");
    }

    /**
     * The codes are not contiguous: 1 to 5, then 14 for SET_USERID.
     */
    public static enum ActionType{
        FIRST_BOOT(1),
        REGIST_DAU(2),
        REACH_POINT(3),
        REGIST_SHOW(4),
        REGIST_CLICK(5),
        SET_USERID(14);
        private int code;
        private ActionType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Returns the code as decimal text, for example "14" for SET_USERID.
         */
        public String getCodeString() {
            return String.valueOf(code);
        }
    }
}
