package com.garrera.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrera.sdk.activity.SGActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game for the SDK's tests: a plain Activity that sets the listener, points the SDK at
 * the stand-in server and forwards what a game forwards. Each test gets a fresh SDK, as a new
 * game process would.
 */
public class Game {
    public final Activity activity;
    public final SGSDK sdk;
    public final StandInServer server;
    public final List<SGListenerResult> results = new ArrayList<>();
    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> screens = new java.util.HashMap<>();

    public Game() throws Exception {
        this("garrera-cn");
    }

    /** A game of this channel (its manifest's SDKChannel meta-data; googleplay is a global one). */
    public Game(String channel) throws Exception {
        server = StandInServer.shared();
        android.os.Bundle meta = new android.os.Bundle();
        meta.putString("SDKChannel", channel);
        meta.putString("com.facebook.sdk.ApplicationId", "1234567890");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.garrera.sdk").applicationInfo.metaData = meta;
        reset(SGSDK.class, "mInstance", null);
        reset(com.garrera.sdk.wechat.WXPayment.class, "mInstance", null);
        ((List<?>) field(SGActivity.class, "activityStack").get(null)).clear();
        SGActivity.loginKind = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = SGSDK.getInstance();
        sdk.setListener(new SGListener() {
            @Override
            public void onCallBack(SGListenerResult result) {
                results.add(result);
            }
        });
        sdk.setHost("https://localhost");
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    public Game init() throws Exception {
        sdk.init(activity, "GAMEKEY", "APPSECRET");
        await(101);
        return this;
    }

    /** A global channel's init: its host is set after the local init, which picks the global hosts. */
    public Game initGlobal() throws Exception {
        sdk.localInit(activity);
        await(101);
        sdk.setHost("https://localhost");
        sdk.remoteInit("GAMEKEY", "APPSECRET");
        await(101);
        return this;
    }

    /** Runs the main looper until the listener hears this code; returns that result. */
    public SGListenerResult await(int code) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (SGListenerResult r : results) {
                if (r.Code == code) {
                    results.remove(r);
                    return r;
                }
            }
            Thread.sleep(30);
        }
        fail("no code " + code + "; heard " + codes());
        return null;
    }

    public List<Integer> codes() {
        List<Integer> c = new ArrayList<>();
        for (SGListenerResult r : results) {
            c.add(r.Code);
        }
        return c;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account through the SDK's own calls (code, then sign-up); stays logged in. */
    public void signUp(String account, String area, String password) throws Exception {
        sdk.sendConfirmCode(null, account, area);
        await(310);
        String code = server.printed.get("code:" + (area.isEmpty() ? account : area + ":" + account));
        sdk.sendSignup(null, account, password, code, area);
        await(301);
        drain();
    }

    /**
     * The installed WeChat plugin's versionCode; the plugin shares this test app's package. The
     * embedded plugin is version 2. Robolectric always knows the app's own package, so "not
     * installed" is -1, the version WXPayment reads for a missing package.
     */
    public void pluginInstalled(int versionCode) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.garrera.sdk").versionCode = versionCode;
    }

    /** What the plugin does after it was started: its result broadcast, sent with the plugin's permission. */
    public void pluginAnswers(android.os.Bundle extras) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.garrera.permission.broadcast");
        Intent i = new Intent("com.garrera.action.broadcast");
        i.putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        idle();
    }

    /** The next start of the plugin's MainActivity that the SDK asked for. */
    public Intent pluginStart() {
        idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals("com.garrera.sdk.MainActivity")) {
                return i;
            }
        }
        fail("the plugin was not started");
        return null;
    }

    /** Forgets the screens the SDK asked to start so far. */
    public void drain() {
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Clicks the latest dialog's button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    public void answerDialog(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Launches the next screen the SDK or a screen asked Android to start; it must be of this class. */
    public <T extends Activity> T open(Class<T> cls) {
        idle();
        settle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, wanted " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Starts a screen directly, as its own caller inside the SDK would. */
    public <T extends Activity> T launch(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private <T extends Activity> T start(Class<T> cls, Intent i) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** Runs the screens that finished themselves through to onDestroy, as Android does. */
    public void settle() {
        for (java.util.Map.Entry<Activity, org.robolectric.android.controller.ActivityController<?>> e
                : new ArrayList<>(screens.entrySet())) {
            if (e.getKey().isFinishing() && !e.getKey().isDestroyed()) {
                e.getValue().pause().stop().destroy();
            }
        }
        idle();
    }

    /** Closes a screen as the user's close button or Back does, through to onDestroy. */
    public void close(Activity a) {
        a.finish();
        screens.get(a).pause().stop().destroy();
        idle();
    }

    public static View view(Activity a, String id) {
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", "com.garrera.sdk"));
        assertNotNull(id, v);
        return v;
    }

    public static void type(Activity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    public void click(Activity a, String id) {
        view(a, id).performClick();
        idle();
    }

    public static String hint() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The three digits the parental lock shows as words, in order. */
    public static int[] lockCode(Activity lock) {
        List<String> words = java.util.Arrays.asList(lock.getResources().getStringArray(R.array.Numbers));
        String[] shown = ((TextView) view(lock, "text_lock")).getText().toString()
                .replace(",", "").replace(" " + string("String_080") + " ", " ").split(" ");
        int[] digits = new int[shown.length];
        for (int i = 0; i < shown.length; i++) {
            digits[i] = words.indexOf(shown[i]);
        }
        return digits;
    }

    public static String string(String name) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier(name, "string", "com.garrera.sdk"));
    }
}
