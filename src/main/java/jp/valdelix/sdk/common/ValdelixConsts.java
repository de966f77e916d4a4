/*
 * Holds the connection environment, whose base URL is settable and starts at the loopback address,
 * and the ad model names.
 */
package jp.valdelix.sdk.common;

public class ValdelixConsts {

	/**
	 * 接続先の環境. ベースURLは設定値で、既定はループバック.
	 */
	public enum Environment {
		PRODUCTION;

		private String url = "http://127.0.0.1";

		public String getURL() {
			return url;
		}

		public void setURL(String _url) {
			this.url = _url;
		}
	};

	/**
	 * 広告の種類. リクエストの ad_model に名前を送る.
	 */
	public enum AdModel {
		REWARDVIEW;
	};
}
