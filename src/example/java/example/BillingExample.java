/*
 * Runs the billing calls on the launched game activity against InAppBillingServiceStandIn. It
 * registers that object as the store's bound service and starts setup through the activity's
 * protected initializeIAB. It then asks for item details, buys and abandons the purchase screen,
 * reads the inventory and consumes an unknown record. Every listener reports through print, and
 * waitFor blocks until the running count of printed results reaches the step's number.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabInitializationFinishedListener;
import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.obririx.android.common.iab.util.Purchase;
import jp.sylerex.dev.lib.PjlvUnityActivity;

/** The billing calls as Unity's scripts make them through the launched activity, against the store's stand-in. */
public class BillingExample
{
    static final List<String> results = new ArrayList<>();

    static void print(String result)
    {
        System.out.println("Billing: " + result);
        results.add(result);
    }

    // Idles the main looper until the n-th result has come (bounded).
    static void waitFor(int n) throws InterruptedException
    {
        // n counts every result printed so far, the synchronous canMakePayment line included:
        // setup makes 1, canMakePayment 2, item details 3, the purchase 4, inventory 5, consume 6.
        // The loop is bounded at 500 rounds of idling with a 2 ms sleep, so a missing result ends
        // the wait without failing.
        for (int i = 0; i < 500 && results.size() < n; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (results.size() < n) Thread.sleep(2);
        }
    }

    public static void run(PjlvUnityActivity activity)
    {
        try
        {
            // The store's billing service, as the device has it.
            Application app = activity.getApplication();
            InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(app);
            // The intent uses the same action and package that IabHelper.startSetup uses.
            // startSetup checks queryIntentServices before it calls bindService, so both the
            // resolve info and the bound service are registered.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "InAppBillingService";
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);

            // Unity calls Java through JNI, which ignores access: initializeIAB is protected.
            Method initializeIAB = KonamiIabUnityPlayerActivity.class.getDeclaredMethod("initializeIAB",
                    String.class, boolean.class, KonamiIabInitializationFinishedListener.class);
            initializeIAB.setAccessible(true);
            // A fresh RSA public key in X.509 form, base64 without line breaks, the form
            // IabHelper.verify decodes.
            String publicKey = Base64.encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
            initializeIAB.invoke(activity, publicKey, false,
                    (KonamiIabInitializationFinishedListener) ok -> print("setup " + ok));
            waitFor(1);
            print("canMakePayment " + activity.canMakePayment() + ", subscriptions " + activity.isSubscriptionsSupported());

            activity.getItemDetails(new String[] {"gem_120", "pack_480"}, (result, items) -> print(result + " " + items));
            waitFor(3);

            activity.buyItem("gem_120", (result, purchase) -> print(result + " " + purchase), "payload-1", "account-1");
            // The player leaves the store's purchase screen without paying.
            Instrumentation.ActivityResult closed = store.closePurchaseScreen(shadowOf(app).getNextStartedActivity(), null);
            // The request code is the one recorded for the last startIntentSenderForResult, the
            // call IabHelper.launchPurchaseFlow opens the screen with, so handleActivityResult's
            // request-code check matches.
            activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    closed.getResultCode(), closed.getResultData());
            waitFor(4);

            activity.getInventory((result, items) -> print(result + " " + items));
            waitFor(5);

            // A purchase record the store does not know (nothing is owned): the store refuses to consume it.
            activity.consumeItem(new Purchase("{\"productId\":\"gem_120\",\"purchaseToken\":\"old-record\"}"),
                    (result, purchase) -> print(result + " " + purchase));
            waitFor(6);
        }
        catch (Exception e)
        {
            // Reflection, key generation and sleeping throw checked exceptions; they are rethrown
            // unchecked so that the test fails with the cause.
            throw new RuntimeException(e);
        }
    }
}
