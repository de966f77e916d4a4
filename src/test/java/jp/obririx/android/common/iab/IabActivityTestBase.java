/*
 * Shared billing tests that run once per activity subclass. Each subclass fills the abstract hooks
 * with its own activity's calls, and every result, however it arrives, goes through got into the
 * static calls queue as a (result, value) pair. Tests register the store's billing service with
 * Robolectric, start and initialize the activity and trigger a call; await then pops the oldest
 * pair after running the main looper. Purchases finish when closeScreen feeds the store's purchase
 * result back through onActivityResult.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The billing calls, run through each activity's own wrappers (one subclass per activity). */
@RunWith(RobolectricTestRunner.class)
public abstract class IabActivityTestBase
{
    /**
     * It is static because the method references and lambdas in subclasses call the static got; it
     * is cleared before each test.
     */
    static final List<Object[]> calls = new ArrayList<>();
    /**
     * The pairs are made by the first test and reused afterwards: keys signs purchases that must
     * be accepted, and otherKeys signs ones that must be rejected.
     */
    static KeyPair keys, otherKeys;
    static String key;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh store for each test instance, bound in register.
     */
    InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(app);

    abstract Activity start();
    abstract void init(boolean withListener);
    abstract boolean canPay();
    abstract boolean subs();
    abstract void details(String... skus);
    abstract void detail(String sku);
    abstract String buy(SkuDetails item, String accountId);  // returns the developer payload
    abstract void inventory();
    abstract void consume(Purchase p);

    static void got(Object result, Object value)
    {
        calls.add(new Object[] {result, value});
    }

    static Object[] await() throws Exception
    {
        // Runs up to 500 rounds of the main looper with a 2 ms sleep, about 1 s of waiting; if the
        // queue is still empty, remove(0) throws and the test fails.
        for (int i = 0; i < 500 && calls.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.isEmpty()) Thread.sleep(2);
        }
        return calls.remove(0);
    }

    static String response(Object[] call)
    {
        // Keeps only the number in a trailing "(response N)", so "... (response -1099)" gives
        // "-1099"; text without that ending comes back whole.
        return call[0].toString().replaceAll(".*\\(response (-?\\d+)\\)$", "$1");
    }

    @Before
    public void keys() throws Exception
    {
        calls.clear();
        // Later tests keep the key pairs made by the first one.
        if (keys != null) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
        // The public key as base64 without line breaks, which every subclass passes to
        // initializeIAB.
        key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    // The store's billing service, registered as the device has it.
    void register()
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // bindService with this intent connects to the store object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Lets a package manager query for the intent resolve to the service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
    }

    Activity ready() throws Exception
    {
        register();
        Activity activity = start();
        init(true);
        // The first recorded pair holds the setup listener's boolean.
        assertEquals(true, await()[0]);
        return activity;
    }

    SkuDetails item(String sku) throws Exception
    {
        detail(sku);
        // Detail results carry a list whose first entry is the requested item.
        return (SkuDetails) ((List<?>) await()[1]).get(0);
    }

    // The store closes the purchase screen; its result comes back to the activity.
    Intent closeScreen(Activity activity, PrivateKey paidWith) throws Exception
    {
        // The purchase screen the helper started; its extras hold the sku, the payload and the
        // account id.
        Intent screen = shadowOf(app).getNextStartedActivity();
        // A null key closes the screen unpaid, while a private key signs the returned purchase.
        Instrumentation.ActivityResult r = store.closePurchaseScreen(screen, paidWith);
        // onActivityResult is protected, so it is called by reflection with the request code of
        // the last intent sender request.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, shadowOf(activity).getLastIntentSenderRequest().requestCode),
                ClassParameter.from(int.class, r.getResultCode()),
                ClassParameter.from(Intent.class, r.getResultData()));
        return screen;
    }

    @Test
    public void setupReportsSupport() throws Exception
    {
        register();
        start();
        init(false);
        // Setup finishes only after the main looper runs, so payment is reported as unavailable
        // until then.
        assertFalse(canPay());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canPay());
        assertTrue(subs());
        // A second initialization, this time with a listener, still reports success.
        init(true);
        assertEquals(true, await()[0]);
    }

    @Test
    public void setupFailsWithoutBillingService() throws Exception
    {
        // register is not called, so binding has no service to reach.
        start();
        init(true);
        assertEquals(false, await()[0]);
        assertFalse(canPay());
        assertFalse(subs());
        // Calls after it hear a failure, and leave the helper free for the next one.
        inventory();
        Object[] c = await();
        // Later calls get response 3 with an empty list, and the call after them still runs.
        assertEquals("3", response(c));
        assertEquals(Collections.emptyList(), c[1]);
        consume(new Purchase("{\"productId\":\"gem_120\",\"purchaseToken\":\"t1\"}"));
        assertEquals("3", response(await()));
    }

    @Test
    public void detailsOfListedProducts() throws Exception
    {
        ready();
        details("gem_120", "pack_480");
        Object[] c = await();
        assertTrue(((IabResult) c[0]).isSuccess());
        List<?> list = (List<?>) c[1];
        assertEquals(2, list.size());
        SkuDetails pack = (SkuDetails) list.get(1);
        assertEquals("pack_480", pack.getSku());
        // Prices and currency come from the store: pack_480 costs 480 USD and gem_120 costs 120.
        assertEquals(480f, pack.getFloatPrice(), 0);
        assertEquals("USD", pack.getPriceCurrencyCode());
        assertEquals(120f, item("gem_120").getFloatPrice(), 0);
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception
    {
        Activity activity = ready();
        String payload = buy(item("gem_120"), "account-7");
        Intent screen = closeScreen(activity, null);
        assertEquals("gem_120", screen.getStringExtra("sku"));
        // The screen carries exactly the payload that buy reported.
        assertEquals(payload, screen.getStringExtra("developerPayload"));
        assertEquals("account-7", screen.getStringExtra("accountId"));
        Object[] c = await();
        assertEquals("1", response(c));
        assertNull(c[1]);
    }

    @Test
    public void inventoryIsEmpty() throws Exception
    {
        ready();
        inventory();
        Object[] c = await();
        assertTrue(((IabResult) c[0]).isSuccess());
        assertEquals(Collections.emptyList(), c[1]);
    }

    @Test
    public void storeRefusesToConsumeWhatIsNotOwned() throws Exception
    {
        ready();
        consume(new Purchase("{\"productId\":\"gem_120\",\"purchaseToken\":\"t1\"}"));
        // Consuming a token the store never sold gives response 8.
        assertEquals("8", response(await()));
    }

    @Test
    public void busyHelperGivesMinus1099() throws Exception
    {
        ready();
        buy(item("gem_120"), "account-7");
        // The purchase screen is still open, so the next call is refused with -1099 and no
        // inventory.
        inventory();
        Object[] c = await();
        assertEquals("-1099", response(c));
        assertNull(c[1]);
    }
}
