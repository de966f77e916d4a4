package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase record as the store signs it (JSON with productId and purchaseToken).
 */
public class Purchase
{
    final String mSku;
    final String mToken;
    private final String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
    }

    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
