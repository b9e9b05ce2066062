/*
 * Drives the WeChat plugin's MainActivity under Robolectric through its login, pay and
 * unified-order flows. WeChatStandIn is installed as the WeChat app, and StandInServer.shared()
 * issues WeChat codes and holds the pay key. Each test launches MainActivity with intent extras
 * and waits for the request the plugin sends to WeChat. It answers that request through the
 * plugin's wxapi entry activity, then reads the com.garrera.action.broadcast intent carrying the
 * result. setUp traps System.exit before each test and tearDown lifts the trap, so an exit from
 * the plugin only sets WeChatStandIn.exited.
 */
package com.garrera.sdk;

import android.content.ComponentName;
import android.content.Intent;

import com.garrera.sdk.wxapi.WXEntryActivity;
import com.garrera.sdk.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies the shadow application whose started activities, broadcasts and package
 * manager WeChatStandIn reads and fills.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * One shared server serves every test, so order numbers below are made unique with
     * System.nanoTime rather than reset between tests.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.shared();
        // Also clears offline and exited, and makes the WeChat SDK forget its cached pay entry, so
        // each test begins like a fresh plugin process.
        WeChatStandIn.trapExit();
        // Sends Robolectric's Log output to stdout, so the plugin's Log.e lines show up in the
        // test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @org.junit.After
    public void tearDown() {
        // Removes the security manager again, so System.exit after this test is no longer turned
        // into ExitCalled.
        WeChatStandIn.allowExit();
    }

    /**
     * Extras come as key, value pairs of strings, e.g. start("from", "wxlogin") puts from=wxlogin;
     * an odd count throws at extras[n + 1]. Returns null when the plugin exits during launch.
     */
    private static MainActivity start(String... extras) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.garrera.sdk", "com.garrera.sdk.MainActivity"));
        for (int n = 0; n < extras.length; n += 2) {
            i.putExtra(extras[n], extras[n + 1]);
        }
        return WeChatStandIn.launch(MainActivity.class, i);
    }

    /**
     * Delivers WeChat's pay response with this error code to WXPayEntryActivity, the way WeChat
     * returns after a payment.
     */
    private static void payAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        WeChatStandIn.answer(WXPayEntryActivity.class, resp);
    }

    @Test
    public void payIsSignedByTheServerAndReportsWeChatsAnswer() throws Exception {
        // Without install the WeChat SDK finds no signed com.tencent.mm package, which
        // weChatMissingIsReportedForLoginAndPay relies on.
        WeChatStandIn.install();
        start("from", "com.example.game", "prepay_id", "wx0001", "server", "localhost");

        Intent req = WeChatStandIn.awaitRequest();
        assertNotNull("PayReq sent to WeChat", req);
        PayReq pay = new PayReq();
        pay.fromBundle(req.getExtras());
        assertEquals("wx0001", pay.prepayId);
        // Rebuilds the six fields WeChat signs from the PayReq that was sent; makeMD5Sign sorts
        // keys, so insertion order does not affect the expected sign.
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("appid", pay.appId);
        signed.put("partnerid", pay.partnerId);
        signed.put("prepayid", pay.prepayId);
        signed.put("noncestr", pay.nonceStr);
        signed.put("timestamp", pay.timeStamp);
        signed.put("package", pay.packageValue);
        // The sign must equal makeMD5Sign of these fields under StandInServer.PAY_KEY, or the
        // plugin signed with some other key or fields.
        assertEquals(MainActivity.makeMD5Sign(signed, "UTF-8", StandInServer.PAY_KEY), pay.sign);

        payAnswer(BaseResp.ErrCode.ERR_OK);
        Intent result = WeChatStandIn.awaitBroadcast();
        // The test expects wxType 5 for a pay and wxcode 0 for an ERR_OK answer.
        assertEquals(5, result.getIntExtra("wxType", 0));
        assertEquals(0, result.getIntExtra("wxcode", -1));
    }

    @Test
    public void loginExchangesWeChatsCodeForAToken() throws Exception {
        WeChatStandIn.install();
        start("from", "wxlogin");

        Intent req = WeChatStandIn.awaitRequest();
        assertNotNull("SendAuth sent to WeChat", req);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The code is issued for union-7, so the asserts below expect that unionid and the openid
        // wxopen-union-7 back from the token exchange.
        resp.code = server.issueWeChatCode("union-7");
        WeChatStandIn.answer(WXEntryActivity.class, resp);

        Intent result = WeChatStandIn.awaitBroadcast();
        assertEquals(1, result.getIntExtra("wxType", 0));
        assertEquals(0, result.getIntExtra("wxcode", -1));
        assertEquals("union-7", result.getStringExtra("wxunionid"));
        assertEquals("wxopen-union-7", result.getStringExtra("wxopenid"));
        assertTrue(result.getStringExtra("wxtoken").startsWith("wxtoken"));
        // The login ends with the plugin calling System.exit, seen here only through the exited
        // flag.
        assertTrue(WeChatStandIn.exited);
    }

    @Test
    public void internTestPayPlacesASignedUnifiedOrder() throws Exception {
        WeChatStandIn.install();
        // Built by hand rather than with start(), because pprice and pnum must be int extras and
        // start() puts strings only.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("from", "InternTest");
        i.putExtra("order", "T-" + System.nanoTime());
        i.putExtra("pid", "gem.10");
        // A non-ASCII product name checks that the name survives the unified order and returns
        // unchanged in the broadcast.
        i.putExtra("pname", "十颗宝石");
        i.putExtra("pprice", 600);
        i.putExtra("pnum", 1);
        WeChatStandIn.launch(MainActivity.class, i);

        Intent req = WeChatStandIn.awaitRequest();
        assertNotNull("the unified order was accepted and PayReq sent", req);
        PayReq pay = new PayReq();
        pay.fromBundle(req.getExtras());
        // A prepay id beginning with wx shows the unified order was accepted.
        assertTrue(pay.prepayId.startsWith("wx"));

        payAnswer(BaseResp.ErrCode.ERR_OK);
        Intent result = WeChatStandIn.awaitBroadcast();
        assertEquals(0, result.getIntExtra("wxcode", -1));
        assertEquals("gem.10", result.getStringExtra("pid"));
        assertEquals("十颗宝石", result.getStringExtra("pname"));
        // pid, pname and order are expected to be echoed into the result broadcast.
        assertEquals(i.getStringExtra("order"), result.getStringExtra("order"));
    }

    @Test
    public void internTestPayOfANameWithAnXmlCharacterGoesThrough() throws Exception {
        WeChatStandIn.install();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("from", "InternTest");
        i.putExtra("order", "X-" + System.nanoTime());
        // The & must be escaped in the XML body (SGameHttpUtils.httpPostXML does this) for the
        // server to read back the name that was signed.
        i.putExtra("pname", "Gems & Gold");
        i.putExtra("pprice", 100);
        WeChatStandIn.launch(MainActivity.class, i);
        assertNotNull("the unified order was read as signed", WeChatStandIn.awaitRequest());
        payAnswer(BaseResp.ErrCode.ERR_OK);
        assertEquals("Gems & Gold", WeChatStandIn.awaitBroadcast().getStringExtra("pname"));
    }

    @Test
    public void weChatMissingIsReportedForLoginAndPay() throws Exception {
        // No install() here, so both flows answer at once with wxcode -404 and the fixed wxresult
        // text, and nothing is sent to WeChat.
        start("from", "wxlogin");
        Intent login = WeChatStandIn.awaitBroadcast();
        assertEquals(1, login.getIntExtra("wxType", 0));
        assertEquals(-404, login.getIntExtra("wxcode", 0));
        assertEquals("请安装微信", login.getStringExtra("wxresult"));

        org.robolectric.shadows.ShadowApplication app =
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // awaitBroadcast returns the first matching intent, so the login broadcast is cleared or
        // it would be returned again for the pay.
        app.getBroadcastIntents().clear();
        start("from", "com.example.game", "prepay_id", "wx0002", "server", "localhost");
        Intent pay = WeChatStandIn.awaitBroadcast();
        assertEquals(5, pay.getIntExtra("wxType", 0));
        assertEquals(-404, pay.getIntExtra("wxcode", 0));
        assertEquals("请安装微信", pay.getStringExtra("wxresult"));
    }

    @Test
    public void withoutFromTheAppExitsAtOnce() {
        // With no from extra the plugin exits during launch, so launch returns null and no
        // broadcast is sent.
        assertNull(start());
        assertTrue(WeChatStandIn.exited);
        assertTrue(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void makeMD5SignSortsKeysAndAppendsTheKey() throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("nonce", "n1");
        p.put("appid", "a1");
        p.put("body", "b1");
        // Expected sign: upper-case hex MD5 of keys sorted by name, joined as k=v with &, then
        // &key= and the key; nonce, appid, body sort to appid, body, nonce.
        byte[] md = MessageDigest.getInstance("MD5").digest("appid=a1&body=b1&nonce=n1&key=K9".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : md) {
            hex.append(String.format("%02X", b & 0xff));
        }
        assertEquals(hex.toString(), MainActivity.makeMD5Sign(p, "UTF-8", "K9"));
    }

    @Test
    public void aRefusedUnifiedOrderEndsThePayWithWeChatsErrorText() throws Exception {
        WeChatStandIn.install();
        // The same order number is placed twice: the first unified order goes through, the second
        // is refused.
        String order = "DUP-" + System.nanoTime();
        for (int n = 0; n < 2; n++) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            i.putExtra("from", "InternTest");
            i.putExtra("order", order);
            i.putExtra("pname", "gem");
            WeChatStandIn.launch(MainActivity.class, i);
            if (n == 0) {
                assertNotNull(WeChatStandIn.awaitRequest());
            } else {
                Intent pay = WeChatStandIn.awaitBroadcast();
                assertNotNull("the refused pay is answered", pay);
                // A refused order ends with wxcode -100 and the server's error text after a fixed
                // prefix, and no PayReq reaches WeChat.
                assertEquals(-100, pay.getIntExtra("wxcode", 0));
                assertEquals("微信返回错误: \n商户订单号重复", pay.getStringExtra("wxresult"));
                assertNull(WeChatStandIn.nextRequest());
            }
        }
    }

    @Test
    public void aTokenServerOutOfReachEndsTheLoginWithMinus201() throws Exception {
        WeChatStandIn.install();
        start("from", "wxlogin");
        assertNotNull(WeChatStandIn.awaitRequest());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.issueWeChatCode("union-8");
        // Set after WeChat's request went out, so only the plugin's later token-server connection
        // fails, through checkConnect.
        WeChatStandIn.offline = true;
        WeChatStandIn.answer(WXEntryActivity.class, resp);
        Intent result = WeChatStandIn.awaitBroadcast();
        assertNotNull("the login is answered", result);
        // The test expects -201 and an empty openid when the token server can't be reached.
        assertEquals(-201, result.getIntExtra("wxcode", 0));
        assertEquals("", result.getStringExtra("wxopenid"));
        // The exit comes on the plugin's own thread, so the test waits for it instead of reading
        // exited at once.
        assertTrue(WeChatStandIn.awaitExit());
    }

    @Test
    public void aSignServerThatAnswersNothingEndsThePayWithMinus100() throws Exception {
        WeChatStandIn.install();
        // Port 1 on localhost gets no answer in the test, so the post for a sign returns an empty
        // string and the pay is expected to end with -100.
        start("from", "com.example.game", "prepay_id", "wx0003", "server", "localhost:1");
        Intent pay = WeChatStandIn.awaitBroadcast();
        assertNotNull(pay);
        assertEquals(5, pay.getIntExtra("wxType", 0));
        assertEquals(-100, pay.getIntExtra("wxcode", 0));
        // The answer and the exit come from the plugin's own thread: the exit must not outlive the test.
        assertTrue(WeChatStandIn.awaitExit());
    }
}
