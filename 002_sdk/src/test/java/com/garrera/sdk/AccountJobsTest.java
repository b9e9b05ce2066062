/*
 * Drives the SDK's account flows end to end under Robolectric through the Game helper: login by
 * account, phone, guest and token, sign-up with mailed and texted codes, password reset and
 * change, kid profiles, account binding and session calls. Each test types into and clicks the
 * SDK's activities by view name, then waits on game.await for each result code it expects. Codes
 * and temporary passwords the server sent are read from game.server.printed. Emails and phone
 * numbers are built from System.nanoTime, so repeated sign-ups in the same or later runs don't
 * reuse an account.
 */
package com.garrera.sdk;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;

import com.garrera.sdk.activity.ChangePasswordActivity;
import com.garrera.sdk.activity.CreateActivity;
import com.garrera.sdk.activity.FindPassActivity;
import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.LoginMgrActivity;
import com.garrera.sdk.activity.MyAccountActivity;
import com.garrera.sdk.activity.MyKidActivity;
import com.garrera.sdk.activity.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.garrera.sdk.Game.hint;
import static com.garrera.sdk.Game.string;
import static com.garrera.sdk.Game.type;
import static com.garrera.sdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies the activities, dialogs, settings and main looper the Game helper drives.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Added to the time in phone(), so two numbers made in the same microsecond still differ.
     */
    private static int serial;

    private static String email() {
        return "kid" + System.nanoTime() + "@example.com";
    }

    private static String phone() {
        // 139 followed by eight digits: microseconds plus serial, mod 10^8, zero-padded; e.g.
        // 12345 gives 13900012345.
        return "139" + String.format("%08d", (System.nanoTime() / 1000 + serial++) % 100000000);
    }

    /**
     * Starts login, clicks the given LoginActivity button and returns the LoginMgrActivity it
     * opens; Btn_login_003 is used for the account form and Btn_login_005 for the phone form.
     */
    private static LoginMgrActivity loginForm(Game game, String button) throws Exception {
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        game.click(login, button);
        return game.open(LoginMgrActivity.class);
    }

    @Test
    public void accountLoginKeepsTheMemberAndOpensMyKid() throws Exception {
        Game game = new Game().init();
        String email = email();
        // The tests log out after signUp and wait for 1601 before exercising a login.
        game.signUp(email, "", "secret1");
        game.sdk.logout();
        game.await(1601);

        LoginMgrActivity mgr = loginForm(game, "Btn_login_003");
        type(mgr, "Edit_login001", email);
        type(mgr, "Edit_login002", "wrong-password");
        game.click(mgr, "Btn_login002");
        // A wrong password is expected to end with 203, its message being the hint shown on
        // screen.
        assertEquals(game.await(203).Message, hint());

        type(mgr, "Edit_login002", "secret1");
        game.click(mgr, "Btn_login002");
        game.await(201);
        // After 201 the SDK holds an openid and token, its cookie carries the session id, and both
        // login screens are finishing.
        assertTrue(game.sdk.isLogin());
        assertFalse(game.sdk.getOpenID().isEmpty());
        assertFalse(game.sdk.getToken().isEmpty());
        assertTrue(game.sdk.getCookie().contains(game.sdk.getSessionID()));
        assertTrue(mgr.isFinishing());
        assertTrue(game.sdk.ActivityLogin.isFinishing());
        game.open(MyKidActivity.class);
    }

    @Test
    public void phoneLoginUsesTheSpinnersAreaCode() throws Exception {
        Game game = new Game().init();
        String phone = phone();
        // Only the number is typed on the phone form, so the +86 given at sign-up must come from
        // the spinner.
        game.signUp(phone, "+86", "secret1");
        game.sdk.logout();
        game.await(1601);

        LoginMgrActivity mgr = loginForm(game, "Btn_login_005");
        type(mgr, "Edit_login003", phone);
        type(mgr, "Edit_login002", "secret1");
        game.click(mgr, "Btn_login002");
        game.await(201);
        assertEquals(phone, game.sdk.getPhone());
    }

    @Test
    public void guestLoginIsNewOnceThenKnown() throws Exception {
        // A new ANDROID_ID makes the device new, so the first guest login expects 301 and the
        // second, on a new Game with the same id, expects 201.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        for (int expected : new int[] {301, 201}) {
            Game game = new Game().init();
            game.sdk.login();
            LoginActivity login = game.open(LoginActivity.class);
            game.click(login, "Btn_login_001");
            // Guest login asks for confirmation in a dialog; the positive button goes on.
            game.answerDialog(DialogInterface.BUTTON_POSITIVE);
            game.await(expected);
        }
    }

    @Test
    public void loginByTokenEndsTheSequenceEitherWay() throws Exception {
        Game game = new Game().init();
        game.signUp(email(), "", "secret1");
        game.sdk.logout();
        game.await(1601);
        assertFalse(game.sdk.isLogin());

        // loginByToken answers twice: 1001 then 255 for a known token, 1002 then 255 for an
        // unknown one, so 255 closes the sequence either way.
        game.sdk.loginByToken(game.sdk.getToken());
        game.await(1001);
        game.await(255);
        assertTrue(game.sdk.isLogin());

        game.sdk.loginByToken("no-such-token");
        game.await(1002);
        game.await(255);
    }

    @Test
    public void signUpByEmailWithTheMailedCode() throws Exception {
        Game game = new Game().init();
        String email = email();
        game.sdk.signUp();
        CreateActivity create = game.open(CreateActivity.class);
        type(create, "Edit_Create001", email);
        game.click(create, "btn_email_code");
        game.await(310);
        // Types a code other than the printed one: 111111 if the server printed 000000, else
        // 000000, so 308 must follow.
        type(create, "edit_email_code", "000000".equals(game.server.printed.get("code:" + email)) ? "111111" : "000000");
        type(create, "Edit_Create002", "secret1");
        type(create, "Edit_Create007", "secret1");
        game.click(create, "Btn_Create001");
        game.await(308);

        // printed holds what the server sent, keyed code:<email> for mail and code:+86:<phone> for
        // texts.
        type(create, "edit_email_code", game.server.printed.get("code:" + email));
        game.click(create, "Btn_Create001");
        game.await(301);
        assertTrue(create.isFinishing());
        game.open(MyKidActivity.class);

        // A second Game signs up the same email again through sendConfirmCode and sendSignup
        // directly; 305 is expected for it.
        Game again = new Game().init();
        again.sdk.sendConfirmCode(null, email, "");
        again.await(310);
        again.sdk.sendSignup(null, email, "secret1", again.server.printed.get("code:" + email), "");
        again.await(305);
    }

    @Test
    public void signUpByPhoneWithTheTextedCode() throws Exception {
        Game game = new Game().init();
        String phone = phone();
        LoginMgrActivity mgr = loginForm(game, "Btn_login_005");
        game.click(mgr, "Btn_Signup");
        CreateActivity create = game.open(CreateActivity.class);
        type(create, "Edit_Create003", phone);
        // Phone sign-up is reached from the phone login form's Btn_Signup, and the area is
        // expected to be +86.
        game.click(create, "btn_phone_code");
        game.await(310);
        type(create, "Edit_Create004", game.server.printed.get("code:+86:" + phone));
        type(create, "Edit_Create005", "secret1");
        type(create, "Edit_Create006", "secret1");
        game.click(create, "Btn_Create003");
        game.await(301);
        assertEquals("+86", game.sdk.getArea());
    }

    @Test
    public void forgottenPasswordIsReplacedAfterATemporaryLogin() throws Exception {
        Game game = new Game().init();
        String email = email();
        game.signUp(email, "", "secret1");
        game.sdk.logout();
        game.await(1601);

        game.sdk.forgetPassword();
        FindPassActivity find = game.open(FindPassActivity.class);
        type(find, "eText_findpass_001", email);
        game.click(find, "Btn_findpass_002");
        // The request for a forgotten password expects 202 with String_096 as the hint; the
        // temporary password is then read under temp:<email>.
        game.await(202);
        assertEquals(string("String_096"), hint());

        game.sdk.sendLogin(null, email, game.server.printed.get("temp:" + email), "");
        // Logging in with the temporary password expects 700 and leads to ResetPasswordActivity,
        // where setting a new password expects 701 and leaves the member logged in.
        game.await(700);
        ResetPasswordActivity reset = game.open(ResetPasswordActivity.class);
        type(reset, "edit_new_password", "brandnew1");
        type(reset, "edit_confirm", "brandnew1");
        game.click(reset, "btn_submit");
        game.await(701);
        assertTrue(game.sdk.isLogin());

        // The new password is checked by logging out and in with it.
        game.sdk.logout();
        game.await(1601);
        game.sdk.sendLogin(null, email, "brandnew1", "");
        game.await(201);
    }

    @Test
    public void changePasswordFromMyAccount() throws Exception {
        Game game = new Game().init();
        String email = email();
        game.signUp(email, "", "secret1");
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        game.click(account, "btn_password");
        ChangePasswordActivity change = game.open(ChangePasswordActivity.class);
        type(change, "edit_password", "not-it");
        type(change, "edit_new_password", "secret2");
        type(change, "edit_confirm", "secret2");
        game.click(change, "btn_submit");
        // A wrong current password expects 604; the new and confirm fields keep their text, so
        // only the old password is retyped.
        game.await(604);
        type(change, "edit_password", "secret1");
        game.click(change, "btn_submit");
        game.await(601);

        game.sdk.logout();
        game.await(1601);
        game.sdk.sendLogin(null, email, "secret1", "");
        // After the change the old password expects 203 and the new one 201.
        game.await(203);
        game.sdk.sendLogin(null, email, "secret2", "");
        game.await(201);
    }

    /**
     * Fills name, face and birth date; DatePickerDialog months count from 0, so 4 is the fifth
     * month. idle lets the date handler run before saving.
     */
    private static void fillKid(Game game, MyKidActivity kid, String name, String face) {
        type(kid, "text_kid_name", name);
        game.click(kid, "btn_open_face");
        game.click(kid, "btn_face_" + face);
        game.click(kid, "btn_select_date");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2016, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
    }

    @Test
    public void myKidAddsKidsInTurn() throws Exception {
        Game game = new Game().init();
        game.signUp(email(), "", "secret1");
        game.sdk.myKid();
        MyKidActivity kid = game.open(MyKidActivity.class);
        game.click(kid, "btn_save");
        // Saving an empty form only shows String_083 as a hint and sends nothing, so no result
        // code is recorded.
        assertEquals(string("String_083"), hint());
        assertTrue(game.codes().isEmpty());

        fillKid(game, kid, "Mia", "3");
        game.click(kid, "btn_save");
        game.await(801);
        assertEquals("Mia", game.sdk.getKidName());
        assertEquals("3", game.sdk.getKidFace());

        game.settle();
        game.sdk.myKid();
        kid = game.open(MyKidActivity.class);
        // btn_kid2 picks the second slot; saving it asks for confirmation, and afterwards the
        // second child is current, so getKidIndex is 1.
        game.click(kid, "btn_kid2");
        fillKid(game, kid, "Leo", "5");
        game.click(kid, "btn_save");
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        game.await(801);
        assertEquals(2, game.sdk.getChildren().size());
        assertEquals("Leo", game.sdk.getChildren().get(1).Name);
        assertEquals(1, game.sdk.getKidIndex());
    }

    @Test
    public void myAccountBindsAnEmailAndAPhoneWithTheirCodes() throws Exception {
        Game game = new Game().init();
        game.signUp(phone(), "+86", "secret1");
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        String email = email();
        type(account, "edit_email", email);
        game.click(account, "btn_email_code");
        game.await(310);
        type(account, "edit_email_code", game.server.printed.get("code:" + email));
        type(account, "edit_password", "not-it");
        game.click(account, "btn_submit");
        // The bind asks for confirmation first; with a wrong password 604 is expected, and with
        // the right one 1801, the email stored and its field disabled.
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        game.await(604);

        type(account, "edit_password", "secret1");
        game.click(account, "btn_submit");
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        game.await(1801);
        assertEquals(email, game.sdk.getEmail());
        assertFalse(((EditText) view(account, "edit_email")).isEnabled());

        // A second member, signed up by email, binds a phone the same way with a texted code.
        Game other = new Game().init();
        other.signUp(email(), "", "secret1");
        other.sdk.myAccount();
        MyAccountActivity second = other.open(MyAccountActivity.class);
        String phone = phone();
        type(second, "edit_phone", phone);
        other.click(second, "btn_phone_code");
        other.await(310);
        type(second, "edit_phone_code", other.server.printed.get("code:+86:" + phone));
        type(second, "edit_password", "secret1");
        other.click(second, "btn_submit");
        other.answerDialog(DialogInterface.BUTTON_POSITIVE);
        other.await(1801);
        assertFalse(((EditText) view(second, "edit_phone")).isEnabled());
    }

    @Test
    public void myAccountShowsTheCountryOfAnAustralianPhone() throws Exception {
        // The googleplay Game set up with initGlobal; an Australian number is 4 plus the last
        // eight digits of phone() with +61, and the spinner is expected to show AU (+61).
        Game game = new Game("googleplay").initGlobal();
        game.signUp("4" + phone().substring(3), "+61", "secret1");
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        assertEquals("AU (+61)", ((android.widget.Spinner) view(account, "spinner_phone")).getSelectedItem().toString());
    }

    @Test
    public void logoutKeepsTheTokenAndClosesTheAccountScreens() throws Exception {
        Game game = new Game().init();
        game.signUp(email(), "", "secret1");
        String token = game.sdk.getToken();
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        game.click(account, "btn_logout");
        game.await(1601);
        assertFalse(game.sdk.isLogin());
        // Logout keeps the token, which loginByToken can still use, and closes the account screen.
        assertEquals(token, game.sdk.getToken());
        assertTrue(account.isFinishing());
    }

    @Test
    public void sessionCallsAnswerWhatTheServerKnows() throws Exception {
        Game game = new Game().init();
        game.signUp(email(), "", "secret1");
        String session = game.sdk.getSessionID();
        String openId = game.sdk.getOpenID();
        // The sign is md5 of GAMEKEY, session, openid and APPSECRET run together; 901 is expected
        // for it and 902 for a bad sign.
        game.sdk.verifySession("GAMEKEY", session, openId,
                stubs.server.StandInServer.md5("GAMEKEY" + session + openId + "APPSECRET"));
        game.await(901);
        game.sdk.verifySession("GAMEKEY", session, openId, "bad-sign");
        game.await(902);
        game.sdk.openId();
        assertEquals(openId, game.await(251).Data);
        // gameStart then gameStop expect 1301 and 1401; a second stop with no start expects 1402,
        // and the Raw calls show the same pattern as booleans.
        game.sdk.gameStart();
        game.await(1301);
        game.sdk.gameStop();
        game.await(1401);
        game.sdk.gameStop();
        game.await(1402);
        assertTrue(game.sdk.gameStartRaw());
        assertTrue(game.sdk.gameStopRaw());
        assertFalse(game.sdk.gameStopRaw());
        game.sdk.logScreen("Shop");
        game.await(2001);
        game.sdk.logEvent(7, "shop", "open", "gems", 1);
        game.await(2101);
        // An unknown order id expects 1206.
        game.sdk.getOrder("no-order", "GAMEKEY", openId, "x");
        game.await(1206);
    }

    @Test
    public void aSessionTheServerForgotClearsInit() throws Exception {
        Game game = new Game().init();
        // Once the server forgets its sessions, a loginByToken is expected to clear init; the loop
        // polls up to 100 times, 30 ms apart, running the looper each time.
        game.server.forgetSessions();
        game.sdk.loginByToken("any");
        game.idle();
        for (int n = 0; n < 100 && game.sdk.isInit(); n++) {
            Thread.sleep(30);
            game.idle();
        }
        assertFalse(game.sdk.isInit());
        // Calling login with init cleared expects 30.
        game.sdk.login();
        game.await(30);
    }
}
