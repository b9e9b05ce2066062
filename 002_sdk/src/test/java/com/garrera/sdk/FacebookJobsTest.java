package com.garrera.sdk;

import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.FacebookDialogStandIn;
import com.garrera.sdk.activity.LinkFBActivity;
import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.MyAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

import static com.garrera.sdk.Game.hint;
import static com.garrera.sdk.Game.string;
import static com.garrera.sdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    private Game game;

    /** A global game that has initialised Facebook's SDK with its app id; no one is logged in to Facebook. */
    @Before
    public void setUp() throws Exception {
        // Must come before the library's first https request. After the first test it is a no-op.
        AndroidHttps.install();
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Each test starts with no current Facebook token, so login has to go through the dialog
        // unless a test sets one.
        AccessToken.setCurrentAccessToken(null);
        game = new Game("googleplay").initGlobal();
    }

    /**
     * Asks the server to issue a token for this id and wraps it as the library's AccessToken for
     * that user id.
     */
    private AccessToken facebookUser(String id) {
        return FacebookDialogStandIn.token(game.server.issueFacebookToken(id, "Kim " + id), id);
    }

    /**
     * Polls up to 200 rounds of looper work plus 30 ms sleep, about 6 s, then asserts, so a screen
     * that never finishes fails the test.
     */
    private void awaitFinish(android.app.Activity a) throws InterruptedException {
        for (int n = 0; n < 200 && !a.isFinishing(); n++) {
            game.idle();
            Thread.sleep(30);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginThroughTheDialogOrACachedToken() throws Exception {
        String id = "fb" + System.nanoTime();
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        game.click(login, "Btn_login_004");
        // Neither a token nor an error, as a cancelled dialog answers: the screen stays open and
        // no code is awaited.
        FacebookDialogStandIn.answer(login, null, null);
        game.idle();
        assertFalse(login.isFinishing());

        game.click(login, "Btn_login_004");
        // An error answer shows the String_069 toast instead.
        FacebookDialogStandIn.answer(login, null, "network down");
        game.idle();
        assertEquals(string("String_069"), hint());

        game.click(login, "Btn_login_004");
        AccessToken token = facebookUser(id);
        FacebookDialogStandIn.answer(login, token, null);
        // With a server-issued token the login completes with code 301 and the screen finishes.
        game.await(301);
        assertTrue(login.isFinishing());

        // A second game with a current token set: clicking the same button opens no dialog, and
        // code 201 still arrives.
        Game again = new Game("googleplay").initGlobal();
        AccessToken.setCurrentAccessToken(token);
        again.sdk.login();
        LoginActivity second = again.open(LoginActivity.class);
        again.click(second, "Btn_login_004");
        assertNull(FacebookDialogStandIn.dialog(second));
        again.await(201);
    }

    @Test
    public void linkFromMyAccountAndFromLinkFB() throws Exception {
        // An empty area makes the account the plain email.
        game.signUp("fb" + System.nanoTime() + "@example.com", "", "secret1");
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        game.click(account, "btn_fb");
        String id = "fb" + System.nanoTime();
        FacebookDialogStandIn.answer(account, facebookUser(id), null);
        game.await(1801);
        // The id the SDK reports is the server's business token for the Facebook id, not the id
        // itself.
        assertEquals(StandInServer.tokenForBusiness(id), game.sdk.getFBID());
        assertEquals(string("String_026"), ((TextView) view(account, "text_fb")).getText().toString());

        AccessToken.setCurrentAccessToken(null);
        game.sdk.linkFB();
        LinkFBActivity closed = game.open(LinkFBActivity.class);
        String hintBefore = hint();
        game.close(closed);
        // Runs one second of main-looper time, so any login the screen posted would have started
        // before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull("a screen closed at once starts no login", FacebookDialogStandIn.dialog(closed));
        // An unchanged latest toast shows the closed screen reported nothing.
        assertEquals(hintBefore, hint());

        game.sdk.linkFB();
        LinkFBActivity link = game.open(LinkFBActivity.class);
        // Lets the new screen post its login before the dialog is answered.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        String other = "fb" + System.nanoTime();
        FacebookDialogStandIn.answer(link, facebookUser(other), null);
        game.await(1801);
        assertEquals(StandInServer.tokenForBusiness(other), game.sdk.getFBID());
        assertTrue(link.isFinishing());
    }

    @Test
    public void fansPageLikesFollowGraphsAnswer() throws Exception {
        String page = "page" + System.nanoTime();
        assertFalse(game.sdk.isFBLogin());
        // Without a Facebook login, the check opens LinkFBActivity to log in first.
        game.sdk.checkFBFansPage(page);
        LinkFBActivity link = game.open(LinkFBActivity.class);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        FacebookDialogStandIn.answer(link, facebookUser("fan" + System.nanoTime()), null);
        awaitFinish(link);
        assertTrue(game.sdk.isLikedFBFansPage(page));
        assertEquals("", game.sdk.getFBFansPageID());
        // The fan-page check reports through isLikedFBFansPage and sends no listener code.
        assertTrue(game.codes().isEmpty());

        AccessToken.setCurrentAccessToken(facebookUser("fan" + System.nanoTime()));
        assertTrue(game.sdk.isFBLogin());
        game.sdk.checkFBFansPage(page);
        // With a current token the check answers later, so it is still false right after the call.
        assertFalse(game.sdk.isLikedFBFansPage(page));
        for (int n = 0; n < 200 && !game.sdk.isLikedFBFansPage(page); n++) {
            game.idle();
            Thread.sleep(30);
        }
        assertTrue(game.sdk.isLikedFBFansPage(page));

        // A token the server does not know: after 40 rounds, about 1.2 s, the page still reads as
        // not liked.
        AccessToken.setCurrentAccessToken(FacebookDialogStandIn.token("unknown-token", "x"));
        game.sdk.checkFBFansPage(page);
        for (int n = 0; n < 40; n++) {
            game.idle();
            Thread.sleep(30);
        }
        assertFalse(game.sdk.isLikedFBFansPage(page));
        game.sdk.FBlogout();
        assertFalse(game.sdk.isFBLogin());
    }
}
