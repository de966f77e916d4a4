/*
 * Runs the shared billing tests against the player billing activity, whose calls take listeners
 * directly.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;

import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.robolectric.Robolectric;

public class KonamiIabUnityPlayerActivityTest extends IabActivityTestBase
{
    KonamiIabUnityPlayerActivity a;

    /**
     * The activity class is used directly, with no subclass.
     */
    Activity start() { return a = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get(); }
    /**
     * A single overload is used, given a null listener when none is wanted.
     */
    void init(boolean withListener) { a.initializeIAB(key, true, withListener ? ok -> got(ok, null) : null); }
    boolean canPay() { return a.canMakePayment(); }
    boolean subs() { return a.isSubscriptionsSupported(); }
    void details(String... skus) { a.getItemDetails(skus, IabActivityTestBase::got); }
    void detail(String sku) { a.getItemDetail(sku, IabActivityTestBase::got); }
    /**
     * Buys by sku string with payload "p1", which is returned for the screen check.
     */
    String buy(SkuDetails item, String accountId) { a.buyItem(item.getSku(), IabActivityTestBase::got, "p1", accountId); return "p1"; }
    void inventory() { a.getInventory(IabActivityTestBase::got); }
    void consume(Purchase p) { a.consumeItem(p, IabActivityTestBase::got); }
}
