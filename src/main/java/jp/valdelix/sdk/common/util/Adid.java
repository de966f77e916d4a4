/*
 * Stores where an ad came from as one JSON string, in the preference file chosen by the SDK type
 * given at construction.
 */
package jp.valdelix.sdk.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * 広告きっかけ(どの広告から来たか)を端末に記録する.
 */
public class Adid {
	private static final String PrefKeyAdid = "adid0519";

	private SdkType sdkType;

	public Adid(SdkType _sdkType) {
		this.sdkType = _sdkType;
	}

	public void writeAdId(String _adIdFrom, String _countryCode, String _categoryId, String _adType) throws JSONException {
		JSONObject adid = new JSONObject();
		adid.put("ad_id_from", _adIdFrom);
		adid.put("country_code", _countryCode);
		adid.put("category_id", _categoryId);
		adid.put("ad_type", _adType);
		// Each call replaces any earlier value under the same key, and commit writes before the
		// method returns.
		Utils.getSharedPreferences(sdkType).edit().putString(PrefKeyAdid, adid.toString()).commit();
	}
}
