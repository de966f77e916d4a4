/*
 * Holds SDK-wide constants: version strings, request keys, preference key names, default
 * connection and socket timeouts of 6000, and small enums that pair each constant with a display
 * name and package or with an int value.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

public class ValdelixConstsForSDK extends ValdelixConsts {

	public static final String SDK_VERSION 	= "2.9.2";
	public static final String SDK_REVISION 	= "";
	public static final String SDK_NAME = SdkType.SDK_VALDELIX.getTypeName();
	
	//  requestで使用するKey、Valueの種類
	public static final String SHAKEY	= "YOUR_HMAC_KEY";		// HMACキー
	public static final String ENC_KEY_OPENED = "YOUR_AUTH_KEY";			// 暫定共通認証キー

    /**
     * Key names under which the cookie and the user ID are kept in shared preferences.
     */
    public static final String PrefKeyCookie	= "cookie0519";			// Cookie
    public static final String PrefKeyUserId	= "userid0519";			// ユーザーID
    public static final String initializeFlgEncKey = "InitializedFlg";

	/**
	 * Builds the preference key for the initialization flag by calling
	 * EncryptionUtils.encryptAES128 on every call; ValdelixNetwork reads the flag under this key,
	 * so changing either argument makes it look up the flag under a different key.
	 */
	public static final String getSharedPrefKeyInitFlg() {
        return EncryptionUtils.encryptAES128(initializeFlgEncKey, "InitFlg");
	}
    public static final int defaultConnectionTimeout   = 6000;
    public static final int defaultSocketTimeout            = 6000;

	/**
	 * The module display name and Java package for each SDK. SDK_UNKNOWN has an empty name.
	 * SDK_NAME above resolves to "ValdelixNetwork".
	 */
	public enum SdkType {
		SDK_UNKNOWN("", "jp.valdelix.sdk"),
		SDK_REWARD("RewordNetwork", "jp.valdelix.sdk.reward"),
		SDK_RECOMMEND("RecommendNetwork", "jp.valdelix.sdk.recommend"),
		SDK_ANALYSIS("AnalysisNetwork", "jp.valdelix.sdk.analysis"),
		SDK_VALDELIX("ValdelixNetwork", "jp.valdelix.sdk.valdelix");

		private String name;
		private String packageName;

		SdkType(String _name, String _packageName) {
			this.name = _name;
			this.packageName = _packageName;
		}

		public String getTypeName() {
			return name;
		}
		public String getPackageName() {
			return packageName;
		}
	};

	/**
	 * The two states map to 0 and 1, which getValue returns.
	 */
	public enum InitializeFlg {
		REWARD_NETWORK_INITIALIZE_NO(0),
		REWARD_NETWORK_INITIALIZE_YES(1);

		private int value;

		InitializeFlg(int _value) {
			this.value = _value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * The three cases map to -1 (a download that earns no reward), 0 (a normal reward) and 1 (a
	 * campaign reward).
	 */
	public enum CampaignFlg {
		REWARD_NETWORK_IS_NOT_REWARD_DOWNLOAD(-1),
		REWARD_NETWORK_IS_NORMAL_REWARD(0),
		REWARD_NETWORK_IS_CAMPAIGN_REWARD(1);

		private int value;

		CampaignFlg(int _value) {
			this.value = _value;
		}

		public int getValue() {
			return value;
		}
	}
}
