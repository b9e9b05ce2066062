/*
 * Tests the SDK's Google Play payments, consuming and clean-up through IabHelper, with the
 * listener codes each step must produce. After emptying the Play account, setUp builds a
 * default-channel game and signs up a fresh account. A purchase goes through only when
 * IabHelper.setNextPurchaseGoesThrough(true) was called before it. So the tests pay once without
 * it to see the codes for that path, then again with it to reach an order. An order id from the
 * pay result is then looked up with a signed getOrder call.
 */
package com.garrera.sdk;

import android.content.Intent;

import com.garrera.sdk.billing.IabHelper;
import com.garrera.sdk.billing.IabResult;
import com.garrera.sdk.billing.Inventory;
import com.garrera.sdk.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayJobsTest {
    private Game game;

    /** The Play account starts empty: whatever earlier tests left owned is consumed. */
    @Before
    public void setUp() throws Exception {
        // The loop below reads owned straight after this call, so it consumes only the purchases
        // the listener has added by then.
        IabHelper play = new IabHelper(RuntimeEnvironment.getApplication(), "");
        final List<Purchase> owned = new ArrayList<>();
        play.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                owned.addAll(inv.getAllPurchases());
            }
        });
        for (Purchase p : owned) {
            play.consumeAsync(p, (purchase, result) -> { });
        }
        // Game() uses the garrera-cn channel and a full init. Signing up leaves the account logged
        // in for pay.
        game = new Game().init();
        game.signUp("play" + System.nanoTime() + "@example.com", "", "secret1");
    }

    /**
     * Builds a GooglePay request for gem.10 at 0.99; only the method differs between tests.
     */
    private static SGPayRequest order(String method) {
        SGPayRequest req = new SGPayRequest();
        req.PaymentChannel = "GooglePay";
        req.PaymentMethod = method;
        req.ProductID = "gem.10";
        req.ProductName = "10 gems";
        req.Price = 0.99f;
        return req;
    }

    @Test
    public void managedItemIsUnpaidUntilGooglePlayTakesThePurchase() throws Exception {
        game.sdk.pay(order("managed"));
        game.await(1151);
        game.await(1172);

        // The flag covers one purchase, so it is set right before the pay it is meant for.
        IabHelper.setNextPurchaseGoesThrough(true);
        game.sdk.pay(order("managed"));
        game.await(1171);
        game.await(1173);
        // Code 1101 carries an SGPayResponse, whose OrderID is used in the lookup.
        String order = ((SGPayResponse) game.await(1101).Data).OrderID;

        String openId = game.sdk.getOpenID();
        // The signature is the md5 of order id, game key, open id and app secret joined in that
        // order, with the same key and secret given to init.
        game.sdk.getOrder(order, "GAMEKEY", openId, stubs.server.StandInServer.md5(order + "GAMEKEY" + openId + "APPSECRET"));
        assertEquals(order, ((SGPayResponse) game.await(1201).Data).OrderID);
    }

    @Test
    public void anyOtherMethodSubscribes() throws Exception {
        game.sdk.pay(order("subscription"));
        game.await(1162);
        IabHelper.setNextPurchaseGoesThrough(true);
        game.sdk.pay(order("subscription"));
        game.await(1161);
        game.await(1101);
    }

    @Test
    public void consumePurchasedItemsRestoresOwnedOneTimeItems() throws Exception {
        game.sdk.consumePurchasedItems();
        game.await(1180);

        IabHelper play = new IabHelper(RuntimeEnvironment.getApplication(), "");
        // Buys one in-app item, gem.50, and one subscription, vip, arming the flag before each
        // because it covers only the next purchase.
        for (String type : new String[] {"inapp", "subs"}) {
            IabHelper.setNextPurchaseGoesThrough(true);
            IabHelper.OnIabPurchaseFinishedListener none = (result, info) -> { };
            if (type.equals("inapp")) {
                play.launchPurchaseFlow(game.activity, "gem.50", 1, none, "");
            } else {
                play.launchSubscriptionPurchaseFlow(game.activity, "vip", 2, none, "");
            }
        }
        game.sdk.consumePurchasedItems();
        // Only the in-app item is consumed, and the message ends with its product id. The second
        // call then finds nothing and gives 1180 again, so the subscription is not counted.
        assertTrue(game.await(1181).Message.endsWith("gem.50"));
        game.sdk.consumePurchasedItems();
        game.await(1180);
    }

    @Test
    public void cleanUpDisposesBillingAndTheWeChatReceiver() throws Exception {
        // Plugin version 2 lets weChatLogin start the plugin, which registers the broadcast
        // receiver that cleanUp has to remove.
        game.pluginInstalled(2);
        game.sdk.weChatLogin();
        game.pluginStart();
        game.sdk.pay(order("managed"));
        game.await(1172);
        game.sdk.cleanUp();
        // After cleanUp, request code 10001 is no longer handled and nothing receives the plugin's
        // broadcast.
        assertFalse(game.sdk.onActivityResult(10001, 0, new Intent()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.garrera.action.broadcast")).isEmpty());

        // A later WeChat login still works, so cleanUp does not stop the SDK from being used
        // again.
        game.sdk.weChatLogin();
        game.pluginStart();
        game.pluginAnswers(WeChatJobsTest.login(game, "union-" + System.nanoTime()));
        game.await(1801);
        game.sdk.cleanUp();
    }

    @Test
    public void anUnknownChannelIsRefused() throws Exception {
        SGPayRequest req = order("managed");
        req.PaymentChannel = "Alipay";
        game.sdk.pay(req);
        // The message text is compared exactly, trailing space included.
        assertEquals("Android SDK payment channel error. ", game.await(1190).Message);
    }
}
