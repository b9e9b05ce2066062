/*
 * Drives the SDK under Robolectric through the Game helper, which holds an activity, an SGSDK
 * instance and the result codes the SDK reports. Each test calls an sdk entry point, opens the
 * activity that call starts, clicks views by resource name and then waits for the expected codes.
 * The tests cover init with correct, wrong and split credentials, a header that WebApiUtility
 * carries to a loopback echo server, which layout each login and sign-up route shows, the fallback
 * to login while no one is signed in, the checks each form makes before sending, and the codes for
 * calls made before init or on closing a screen.
 */
package com.garrera.sdk;

import android.app.Activity;
import android.view.View;

import com.garrera.sdk.activity.ChangePasswordActivity;
import com.garrera.sdk.activity.CreateActivity;
import com.garrera.sdk.activity.FindPassActivity;
import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.LoginMgrActivity;
import com.garrera.sdk.activity.ParentalLockActivity;
import com.garrera.sdk.activity.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static com.garrera.sdk.Game.hint;
import static com.garrera.sdk.Game.string;
import static com.garrera.sdk.Game.type;
import static com.garrera.sdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    @Test
    public void initAgainstTheServerKeepsTheSessionCookie() throws Exception {
        // The session cookie the server set during init must be held by the SDK, beginning with
        // "SGSESSION=".
        Game game = new Game().init();
        assertTrue(game.sdk.isInit());
        assertTrue(game.sdk.getCookie().startsWith("SGSESSION="));

        Game wrong = new Game();
        // A key and secret pair the server rejects must report 104 and leave the SDK
        // uninitialised.
        wrong.sdk.init(wrong.activity, "GAMEKEY", "NOT-THE-SECRET");
        wrong.await(104);
        assertFalse(wrong.sdk.isInit());

        Game split = new Game();
        // Init is split into a local step and a server step, and each reports 101; a second
        // remoteInit after a successful one must report 9910 instead.
        split.sdk.localInit(split.activity);
        split.await(101);
        split.sdk.remoteInit("GAMEKEY", "APPSECRET");
        split.await(101);
        split.sdk.remoteInit("GAMEKEY", "APPSECRET");
        split.await(9910);
    }

    @Test
    public void aHeaderSetOnTheWebApiGoesWithItsRequests() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back later through
        // getAddress().getPort().
        com.sun.net.httpserver.HttpServer echo = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            // The handler echoes the X-Client header back as the body, so the reply equals
            // "game-7" only when the header was actually sent; String.valueOf turns a missing
            // header into "null".
            byte[] b = String.valueOf(ex.getRequestHeaders().getFirst("X-Client")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        echo.start();
        try {
            com.garrera.sdk.util.WebApiUtility api = new com.garrera.sdk.util.WebApiUtility();
            // The header is set once but checked on both a GET and a POST, so it must stay on the
            // utility across requests.
            api.setRequestProperty("X-Client", "game-7");
            String url = "http://localhost:" + echo.getAddress().getPort() + "/";
            assertEquals("game-7", api.GET(url));
            assertEquals("game-7", api.POST(url, "{}"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            echo.stop(0);
        }
    }

    @Test
    public void everyScreenOpensFromItsCall() throws Exception {
        Game game = new Game().init();
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        // Opening the login screen must not leave a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Btn_login_003 opens LoginMgrActivity with layout_login001 shown and layout_login002
        // hidden, and its Signup button then opens CreateActivity on layout_create001.
        game.click(login, "Btn_login_003");
        LoginMgrActivity account = game.open(LoginMgrActivity.class);
        assertEquals(View.VISIBLE, view(account, "layout_login001").getVisibility());
        assertEquals(View.INVISIBLE, view(account, "layout_login002").getVisibility());
        game.click(account, "Btn_Signup");
        CreateActivity create = game.open(CreateActivity.class);
        assertEquals(View.VISIBLE, view(create, "layout_create001").getVisibility());
        // Closing create brings the account screen back so its next button can be clicked.
        game.close(create);
        game.click(account, "Btn_login003");
        FindPassActivity find = game.open(FindPassActivity.class);
        assertEquals(View.VISIBLE, view(find, "layout_findpass_004").getVisibility());
        game.close(account);

        // Btn_login_005 opens the same LoginMgrActivity with layout_login002 shown, and its Signup
        // button leads to layout_create002 instead.
        game.click(login, "Btn_login_005");
        LoginMgrActivity phone = game.open(LoginMgrActivity.class);
        assertEquals(View.VISIBLE, view(phone, "layout_login002").getVisibility());
        game.click(phone, "Btn_Signup");
        assertEquals(View.VISIBLE, view(game.open(CreateActivity.class), "layout_create002").getVisibility());

        game.sdk.parentalLock();
        ParentalLockActivity lock = game.open(ParentalLockActivity.class);
        // The lock screen's code must have exactly three entries, none of them negative.
        int[] code = Game.lockCode(lock);
        assertEquals(3, code.length);
        for (int digit : code) {
            assertTrue(digit >= 0);
        }

        game.sdk.selectKid();
        game.await(1502);
    }

    @Test
    public void accountScreensFallBackToLoginWhileLoggedOut() throws Exception {
        // Each pass builds a fresh Game that has only been initialised, so no sign-in carries
        // over; changePassword, myKid and myAccount must each open LoginActivity.
        for (int n = 0; n < 3; n++) {
            Game game = new Game().init();
            if (n == 0) {
                game.sdk.changePassword();
            } else if (n == 1) {
                game.sdk.myKid();
            } else {
                game.sdk.myAccount();
            }
            game.open(LoginActivity.class);
        }
    }

    @Test
    public void formsRefuseWhatTheyCheckBeforeSending() throws Exception {
        Game game = new Game().init();
        game.sdk.openLogin();
        LoginMgrActivity mgr = game.open(LoginMgrActivity.class);
        // hint() reads the latest hint shown and string() the SDK string of that name, so each
        // click checks the next rule the form applies: empty email gives String_111, and a valid
        // email gives String_114.
        game.click(mgr, "Btn_login002");
        assertEquals(string("String_111"), hint());
        type(mgr, "Edit_login001", "kid@example.com");
        game.click(mgr, "Btn_login002");
        assertEquals(string("String_114"), hint());

        game.sdk.signUp();
        Activity create = game.open(CreateActivity.class);
        // Each correction moves the form to its next check: a malformed address, then a valid one
        // with the other fields empty, then passwords that differ, then matching passwords after
        // cbx_create is clicked.
        type(create, "Edit_Create001", "not-an-email");
        game.click(create, "Btn_Create001");
        assertEquals(string("String_111"), hint());
        type(create, "Edit_Create001", "kid@example.com");
        game.click(create, "Btn_Create001");
        assertEquals(string("String_098"), hint());
        type(create, "edit_email_code", "123456");
        type(create, "Edit_Create002", "secret1");
        type(create, "Edit_Create007", "secret2");
        game.click(create, "Btn_Create001");
        assertEquals(string("String_115"), hint());
        type(create, "Edit_Create007", "secret1");
        game.click(create, "cbx_create");
        game.click(create, "Btn_Create001");
        assertEquals(string("String_139"), hint());

        game.sdk.forgetPassword();
        Activity find = game.open(FindPassActivity.class);
        game.click(find, "Btn_findpass_002");
        assertEquals(string("String_111"), hint());

        // ChangePasswordActivity and ResetPasswordActivity are started directly with launch rather
        // than through an sdk call.
        Activity change = game.launch(ChangePasswordActivity.class);
        type(change, "edit_password", "secret1");
        // "short" has five characters and "longer1" has seven, so the length check rejects the
        // first and passes the second; that leaves the confirm mismatch as the next rule reported.
        type(change, "edit_new_password", "short");
        game.click(change, "btn_submit");
        assertEquals(string("String_095"), hint());
        type(change, "edit_new_password", "longer1");
        type(change, "edit_confirm", "longer2");
        game.click(change, "btn_submit");
        assertEquals(string("String_115"), hint());

        Activity reset = game.launch(ResetPasswordActivity.class);
        type(reset, "edit_new_password", "short");
        game.click(reset, "btn_submit");
        assertEquals(string("String_095"), hint());
        // Confirm is filled before the new password, so the mismatch check sees both fields
        // filled.
        type(reset, "edit_confirm", "other1");
        type(reset, "edit_new_password", "longer1");
        game.click(reset, "btn_submit");
        assertEquals(string("String_115"), hint());
        // No result code may have been reported, since every refusal stays within its form.
        assertTrue(game.codes().isEmpty());
    }

    @Test
    public void callsBeforeInitAndClosingTheLastScreenAreReported() throws Exception {
        Game game = new Game();
        // Calling login on a Game that has not been initialised must report 30.
        game.sdk.login();
        game.await(30);

        game.init();
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        // Closing the login screen must report 255 and then 41.
        game.close(login);
        game.await(255);
        game.await(41);

        game.sdk.parentalLock();
        // Closing the parental lock reports 41, and 255 must not be among the codes recorded
        // afterwards.
        game.close(game.open(ParentalLockActivity.class));
        game.await(41);
        assertFalse(game.codes().contains(255));
    }
}
