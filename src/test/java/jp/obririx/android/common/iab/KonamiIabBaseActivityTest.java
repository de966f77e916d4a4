/*
 * Runs the shared billing tests through the base billing activity's calls that take listeners. It
 * also adds a check of purchase signatures against the key given at setup.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KonamiIabBaseActivityTest extends IabActivityTestBase
{
    // Stands for a game built on the billing activity.
    public static class Game extends KonamiIabBaseActivity {}

    Game a;

    Activity start() { return a = Robolectric.buildActivity(Game.class).setup().get(); }
    /**
     * Without a listener the two-argument overload is used, so nothing is recorded for setup.
     */
    void init(boolean withListener) { if (withListener) a.initializeIAB(key, true, ok -> got(ok, null)); else a.initializeIAB(key, true); }
    boolean canPay() { return a.canMakePayment(); }
    boolean subs() { return a.isSubscriptionsSupported(); }
    void details(String... skus) { a.getItemDetails(skus, IabActivityTestBase::got); }
    void detail(String sku) { a.getItemDetail(sku, IabActivityTestBase::got); }
    String buy(SkuDetails item, String accountId)
    {
        a.buyItem(item, IabActivityTestBase::got, "n1", accountId);
        // This is the payload the helper sends, built from the nonce and the item's price and
        // currency: gem_120 at 120 USD with nonce n1 gives this string.
        return "{\"nonce\":\"n1\",\"price\":120.0,\"currency\":\"USD\"}";
    }
    void inventory() { a.getInventory(IabActivityTestBase::got); }
    void consume(Purchase p) { a.consumeItem(p, IabActivityTestBase::got); }

    // A purchase that the test's own call makes counts only when signed for the helper's public key.
    @Test
    public void signedPurchaseIsOwnedUntilConsumed() throws Exception
    {
        ready();
        buy(item("gem_120"), "account-7");
        // The purchase is signed with the key whose public half was passed at setup, so it
        // succeeds.
        closeScreen(a, keys.getPrivate());
        Object[] c = await();
        assertTrue(((IabResult) c[0]).isSuccess());
        inventory();
        assertEquals(1, ((List<?>) await()[1]).size());
        // The purchase from the buy result is consumed, and the store accepts it.
        consume((Purchase) c[1]);
        assertTrue(((IabResult) await()[0]).isSuccess());

        buy(item("gem_120"), "account-7");
        // Signed with the other pair, the purchase fails the signature check with -1003 and no
        // purchase.
        closeScreen(a, otherKeys.getPrivate());
        c = await();
        assertEquals("-1003", response(c));
        assertNull(c[1]);
    }
}
