/*
 * Runs the shared billing tests against the native billing activity, whose results arrive through
 * overridable native callbacks instead of listeners.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;

import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The activity runs under Robolectric with ShadowNativeActivityForTest in place.
 */
@Config(shadows = ShadowNativeActivityForTest.class)
public class KonamiIabBaseNativeActivityTest extends IabActivityTestBase
{
    // Stands for the game: its native code gets the billing results.
    public static class Game extends KonamiIabBaseNativeActivity
    {
        /**
         * Each native callback forwards its result and value into the shared queue, just as the
         * listeners of the other subclasses do.
         */
        @Override public void nativeOnBuyFinished(IabResult result, Purchase info) { got(result, info); }
        @Override public void nativeOnGetInventoryFinished(IabResult result, List<Purchase> list) { got(result, list); }
        @Override public void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> list) { got(result, list); }
        @Override public void nativeOnConsumeFinished(IabResult result, Purchase purchase) { got(result, purchase); }
    }

    Game a;

    Activity start() { return a = Robolectric.buildActivity(Game.class).setup().get(); }
    void init(boolean withListener) { if (withListener) a.initializeIAB(key, true, ok -> got(ok, null)); else a.initializeIAB(key, true); }
    boolean canPay() { return a.canMakePayment(); }
    boolean subs() { return a.isSubscriptionsSupported(); }
    /**
     * These calls take no callback; their results come back through the overrides above.
     */
    void details(String... skus) { a.getItemDetails(skus); }
    void detail(String sku) { a.getItemDetail(sku); }
    /**
     * The payload is passed straight through, so "p1" is what the screen should carry.
     */
    String buy(SkuDetails item, String accountId) { a.buyItem(item.getSku(), "p1", accountId); return "p1"; }
    void inventory() { a.getInventory(); }
    void consume(Purchase p) { a.consumeItem(p); }
}
