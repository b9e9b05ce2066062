/*
 * Covers the floating widget the SDK adds over the game's content view, the parental lock unlock,
 * web mode in which each screen is an SGWebActivity page, outside pages opened without the session
 * cookie, language choice, and the log of web calls. Page behaviour is acted out through the
 * WebView's Robolectric shadow: pageAnswers fires the client's start and finish callbacks and
 * answers the GetResult() script with JSON whose Code the SDK then reports. The default Locale,
 * which one test changes, is restored after each test from the value captured when the test
 * instance was created.
 */
package com.garrera.sdk;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrera.sdk.activity.CreateActivity;
import com.garrera.sdk.activity.LoginMgrActivity;
import com.garrera.sdk.activity.MyAccountActivity;
import com.garrera.sdk.activity.MyKidActivity;
import com.garrera.sdk.activity.ParentalLockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.garrera.sdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetWebLanguageTest {
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before the test,
     * and tearDown puts it back so the Taiwan locale does not leak into other tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * The widget is taken as the last child of the content view, which assumes the SDK adds it
     * after the game's own views.
     */
    private static ImageView widget(Game game) {
        ViewGroup root = game.activity.findViewById(android.R.id.content);
        return (ImageView) root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Down time and event time are the same and meta state is 0; the event goes straight to the
     * view rather than through its parent.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void widgetShowsMovesSlidesAndHides() throws Exception {
        Game game = new Game().init();
        // The location is set before signUp, so the widget first appears at TopLeft, at (0, 0).
        game.sdk.setDefaultWidgetLocation(SGSDK.EWidgetLocation.TopLeft);
        game.signUp("w" + System.nanoTime() + "@example.com", "", "secret1");
        ImageView w = widget(game);
        View root = game.activity.findViewById(android.R.id.content);
        assertTrue(game.sdk.isWidgetVisible());
        assertEquals(0, w.getX(), 0.5);
        assertEquals(0, w.getY(), 0.5);
        game.idle();
        // The right edge is computed only after idling, once layout has given the root and the
        // widget their widths.
        float right = root.getWidth() - w.getWidth();

        game.sdk.showWidgetLocation("TopRight");
        game.idle();
        assertEquals(right, w.getX(), 0.5);
        assertEquals(0, w.getY(), 0.5);
        // An unknown location name is expected to put the widget back at x 0.
        game.sdk.showWidgetLocation("Somewhere");
        game.idle();
        assertEquals(0, w.getX(), 0.5);

        // After five idle seconds the widget slides half out of view on the left; the expected x
        // uses int division, so a width of 80 gives -40.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(-w.getWidth() / 2, w.getX(), 0.5);

        // A drag far past the left edge keeps the widget at its half-hidden x, while dragging to
        // 30 px from the right and releasing snaps it to the right edge.
        touch(w, MotionEvent.ACTION_DOWN, 10, 300);
        touch(w, MotionEvent.ACTION_MOVE, -5000, 300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(-w.getWidth() / 2, w.getX(), 0.5);
        touch(w, MotionEvent.ACTION_MOVE, root.getWidth() - 30, 320);
        touch(w, MotionEvent.ACTION_UP, root.getWidth() - 30, 320);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(right, w.getX(), 0.5);
        game.drain();

        // A touch that moves only 4 px across and 3 px down counts as a tap and opens the parental
        // lock.
        touch(w, MotionEvent.ACTION_DOWN, 100, 100);
        touch(w, MotionEvent.ACTION_UP, 104, 103);
        game.open(ParentalLockActivity.class);

        // The real sleep gives any work running off the main looper time to finish before the
        // looper is idled again; the widget image must then come from R.drawable.kid0.
        game.sdk.updateWidget("3");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(300);
        game.idle();
        assertEquals(R.drawable.kid0, shadowOf(w.getDrawable()).getCreatedFromResId());

        // After hideWidget the widget is hidden; it is shown again with "Left", and logout must
        // report 1601 and hide it once more.
        game.sdk.hideWidget();
        game.idle();
        assertFalse(game.sdk.isWidgetVisible());
        game.sdk.showWidgetLocation("Left");
        game.idle();
        game.sdk.logout();
        game.await(1601);
        assertFalse(game.sdk.isWidgetVisible());
    }

    /**
     * Each digit is pressed with a 200 ms idle after it, because a pressed button stays disabled
     * until then, as the wrong-digit check shows.
     */
    private static void unlock(Game game, ParentalLockActivity lock) {
        for (int digit : Game.lockCode(lock)) {
            game.click(lock, "Btn" + digit);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void parentalLockOpensMyKidOrReportsTheUnlock() throws Exception {
        Game game = new Game().init();
        game.signUp("p" + System.nanoTime() + "@example.com", "", "secret1");
        game.sdk.parentalLock();
        ParentalLockActivity lock = game.open(ParentalLockActivity.class);
        // Adding 1 modulo 10 always gives a digit other than the first one in the code, so a first
        // digit of 9 wraps to 0.
        int wrong = (Game.lockCode(lock)[0] + 1) % 10;
        game.click(lock, "Btn" + wrong);
        assertFalse(view(lock, "Btn" + wrong).isEnabled());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(view(lock, "Btn" + wrong).isEnabled());

        unlock(game, lock);
        // The right code finishes the lock screen and opens MyKidActivity; with
        // openMyKidAfterUnlock(false) the unlock reports 2401 instead.
        assertTrue(lock.isFinishing());
        game.open(MyKidActivity.class);

        game.sdk.openMyKidAfterUnlock(false);
        game.sdk.parentalLock();
        unlock(game, game.open(ParentalLockActivity.class));
        game.await(2401);
    }

    /**
     * Returns the first WebView among webroot's direct children, or null if none is there.
     */
    private static WebView webView(SGWebActivity page) {
        ViewGroup root = (ViewGroup) view(page, "webroot");
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                return (WebView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** Plays the page: it loads, and its GetResult() answers this JSON. */
    private static void pageAnswers(Game game, SGWebActivity page, String json) {
        WebView web = webView(page);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, shadow.getLastLoadedUrl(), null);
        client.onPageFinished(web, shadow.getLastLoadedUrl());
        // Finishing the page must make the SDK evaluate GetResult(); the JSON passed to its
        // callback plays the script's return value.
        assertEquals("GetResult()", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        game.idle();
    }

    @Test
    public void webModeOpensEveryScreenAsAPageWithTheSessionCookie() throws Exception {
        Game game = new Game().init();
        game.sdk.useWebView(true);
        String[] paths = {"/login", "/signup", "/forgot-password", "/change-password", "/parental-lock", "/my-kid", "/select-kid", "/my-account"};
        for (String path : paths) {
            switch (path) {
                case "/login": game.sdk.login(); break;
                case "/signup": game.sdk.signUp(); break;
                case "/forgot-password": game.sdk.forgetPassword(); break;
                case "/change-password": game.sdk.changePassword(); break;
                case "/parental-lock": game.sdk.parentalLock(); break;
                case "/my-kid": game.sdk.myKid(); break;
                case "/select-kid": game.sdk.selectKid(); break;
                default: game.sdk.myAccount(); break;
            }
            SGWebActivity page = game.open(SGWebActivity.class);
            assertEquals("https://localhost" + path, shadowOf(webView(page)).getLastLoadedUrl());
            assertTrue(CookieManager.getInstance().getCookie("https://localhost" + path).contains("SGSESSION="));
            game.close(page);
        }
    }

    @Test
    public void webModeHandlesWhatThePageAnswers() throws Exception {
        Game game = new Game().init();
        game.pluginInstalled(2);
        game.sdk.useWebView(true);
        game.sdk.login();
        SGWebActivity page = game.open(SGWebActivity.class);
        // Code 201 with OpenID, Token and KidFace signs in, shows the widget and finishes the
        // page.
        pageAnswers(game, page, "{\"Code\":201,\"Message\":\"ok\",\"OpenID\":\"web-1\",\"Token\":\"tok-1\",\"KidFace\":\"2\"}");
        game.await(201);
        assertEquals("web-1", game.sdk.getOpenID());
        assertTrue(game.sdk.isWidgetVisible());
        assertTrue(page.isFinishing());

        game.sdk.myKid();
        page = game.open(SGWebActivity.class);
        // Code 801 stores the new KidFace.
        pageAnswers(game, page, "{\"Code\":801,\"Message\":\"saved\",\"OpenID\":\"web-1\",\"Token\":\"tok-1\",\"KidFace\":\"4\"}");
        game.await(801);
        assertEquals("4", game.sdk.getKidFace());

        game.sdk.myAccount();
        page = game.open(SGWebActivity.class);
        // An unknown code such as 1888 is still reported and the page stays open, so the next
        // answer arrives on the same page; 1601 then signs out but leaves the token in place.
        pageAnswers(game, page, "{\"Code\":1888,\"Message\":\"other\"}");
        game.await(1888);
        pageAnswers(game, page, "{\"Code\":1601,\"Message\":\"bye\"}");
        game.await(1601);
        assertFalse(game.sdk.isLogin());
        assertEquals("tok-1", game.sdk.getToken());
        game.settle();

        game.sdk.login();
        page = game.open(SGWebActivity.class);
        game.drain();
        // Code 205 finishes the page and starts the plugin's WeChat login, which then reports 301
        // and signs in.
        pageAnswers(game, page, "{\"Code\":205,\"Message\":\"wechat\"}");
        assertTrue(page.isFinishing());
        game.settle();
        assertEquals("wxlogin", game.pluginStart().getStringExtra("from"));
        game.pluginAnswers(WeChatJobsTest.login(game, "union-" + System.nanoTime()));
        game.await(301);
        assertTrue(game.sdk.isLogin());

        game.sdk.myKid();
        page = game.open(SGWebActivity.class);
        // Code 30 must be reported and must leave the SDK uninitialised.
        pageAnswers(game, page, "{\"Code\":30,\"Message\":\"session gone\"}");
        game.await(30);
        assertFalse(game.sdk.isInit());
    }

    @Test
    public void closingAPageOrGoingBack() throws Exception {
        Game game = new Game().init();
        game.sdk.useWebView(true);
        game.sdk.login();
        SGWebActivity page = game.open(SGWebActivity.class);
        // Back with history goes back inside the WebView; without history it closes the page,
        // reporting 255 and then 41 with the page URL as its message.
        shadowOf(webView(page)).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        shadowOf(webView(page)).setCanGoBack(false);
        page.onBackPressed();
        game.await(255);
        assertEquals("https://localhost/login", game.await(41).Message);
        assertTrue(page.isFinishing());
        game.settle();

        game.sdk.myKid();
        page = game.open(SGWebActivity.class);
        ViewGroup root = (ViewGroup) view(page, "webroot");
        // The last child of webroot is the page's close control; clicking it reports 41 but not
        // 255.
        root.getChildAt(root.getChildCount() - 1).performClick();
        game.idle();
        game.await(41);
        assertFalse(game.codes().contains(255));
        assertTrue(page.isFinishing());

        game.sdk.changeLanguage("zh-tw");
        game.await(1701);
    }

    @Test
    public void outsidePagesOpenWithoutTheSessionCookie() throws Exception {
        Game game = new Game().init();
        game.sdk.news();
        SGWebActivity news = game.open(SGWebActivity.class);
        // Outside pages are built from AppWebSite with gamekey, channel, version, versionname and
        // language in the query, and no cookie may be set for them.
        String url = game.sdk.AppWebSite + "/news?gamekey=GAMEKEY&channel=garrera-cn&version=1001&versionname=1.0&language=en";
        assertEquals(url, shadowOf(webView(news)).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(url));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        game.close(news);

        game.sdk.signUp();
        CreateActivity create = game.open(CreateActivity.class);
        // On the sign-up screen textView2 opens the terms page, and on the account screen text_gm
        // opens /fqa.
        game.click(create, "textView2");
        assertEquals(game.sdk.AppWebSite + "/termsofservice", shadowOf(webView(game.open(SGWebActivity.class))).getLastLoadedUrl());

        game.signUp("faq" + System.nanoTime() + "@example.com", "", "secret1");
        game.sdk.myAccount();
        MyAccountActivity account = game.open(MyAccountActivity.class);
        game.click(account, "text_gm");
        assertEquals(game.sdk.AppWebSite + "/fqa", shadowOf(webView(game.open(SGWebActivity.class))).getLastLoadedUrl());
    }

    @Test
    public void languageFollowsTheDeviceAndChangeLanguage() throws Exception {
        // A Taiwan device locale must make zh-tw the default language.
        Locale.setDefault(Locale.TAIWAN);
        Game game = new Game().init();
        assertEquals("zh-tw", game.sdk.getDefaultLanguage());

        // Each pair is a language code and its login title; e[0] is the assertion message so a
        // failure names the language, and zh-hk shares zh-tw's text.
        String[][] expected = {{"zh-cn", "账号登录"}, {"zh-tw", "帳號登入"}, {"zh-hk", "帳號登入"}, {"en", "Log in with your account"}};
        for (String[] e : expected) {
            game.sdk.changeLanguage(e[0]);
            game.await(1701);
            game.sdk.openLogin();
            LoginMgrActivity mgr = game.open(LoginMgrActivity.class);
            assertEquals(e[0], e[1], ((TextView) view(mgr, "title_Loginmgr")).getText().toString());
            game.close(mgr);
        }
    }

    @Test
    public void everyWebCallIsLoggedWithoutItsQuery() throws Exception {
        new Game().init();
        boolean logged = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The broadcast must be a LOG2UI intent whose logs extra is exactly the method and
            // bare URL; |= keeps the scan going over all broadcasts, and any one match passes.
            logged |= "LOG2UI".equals(i.getAction()) && "GET https://localhost/init".equals(i.getStringExtra("logs"));
        }
        assertTrue(logged);
    }
}
