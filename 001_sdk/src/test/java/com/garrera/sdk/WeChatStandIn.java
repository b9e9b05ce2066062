package com.garrera.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the WeChat app for the plugin's tests: installed as com.tencent.mm with the signature the
 * WeChat SDK checks for, answering a request by starting the plugin's wxapi entry activity with a
 * response, as WeChat does. Also traps System.exit, which the plugin calls when it is done.
 */
public class WeChatStandIn {
    public static class ExitCalled extends SecurityException {
    }

    public static void trapExit() throws Exception {
        exited = false;
        offline = false;
        // Each test is a new plugin process: the WeChat SDK forgets the pay entry it looked up.
        java.lang.reflect.Field entry = Class.forName("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
                .getDeclaredField("wxappPayEntryClassname");
        entry.setAccessible(true);
        entry.set(null, null);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkConnect(String host, int port) {
                if (offline) {
                    throw new SecurityException("no network");
                }
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new ExitCalled();
            }
        });
    }

    public static void allowExit() {
        System.setSecurityManager(null);
    }

    public static void install() throws Exception {
        java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        pi.signatures = new Signature[] {new Signature((String) f.get(null))};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** The requests sent to WeChat so far, oldest first. */
    public static Intent nextRequest() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && "com.tencent.mm".equals(i.getComponent().getPackageName())) {
                return i;
            }
        }
        return null;
    }

    /** WeChat's answer, started in the plugin's entry activity. */
    public static <T extends Activity> T answer(Class<T> entry, BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), entry);
        i.putExtras(b);
        i.putExtra("_mmessage_sdkVersion", 638058496);
        i.putExtra("_mmessage_appPackage", "com.tencent.mm");
        i.putExtra("_mmessage_content", content);
        i.putExtra("_mmessage_checksum", a.a(content, 638058496, "com.tencent.mm"));
        i.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return launch(entry, i);
    }

    /** While set, every connection the plugin opens fails, as with no network. */
    public static volatile boolean offline;

    /** Whether the app called System.exit since trapExit, on any thread. */
    public static volatile boolean exited;

    /** Starts an activity as Android does; an exit on the way is noted in {@link #exited}. */
    public static <T extends Activity> T launch(Class<T> cls, Intent i) {
        try {
            return Robolectric.buildActivity(cls, i).setup().get();
        } catch (ExitCalled e) {
            exited = true;
            return null;
        }
    }

    /** Runs the main looper until the plugin broadcasts its result, or ten seconds pass. */
    public static Intent awaitBroadcast() throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ExitCalled expected) {
                exited = true;
            }
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent i : sent) {
                if ("com.garrera.action.broadcast".equals(i.getAction())) {
                    return i;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits until the plugin exits from its own thread, or ten seconds pass; whether it exited. */
    public static boolean awaitExit() throws InterruptedException {
        for (int n = 0; n < 200 && !exited; n++) {
            Thread.sleep(50);
        }
        return exited;
    }

    /** Runs the main looper until WeChat gets a request, or ten seconds pass. */
    public static Intent awaitRequest() throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ExitCalled e) {
                exited = true;
                return null;
            }
            Intent i = nextRequest();
            if (i != null) {
                return i;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
