/*
 * Walks every SDK screen on a 360x640 dp xhdpi phone in Chinese and checks each one with
 * assertUsable. That method recurses through the content view and judges each visible leaf
 * control. Colours are read by drawing a view into a bitmap and sampling one pixel. The test uses
 * these samples to tell login kinds apart, to see a press, and to measure word contrast. The
 * default Locale captured per test instance is put back after each test, so a language switch does
 * not carry over.
 */
package com.garrera.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens as a user sees them on a small phone (robolectric.properties draws with native graphics). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLayoutTest {
    /**
     * JUnit makes a new instance for each test, so this is the Locale in force before that test
     * ran.
     */
    private final Locale locale = Locale.getDefault();

    /** The buttons whose image the code sets, and My Kid's account button, which the code hides by itself: no word over them. */
    private static final String UNWORDED = "cbx_create2?|btn_kid\\d|btn_face_\\d|btn_open_face|btn_select_date|btn_account";

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Every control the screen shows lies inside its window with a size, each image button shows
     * an image, each one that the code gives no image has its word, and each field's hint and each
     * word are Chinese. A label the code has not filled yet is passed over.
     */
    private static void assertUsable(Activity a) {
        // The decor view's size is the window every control must lie inside.
        View window = a.getWindow().getDecorView();
        check(a, a.findViewById(android.R.id.content), window.getWidth(), window.getHeight());
    }

    private static void check(Activity a, View v, int width, int height) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A Spinner is checked as one control rather than walked. It is neither a TextView nor an
        // ImageButton, so it gets only the size and bounds checks.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                check(a, ((ViewGroup) v).getChildAt(i), width, height);
            }
            return;
        }
        boolean field = v instanceof EditText;
        // An EditText is checked even when empty, because its hint is what gets judged.
        if (v instanceof TextView && !field && ((TextView) v).getText().length() == 0) {
            return;
        }
        // Falls back to the view's toString when it has no id, so the failure still names
        // something.
        String name = a.getClass().getSimpleName() + " " + (v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(name + " lies inside the window", at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= width && at[1] + v.getHeight() <= height);
        if (v instanceof ImageButton) {
            assertNotNull(name + " shows an image", ((ImageButton) v).getDrawable());
            // Looking up the entry name requires the image button to have an id;
            // getResourceEntryName throws for one without.
            if (!a.getResources().getResourceEntryName(v.getId()).matches(UNWORDED)) {
                assertWorded(name, (ImageButton) v);
            }
        }
        if (v instanceof TextView) {
            CharSequence words = field ? ((TextView) v).getHint() : ((TextView) v).getText();
            // Any ASCII letter anywhere fails, across line breaks too. For example "登录" passes and
            // "登录ID" fails, while digits and punctuation pass.
            assertTrue(name + " speaks Chinese: " + words, words != null && words.length() > 0
                    && !words.toString().matches("(?s).*[A-Za-z].*"));
        }
    }

    /**
     * The word over a button, in its parent: inside the button's bounds, not cut, and readable on
     * its colour when the button is normal, pressed and disabled.
     */
    private static void assertWorded(String name, ImageButton button) {
        // If several siblings qualify, the last visible TextView in the button's parent is taken
        // as its word.
        TextView word = null;
        ViewGroup parent = (ViewGroup) button.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView && parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                word = (TextView) parent.getChildAt(i);
            }
        }
        assertTrue(name + " has a word", word != null && word.getText().length() > 0);
        int[] b = new int[2];
        int[] w = new int[2];
        button.getLocationInWindow(b);
        word.getLocationInWindow(w);
        assertTrue(name + " has its word inside its bounds", w[0] >= b[0] && w[1] >= b[1]
                && w[0] + word.getWidth() <= b[0] + button.getWidth() && w[1] + word.getHeight() <= b[1] + button.getHeight());
        // Compares the drawn width of the text with the room left inside the compound padding, so
        // text that would be cut off or ellipsised fails.
        assertTrue(name + " shows its whole word", word.getPaint().measureText(word.getText().toString())
                <= word.getWidth() - word.getCompoundPaddingLeft() - word.getCompoundPaddingRight());
        boolean enabled = button.isEnabled();
        // State 0 is enabled and not pressed, 1 is enabled and pressed, 2 is disabled.
        for (int state = 0; state < 3; state++) {
            button.setEnabled(state < 2);
            button.setPressed(state == 1);
            float on = Color.luminance(colour(button));
            float text = Color.luminance(word.getCurrentTextColor());
            assertTrue(name + "'s word is readable in state " + state,
                    (Math.max(on, text) + 0.05) / (Math.min(on, text) + 0.05) >= 4.5);
        }
        // Restores the button's state so later checks and clicks see the screen as it was.
        button.setPressed(false);
        button.setEnabled(enabled);
    }

    /** A finger on the middle of a view, as the window gets it. */
    private static void touch(Activity a, View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Sent through the decor view so the whole hierarchy routes it as a real touch would,
        // landing on whatever lies over the button's centre.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        // Advances the looper by the tap timeout, so a press Android delays inside a scrolling
        // container has shown before a colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
    }

    /** The colour a view's background shows in its present state. */
    private static int colour(View v) {
        // createBitmap throws for a zero width or height. Sampling (1,1) also needs the view to be
        // at least 2 px each way.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(1, 1);
    }

    @Test
    public void everyScreenFitsASmallPhoneInEachOfItsForms() throws Exception {
        // A unique ANDROID_ID for this run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Game game = new Game("googleplay").initGlobal();
        // Switching to zh-cn is what the Chinese-text checks rely on; 1701 is the code the switch
        // must answer with.
        game.sdk.changeLanguage("zh-cn");
        game.await(1701);
        game.sdk.login();
        LoginActivity login = game.open(LoginActivity.class);
        assertUsable(login);
        Set<Integer> kinds = new HashSet<>();
        for (String id : new String[] {"Btn_login_001", "Btn_login_002", "Btn_login_003", "Btn_login_004", "Btn_login_005"}) {
            kinds.add(colour(Game.view(login, id)));
        }
        // Five ids in a set of size 5 means no two login buttons sample the same colour.
        assertEquals("each login kind has its own colour", 5, kinds.size());
        View guest = Game.view(login, "Btn_login_001");
        int normal = colour(guest);
        touch(login, guest, MotionEvent.ACTION_DOWN);
        assertNotEquals("a finger on a button's word presses the button, which shows it", normal, colour(guest));
        // Cancel rather than up, so the press ends without a click.
        touch(login, guest, MotionEvent.ACTION_CANCEL);

        // Each of the two kinds opens the login manager, and from it the sign-up and find-password
        // screens, which are closed again before the next kind.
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
        // These two are started directly, not through an intent the SDK sent.
        assertUsable(game.launch(ChangePasswordActivity.class));
        assertUsable(game.launch(ResetPasswordActivity.class));

        game.click(login, "Btn_login_001");
        // The positive answer to the dialog completes the login with 301. drain then drops pending
        // screen starts, so the next open sees only MyKid.
        game.answerDialog(DialogInterface.BUTTON_POSITIVE);
        game.await(301);
        game.drain();
        game.sdk.myKid();
        MyKidActivity kid = game.open(MyKidActivity.class);
        assertUsable(kid);
        game.click(kid, "btn_open_face");
        // Clicking btn_open_face changes the screen's form, so it is checked a second time.
        assertUsable(kid);
        game.sdk.myAccount();
        assertUsable(game.open(MyAccountActivity.class));

        // With the web view turned on, news opens SGWebActivity, which gets the same checks.
        game.sdk.useWebView(true);
        game.sdk.news();
        assertUsable(game.open(SGWebActivity.class));
    }
}
