package com.garrera.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrera.sdk.activity.ChangePasswordActivity;
import com.garrera.sdk.activity.CreateActivity;
import com.garrera.sdk.activity.FindPassActivity;
import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.LoginMgrActivity;
import com.garrera.sdk.activity.MyAccountActivity;
import com.garrera.sdk.activity.MyKidActivity;
import com.garrera.sdk.activity.ParentalLockActivity;
import com.garrera.sdk.activity.ResetPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The screens as a user sees them on a small phone (robolectric.properties draws with native graphics). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLayoutTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Every control the screen shows lies inside its window with a size, each image button shows
     * an image, and each field's hint and each word are Chinese. A label the code has not filled
     * yet is passed over.
     */
    private static void assertUsable(Activity a) {
        View window = a.getWindow().getDecorView();
        check(a, a.findViewById(android.R.id.content), window.getWidth(), window.getHeight());
    }

    private static void check(Activity a, View v, int width, int height) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                check(a, ((ViewGroup) v).getChildAt(i), width, height);
            }
            return;
        }
        boolean field = v instanceof EditText;
        if (v instanceof TextView && !field && ((TextView) v).getText().length() == 0) {
            return;
        }
        String name = a.getClass().getSimpleName() + " " + (v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(name + " lies inside the window", at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= width && at[1] + v.getHeight() <= height);
        if (v instanceof ImageButton) {
            assertNotNull(name + " shows an image", ((ImageButton) v).getDrawable());
        }
        if (v instanceof TextView) {
            CharSequence words = field ? ((TextView) v).getHint() : ((TextView) v).getText();
            assertTrue(name + " speaks Chinese: " + words, words != null && words.length() > 0
                    && !words.toString().matches("(?s).*[A-Za-z].*"));
        }
    }

    /** The colour a view's background shows in its present state. */
    private static int colour(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(1, 1);
    }

    @Test
    public void everyScreenFitsASmallPhoneInEachOfItsForms() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Game game = new Game("googleplay").initGlobal();
        game.sdk.changeLanguage("zh-cn");
        game.await(1701);
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        assertUsable(login);
        Set<Integer> kinds = new HashSet<>();
        for (String id : new String[] {"Btn_login_001", "Btn_login_002", "Btn_login_003", "Btn_login_004", "Btn_login_005"}) {
            kinds.add(colour(Game.view(login, id)));
        }
        assertEquals("each login kind has its own colour", 5, kinds.size());
        View guest = Game.view(login, "Btn_login_001");
        int normal = colour(guest);
        guest.setPressed(true);
        assertNotEquals("a pressed button shows it", normal, colour(guest));
        guest.setPressed(false);

        for (String kind : new String[] {"Btn_login_003", "Btn_login_005"}) {
            game.click(login, kind);
            LoginMgrActivity mgr = game.open(LoginMgrActivity.class);
            assertUsable(mgr);
            game.click(mgr, "Btn_Signup");
            CreateActivity create = game.open(CreateActivity.class);
            assertUsable(create);
            game.close(create);
            game.click(mgr, "Btn_login003");
            FindPassActivity find = game.open(FindPassActivity.class);
            assertUsable(find);
            game.close(find);
            game.close(mgr);
        }
        game.sdk.parentalLock();
        ParentalLockActivity lock = game.open(ParentalLockActivity.class);
        assertUsable(lock);
        game.close(lock);
        assertUsable(game.launch(ChangePasswordActivity.class));
        assertUsable(game.launch(ResetPasswordActivity.class));

        game.click(login, "Btn_login_001");
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        game.await(301);
        game.drain();
        game.sdk.myKid();
        MyKidActivity kid = game.open(MyKidActivity.class);
        assertUsable(kid);
        game.click(kid, "btn_open_face");
        assertUsable(kid);
        game.sdk.myAccount();
        assertUsable(game.open(MyAccountActivity.class));

        game.sdk.useWebView(true);
        game.sdk.news();
        assertUsable(game.open(SGWebActivity.class));
    }
}
