// A stand-in for the store's billing service (the host's), behind IInAppBillingService. It describes
// whatever products its caller lists (the price is the number in the SKU, in the device locale's
// currency) and answers unpaid: nothing is owned, and a purchase screen closes as cancelled by the
// user, unless a test's own call closes it paid (closePurchaseScreen with a key to sign the purchase).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub
{
    private static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    // Owned purchases by token: {type, purchase data, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public InAppBillingServiceStandIn(Context context)
    {
        mContext = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            String digits = sku.replaceAll("\\D", "");
            long price = digits.isEmpty() ? 0 : Long.parseLong(digits);
            details.add(json("productId", sku, "type", type, "price", format.format(price),
                             "price_amount_micros", price * 1000000,
                             "price_currency_code", format.getCurrency().getCurrencyCode()));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams)
    {
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        if (extraParams != null) screen.putExtras(extraParams);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Closes the purchase screen opened with the intent screen, with the result the screen gives.
     * Unpaid (paidWith null): cancelled by the user. Only a test's own key makes the purchase: the
     * store then owns it and signs its data with that key.
     */
    public synchronized Instrumentation.ActivityResult closePurchaseScreen(Intent screen, PrivateKey paidWith)
            throws GeneralSecurityException
    {
        Intent data = new Intent();
        if (paidWith == null)
        {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = UUID.randomUUID().toString();
        String purchase = json("packageName", screen.getStringExtra("packageName"),
                               "productId", screen.getStringExtra("sku"),
                               "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                               "developerPayload", screen.getStringExtra("developerPayload"),
                               "purchaseToken", token);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(paidWith);
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[] {screen.getStringExtra("type"), purchase, signature});
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values())
        {
            if (!owned[0].equals(type)) continue;
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    // 8: the item is not owned.
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static String json(Object... namesAndValues)
    {
        try
        {
            JSONObject o = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) o.put((String) namesAndValues[i], namesAndValues[i + 1]);
            return o.toString();
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
