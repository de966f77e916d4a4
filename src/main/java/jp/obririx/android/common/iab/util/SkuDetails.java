/*
 * Parses one product-details JSON string once, in the constructor, and keeps the product ID, a
 * float price and the currency code, plus the raw text for toString.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store describes it; the price comes in micros of its currency.
 */
public class SkuDetails
{
    private final String mSku;
    private final float mFloatPrice;
    private final String mPriceCurrencyCode;
    private final String mJson;

    SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        // Micros divided by a float million give whole currency units, e.g. 1990000 becomes 1.99;
        // a missing key reads as 0, so the price is 0.
        mFloatPrice = o.optLong("price_amount_micros") / 1000000f;
        mPriceCurrencyCode = o.optString("price_currency_code");
        mJson = jsonSkuDetails;
    }

    public String getSku()
    {
        return mSku;
    }

    public float getFloatPrice()
    {
        return mFloatPrice;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }

    public String toString()
    {
        return "SkuDetails: " + mJson;
    }
}
