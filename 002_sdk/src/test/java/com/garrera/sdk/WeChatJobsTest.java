/*
 * Tests the WeChat path, which runs through a separate plugin app. The Game helper sets the
 * plugin's installed version, captures the intent that starts the plugin and feeds the plugin's
 * answer back as a Bundle. login() builds that answer from a token the test server issues for a
 * union id, and paid() builds a payment answer. The tests check the install and update prompts,
 * login and account linking, payment outcomes, and the codes reported when WeChat or the plugin
 * cannot start.
 */
package com.garrera.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.MyAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.garrera.sdk.Game.hint;
import static com.garrera.sdk.Game.string;
import static com.garrera.sdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest {

    /**
     * Package-private so WidgetWebLanguageTest can reuse it; the openid and access token come from
     * the server's JSON for this union id, so the answer matches what the server issued.
     */
    static Bundle login(Game game, String unionId) throws Exception {
        JSONObject t = new JSONObject(game.server.weChatToken(unionId));
        Bundle b = new Bundle();
        b.putInt("wxType", 1);
        b.putInt("wxcode", 0);
        b.putString("wxresult", "");
        b.putString("wxopenid", t.getString("openid"));
        b.putString("wxtoken", t.getString("access_token"));
        b.putString("wxunionid", unionId);
        return b;
    }

    /**
     * Login answers carry wxType 1 and payment answers wxType 5; wxcode and wxresult hold the
     * plugin's outcome, and the tests use 0 and -2.
     */
    private static Bundle paid(int wxcode, String wxresult) {
        Bundle b = new Bundle();
        b.putInt("wxType", 5);
        b.putInt("wxcode", wxcode);
        b.putString("wxresult", wxresult);
        return b;
    }

    @Test
    public void missingPluginIsCopiedOutAndOfferedForInstall() throws Exception {
        Game game = new Game().init();
        // The tests expect the install prompt with pluginInstalled(-1), the update prompt with 1,
        // and the plugin to start with 2.
        game.pluginInstalled(-1);
        // A file with other content is placed at the copy target first; afterwards it must match
        // the embedded asset byte for byte, so the SDK has to overwrite it.
        File apk = new File(Environment.getExternalStorageDirectory(), "garrera/plugins/wx_sgpf_sdk-2.apk");
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), "placed by another app".getBytes("UTF-8"));
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        game.click(login, "Btn_login_002");
        // Btn_login_002 starts WeChat login, which reports 204, finishes the login screen and
        // shows the PleaseInstall dialog.
        game.await(204);
        assertTrue(login.isFinishing());
        java.io.InputStream embedded = game.activity.getAssets().open("wx_sgpf_sdk.apk");
        assertTrue(java.util.Arrays.equals(embedded.readAllBytes(), java.nio.file.Files.readAllBytes(apk.toPath())));
        assertEquals(string("PleaseInstall"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        game.drain();
        // Accepting the dialog must start an ACTION_VIEW intent typed as an APK, pointing at the
        // copied file through the sgfileprovider content URI.
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.garrera.sdk.sgfileprovider/plugins/wx_sgpf_sdk-2.apk", install.getData().toString());
    }

    @Test
    public void anOlderPluginIsOfferedForUpdate() throws Exception {
        Game game = new Game().init();
        game.pluginInstalled(1);
        game.sdk.weChatLogin();
        game.await(204);
        assertEquals(string("PleaseUpdate"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void weChatLoginThroughThePluginThenLinking() throws Exception {
        Game game = new Game().init();
        game.pluginInstalled(2);
        // nanoTime makes the union id unique per run, so an account left on the server from an
        // earlier run is not reused.
        String union = "union-" + System.nanoTime();
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        game.click(login, "Btn_login_002");
        assertEquals("wxlogin", game.pluginStart().getStringExtra("from"));
        // A broadcast on the same action carrying a different union id must not decide the login;
        // after the plugin's real answer, the WeChat ID must equal union.
        Intent forged = new Intent("com.garrera.action.broadcast");
        forged.putExtras(login(game, "forged-" + union));
        RuntimeEnvironment.getApplication().sendBroadcast(forged);
        game.idle();
        game.pluginAnswers(login(game, union));
        game.await(301);
        assertEquals(union, game.sdk.getWeChatID());
        assertTrue(login.isFinishing());

        Game linking = new Game().init();
        linking.pluginInstalled(2);
        linking.signUp("wx" + System.nanoTime() + "@example.com", "", "secret1");
        linking.sdk.myAccount();
        MyAccountActivity account = linking.open(MyAccountActivity.class);
        // Linking from the account screen reports 1801, switches the WeChat ID to the new union
        // and sets text_wechat to String_026.
        linking.click(account, "btn_wechat");
        linking.pluginStart();
        String other = "union-" + System.nanoTime();
        linking.pluginAnswers(login(linking, other));
        linking.await(1801);
        assertEquals(other, linking.sdk.getWeChatID());
        assertEquals(string("String_026"), ((TextView) view(account, "text_wechat")).getText().toString());
    }

    /**
     * Each call gets a fresh OrderID, so every order is new to the server unless a request is
     * reused on purpose.
     */
    private static SGPayRequest weChatOrder() {
        SGPayRequest req = new SGPayRequest();
        req.PaymentChannel = "WeChat";
        req.PaymentMethod = "APP";
        req.OrderID = "WX-" + System.nanoTime();
        req.ProductID = "gem.10";
        req.ProductName = "10 gems";
        req.Price = 6;
        return req;
    }

    @Test
    public void weChatPayPreparesAnOrderAndReportsThePluginsAnswer() throws Exception {
        Game game = new Game().init();
        game.pluginInstalled(2);
        game.signUp("pay" + System.nanoTime() + "@example.com", "", "secret1");
        SGPayRequest req = weChatOrder();
        game.sdk.pay(req);
        // Preparing the order reports 1121, and the plugin's start intent must carry a prepay_id
        // beginning with "wx" and the server name.
        game.await(1121);
        Intent start = game.pluginStart();
        assertTrue(start.getStringExtra("prepay_id").startsWith("wx"));
        assertEquals("localhost", start.getStringExtra("server"));
        // A wxcode of 0 must report 1120 and then 1101, while -2 must report 1126.
        game.pluginAnswers(paid(0, "支付成功"));
        game.await(1120);
        game.await(1101);

        game.sdk.pay(weChatOrder());
        game.await(1121);
        game.pluginStart();
        game.pluginAnswers(paid(-2, "用户已取消"));
        game.await(1126);

        // Paying again with req, whose OrderID was already used, must report 1122.
        game.sdk.pay(req);
        game.await(1122);

        // a path where the server answers with an empty body
        java.lang.reflect.Field host = SGSDK.class.getDeclaredField("mHost");
        host.setAccessible(true);
        // With mHost pointed at that path, the next pay must report 1124.
        host.set(game.sdk, "https://localhost/images");
        game.sdk.pay(weChatOrder());
        game.await(1124);
    }

    @Test
    public void weChatMissingOrAPluginThatCannotStartAreReported() throws Exception {
        Game game = new Game().init();
        game.pluginInstalled(2);
        game.sdk.weChatLogin();
        game.pluginStart();
        Bundle missing = new Bundle();
        missing.putInt("wxType", 1);
        // A login answer with wxcode -404 must report 204 and show the String_074 hint.
        missing.putInt("wxcode", -404);
        missing.putString("wxresult", "请安装微信");
        missing.putString("wxopenid", "");
        missing.putString("wxtoken", "");
        missing.putString("wxunionid", "");
        game.pluginAnswers(missing);
        game.await(204);
        assertEquals(string("String_074"), hint());

        Game cannot = new Game().init();
        cannot.pluginInstalled(2);
        // With checkActivities(true), Robolectric's startActivity throws when no activity resolves
        // the intent, so the plugin cannot start; the SDK must then report 204 and show String_073
        // rather than fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        cannot.sdk.weChatLogin();
        cannot.await(204);
        assertEquals(string("String_073"), hint());
    }
}
