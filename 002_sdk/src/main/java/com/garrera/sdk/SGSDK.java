/*
 * Runs a game-side account, analytics and payment layer as one shared singleton: calls to the
 * server go out through webAPICall, which keeps only one request in flight, and every outcome
 * reaches the single SGListener as an SGListenerResult code. The caller sets the listener first,
 * then runs init, which reads local app data and calls /init. A successful /init sets the session
 * cookie that later requests and web pages carry, and opens the checkInit gate. Login, signup and
 * account flows use either native activities or SGWebActivity pages, chosen by mUseWebView, and
 * replace mMember from the server's JSON. A draggable face widget on the caller's content view
 * opens the parental lock. Payments go to Google Play billing through PurchaseUtility or to a
 * server-prepared WeChat order.
 */
package com.garrera.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.garrera.sdk.activity.ChangePasswordActivity;
import com.garrera.sdk.activity.CreateActivity;
import com.garrera.sdk.activity.FindPassActivity;
import com.garrera.sdk.activity.LinkFBActivity;
import com.garrera.sdk.activity.LoginActivity;
import com.garrera.sdk.activity.LoginMgrActivity;
import com.garrera.sdk.activity.MyAccountActivity;
import com.garrera.sdk.activity.MyKidActivity;
import com.garrera.sdk.activity.ParentalLockActivity;
import com.garrera.sdk.activity.ResetPasswordActivity;
import com.garrera.sdk.billing.IabResult;
import com.garrera.sdk.billing.Inventory;
import com.garrera.sdk.billing.Purchase;
import com.garrera.sdk.util.PurchaseUtility;
import com.garrera.sdk.util.WebApiUtility;
import com.garrera.sdk.wechat.WXPayment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SGSDK {

    /**
     * Log tag used by log2UI and getMetaData.
     */
    private final String TAG = "SGSDK";

    /**
     * The one shared instance; the private constructor also assigns it, so it is set as soon as
     * construction starts.
     */
    private static SGSDK mInstance;
    /**
     * Decides whether log2UI writes anything; it is set only in getInstance.
     */
    private static boolean mDebugVersion;
    /**
     * SDK version number sent as the version parameter to /init and to the news page.
     */
    private String mVersion = "1001";

    /**
     * Base URL for every API call, web page and image download; setHost can change it, and initURL
     * replaces it during init when isChinaVersion is false.
     */
    private String mHost = "https://www.game-cn.example:12000";
    /**
     * Base URL of the news page opened by news(); initURL changes it together with mHost.
     */
    public String AppWebSite = "https://www.game-cn.example:13000";

    /**
     * Position used whenever a successful login shows the widget automatically;
     * setDefaultWidgetLocation changes it.
     */
    private EWidgetLocation mWidgetLocation = EWidgetLocation.Left;
    /**
     * Becomes true only when /init replies SGSDK_INIT_OK; checkInit gates almost every call on it.
     * setHost and any SGSDK_ERR_UNINITIALIZED reply set it back to false.
     */
    private boolean mInitSDK = false;
    private boolean mAutoShowWidget = true;
    private boolean mOpenMyKidAfterUnlock = true;

    /**
     * When true, flows open server pages in SGWebActivity instead of the native activities, and
     * the language is not set from the device country at init.
     */
    private boolean mUseWebView = false;
    /**
     * Tri-state: -1 means derive it from the channel, 0 and 1 are forced values from
     * setChinaVersion.
     */
    private int mIsChinaVersion = -1;
    /**
     * Language code sent to the server and used for native locales; init may change it from the
     * device country, and changeLanguage sets it directly.
     */
    private String mDefaultLanguage = "en";

    /**
     * The activity given to init, which hosts dialogs, toasts, the widget and every started
     * activity; most UI paths assume it is set.
     */
    private Activity mCallerActivity;
    /**
     * The caller's content view, where initWidget adds the widget and whose size gives the widget
     * bounds.
     */
    private ViewGroup mCallerRootView;
    /**
     * Container inside the current SGWebActivity that holds the web view and close button;
     * openWebView sets it and onDestroy clears it.
     */
    private ViewGroup mRootView;
    private SGListener mListener;

    private SDKSetting mSetting;
    /**
     * Current member state; each successful login or account reply replaces it with the parsed
     * reply, and isLogin reads its OpenID.
     */
    private SGMember mMember;
    /**
     * The most recent request task; webAPICall cancels it if it has not finished, so only the
     * newest request's callback ever runs.
     */
    private AsyncTask<Void, Void, String> mAsyncTask;
    private WebApiUtility mWebApi;
    /**
     * Used only by webAPIGetRaw, so those blocking calls stay apart from mWebApi, whose Set-Cookie
     * header doRemoteInit reads.
     */
    private WebApiUtility mWebApiRaw;
    private WebView mWebview;
    private ImageView mCloseButton;
    private ImageView mWidget;
    private CookieManager mCookieMgr;
    private PurchaseUtility mPurchaseUtil;

    /**
     * dX and dY hold the offset between the widget and the finger at touch down, so ACTION_MOVE
     * keeps the grab point under the finger.
     */
    private float dX;
    private float dY;
    /**
     * offX and offY hold the widget position at touch down; on ACTION_UP they become the total
     * distance moved.
     */
    private float offX;
    private float offY;
    /**
     * Last touch action seen; a down directly followed by up counts as a tap.
     */
    private int lastAction;
    /**
     * Five-second countdown that slides the widget half off screen when it ends; a touch cancels
     * it and a release restarts it.
     */
    private CountDownTimer widgetTimer;

    private SGWebActivity mWebActivity;
    private WXPayment mWXPay;
    private String mFBFansPageID = "";
    private boolean mIsLikedFansPage = false;
    private String mGameKey;
    private String mWeChatUserID;
    private String mWeChatToken;
    private Handler mHandler;
    /**
     * Job to run when the web activity is destroyed; launchWebView sets "WeChatLogin", and
     * onDestroy runs it and clears the field.
     */
    private String mCloseJob;
    /**
     * Set to false when login or signUp opens a UI; endLoginSequence sets it back and reports
     * SGSDK_LOGIN_SEQUENCE_ENDED once.
     */
    private boolean mLoginSequenceEnded = true;

    /**
     * References to the open native screens; a non-null value stops a second copy from being
     * started, and successful replies call finish on them.
     */
    public LoginActivity ActivityLogin;
    public LoginMgrActivity ActivityLoginMgr;
    public CreateActivity ActivityCreate;
    public FindPassActivity ActivityForgotPassword;
    public ChangePasswordActivity ActivityChangePassword;
    public ResetPasswordActivity ActivityResetPassword;
    public ParentalLockActivity ActivityParentalLock;
    public MyKidActivity ActivityMyKid;
    public MyAccountActivity ActivityMyAccount;
    public LinkFBActivity ActivityLinkFB;

    /**
     * Creates the settings, member and both web helpers; callers reach it through getInstance.
     */
    private SGSDK() {
        super();

        mInstance = this;

        mSetting = new SDKSetting();
        mMember = new SGMember();
        mWebApi = new WebApiUtility();
        mWebApiRaw = new WebApiUtility();

        // Used by launchWebView to hand the session cookie from /init to the WebView before each
        // load.
        mCookieMgr = CookieManager.getInstance();
    }

    /**
     * Creates the instance on first use and returns the same object afterwards.
     */
    public static SGSDK getInstance() {
        if (mInstance == null) {
            mDebugVersion = false;

            try {
                // getDeclaredField throws NoSuchFieldException instead of returning null. This
                // class declares mDebugVersion, so the lookup succeeds and the flag becomes true.
                Field f = SGSDK.class.getDeclaredField("mDebugVersion");
                if (f != null)
                    mDebugVersion = true;
            } catch (NoSuchFieldException e) {
            }

            mInstance = new SGSDK();
        }
        return mInstance;
    }

    /**
     * Set this before any other call: most paths call mListener.onCallBack with no null check.
     */
    public void setListener(SGListener listener) {
        mListener = listener;
    }

    /**
     * Changes the host only while logged out and only to a different non-null value, and returns
     * whether it did. Clearing mInitSDK makes checkInit refuse calls until init runs again. A
     * later init calls initURL, which replaces mHost whenever isChinaVersion is false.
     */
    public boolean setHost(String host) {
        if (!isLogin()
                && host != null && !host.equals(mHost)) {
            mHost = host;
            mInitSDK = false;
            return true;
        }
        return false;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * These getters return "" rather than null when there is no member or the field is unset, so
     * callers can use the value directly.
     */
    public String getSessionID() {
        return (mMember != null && mMember.SessionID != null) ? mMember.SessionID : "";
    }

    public String getOpenID() {
        return (mMember != null && mMember.OpenID != null) ? mMember.OpenID : "";
    }

    public String getFBID() {
        return (mMember != null && mMember.FBID != null) ? mMember.FBID : "";
    }

    public String getWeChatID() {
        return (mMember != null && mMember.WeChatID != null) ? mMember.WeChatID : "";
    }

    public String getToken() {
        return (mMember != null && mMember.Token != null) ? mMember.Token : "";
    }

    /**
     * Reads the channel lazily: while channelId still holds its initial empty value, it is filled
     * from the SDKChannel meta-data. That value can also be one of getMetaData's diagnostic texts.
     */
    public String getChannelID() {
        if (mSetting == null) {
            mSetting = new SDKSetting();
        }

        if (mSetting.channelId == "") {
            mSetting.channelId = getMetaData("SDKChannel");
        }

        return (mSetting != null && mSetting.channelId != null) ? mSetting.channelId : "";
    }

    public String getEmail() {
        return (mMember != null && mMember.EMail != null) ? mMember.EMail : "";
    }

    public String getPhone() {
        return (mMember != null && mMember.Phone != null) ? mMember.Phone : "";
    }

    public String getArea() {
        return (mMember != null && mMember.Area != null) ? mMember.Area : "";
    }

    /**
     * Index of the selected child, or -1 when there is no member.
     */
    public int getKidIndex() {
        return (mMember == null) ? -1 : mMember.KidIndex;
    }

    public String getKidFace() {
        return (mMember != null && mMember.KidFace != null) ? mMember.KidFace : "";
    }

    /**
     * Returns the name only when KidIndex is a valid position in Children; for example KidIndex 2
     * with two children gives "".
     */
    public String getKidName() {
        if (mMember != null && mMember.Children != null
                && mMember.KidIndex >= 0 && mMember.KidIndex < mMember.Children.size()) {
            return mMember.Children.get(mMember.KidIndex).Name;
        }
        return "";
    }

    /**
     * Returns the member's own list, so changes through it change mMember; null when there is no
     * member or list.
     */
    public List<SGChild> getChildren() {
        return (mMember != null && mMember.Children != null) ? mMember.Children : null;
    }

    /**
     * The cookie saved from the /init reply; null only when mMember is null.
     */
    public String getCookie() {
        return (mMember != null) ? mSetting.cookie : null;
    }

    /**
     * Logged in means a non-empty OpenID. logout keeps only the Token, so isLogin turns false
     * while loginByToken can still use that token.
     */
    public boolean isLogin() {
        return mMember != null && mMember.OpenID != null && !"".equals(mMember.OpenID);
    }

    /**
     * An explicit setChinaVersion value wins. Otherwise every channel except the three listed
     * counts as China, including an empty channel or a getMetaData diagnostic text; for example
     * "googleplay" gives false and "abc" gives true.
     */
    public boolean isChinaVersion() {
        switch (mIsChinaVersion) {
            case 0:
                return false;
            case 1:
                return true;
        }

        String channel = getChannelID();
        return !channel.equals("googleplay") && !channel.equals("lemian") && !channel.equals("zhiguan");
    }

    /**
     * Call before init, because doLocalInit runs initURL, which reads this value once to choose
     * the hosts.
     */
    public void setChinaVersion(boolean flag) {
        mIsChinaVersion = flag ? 1 : 0;
    }

    /**
     * The China case keeps the field defaults; otherwise both base URLs switch to the global
     * hosts, and nothing here switches them back.
     */
    private void initURL() {
        if (!isChinaVersion()) {
            mHost = "https://api.game-global.example";
            AppWebSite = "https://app.game-global.example";
        }
    }

    /**
     * Gathers everything init needs on the device and returns null on success, or an error text. A
     * Context that is not an Activity fails the cast, and that is returned as text. The channel is
     * read before initURL because isChinaVersion depends on it. The Handler is bound to the
     * calling thread's looper and is later used by onDestroy and weChatLogin.
     */
    private String doLocalInit(Context ctx) {
        try {
            mCallerActivity = (Activity) ctx;
            mCallerRootView = mCallerActivity.getWindow().getDecorView().findViewById(android.R.id.content);

            mSetting.channelId = getMetaData("SDKChannel");

            initURL();

            PackageInfo packageInfo = mCallerActivity.getPackageManager().getPackageInfo(mCallerActivity.getPackageName(), 0);
            mSetting.versionName = packageInfo.versionName;
            mSetting.versionCode = packageInfo.versionCode;
            // The device's ANDROID_ID string, sent to /init as deviceid.
            mSetting.deviceId = Settings.Secure.getString(mCallerActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            mHandler = new Handler();
        } catch (Exception ex) {
            return "init error " + ex.getMessage();
        }

        return null;
    }

    /**
     * Sends the game key, app secret, channel, device and version data to /init. On SGSDK_INIT_OK
     * it saves the session cookie and marks the SDK initialized. In native mode it also picks a
     * language from the device country and tells the server about it. The listener always gets the
     * parsed /init code through resolveJSONCodeMsg.
     */
    private void doRemoteInit(String gameKey, String appSecret) {
        mGameKey = gameKey;
        webAPIGet(mHost + "/init?gamekey="+gameKey+"&appsecret="+appSecret
                +"&useweb="+mUseWebView
                +"&channel="+mSetting.channelId
                +"&deviceid="+mSetting.deviceId
                +"&version="+getVersion()
                +"&versionname="+mSetting.versionName
                +"&versioncode="+mSetting.versionCode,
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        resolveJSONCodeMsg(val, new resolveCodeMsgCallback() {
                            public void onResolveFinished(int code, JSONObject root) {
                                if (code == SGConst.SGSDK_INIT_OK) {
                                    // The cookie is read right after this reply, and every later
                                    // request and web page load carries it.
                                    mSetting.cookie = mWebApi.getHeaderField("Set-Cookie");
                                    mInitSDK = true;

                                    if (!mUseWebView) {
                                        // Country to language: CN, SG and MY give zh-cn, TW gives
                                        // zh-tw, HK and MO give zh-hk. Any other country keeps the
                                        // current value, "en" by default.
                                        String country = java.util.Locale.getDefault().getCountry();
                                        switch (country) {
                                            case "CN":
                                            case "SG":
                                            case "MY":
                                                mDefaultLanguage = "zh-cn";
                                                break;
                                            case "TW":
                                                mDefaultLanguage = "zh-tw";
                                                break;
                                            case "HK":
                                            case "MO":
                                                mDefaultLanguage = "zh-hk";
                                                break;
                                        }

                                        // Only a non-English choice is sent to the server as
                                        // clang; the reply is not passed to any callback.
                                        if (mDefaultLanguage.equals("en") == false) {
                                            webAPIGet(mHost + "/?clang=" + mDefaultLanguage, null);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Runs the local part, then the remote part; the init result arrives later through the
     * listener as the /init code. A local failure is reported at once as SGSDK_ERR_INIT, and no
     * request is sent.
     */
    public void init(Context ctx, String gameKey, String appSecret) {
        String err_msg = doLocalInit(ctx);
        if (err_msg == null)
            doRemoteInit(gameKey, appSecret);
        else
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_INIT, err_msg));
    }

    /**
     * Runs only the device part and reports SGSDK_INIT_OK or SGSDK_ERR_INIT right away; remoteInit
     * must follow before server calls work.
     */
    public void localInit(Context ctx) {
        String err_msg = doLocalInit(ctx);
        if (err_msg == null) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_INIT_OK, "local init OK"));
        }
        else
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_INIT, err_msg));
    }

    /**
     * Refused, with SGSDK_ERR_ANDROID_WEBAPI_CALL, when localInit has not set the caller activity,
     * when a member is logged in, or when the SDK is already initialized.
     */
    public void remoteInit(String gameKey, String appSecret) {
        if (mCallerActivity == null || isLogin() || mInitSDK) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_ANDROID_WEBAPI_CALL, "remote initialization failed", null, null));
            return;
        }

        doRemoteInit(gameKey, appSecret);
    }

    /**
     * In debug mode it writes the text to Logcat at error level and broadcasts it as a LOG2UI
     * intent with a "logs" extra. The broadcast needs mCallerActivity.
     */
    public void log2UI(final String info) {
        if (mDebugVersion) {
            Log.e(TAG, info);

            Intent intent = new Intent();
            intent.setAction("LOG2UI");

            Bundle bundle = new Bundle();
            bundle.putString("logs", info);
            intent.putExtras(bundle);

            mCallerActivity.sendBroadcast(intent);
        }
    }

    /**
     * Asks the server to check the session values given by the caller; the reply's Code and
     * Message reach the listener unchanged.
     */
    public void verifySession(String gameKey, String sessionID, String openID, String sign) {
        if (!checkInit())
            return;

        webAPIGet(mHost + "/verifysession?gamekey="+gameKey+"&sessionid="+sessionID+"&openid="+openID+"&sign="+sign,
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        resolveJSONCodeMsg(val);
                    }
                });
    }

    /**
     * Reports the end of a login or signup UI at most once per start: login and signUp clear the
     * flag, and only the first close after that sends SGSDK_LOGIN_SEQUENCE_ENDED.
     */
    private void endLoginSequence() {
        if (!mLoginSequenceEnded) {
            mLoginSequenceEnded = true;
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_LOGIN_SEQUENCE_ENDED, ""));
        }
    }
    /**
     * Reports the end of the login sequence, if one is open, then SGSDK_ERR_WEBPAGE_CLOSED.
     */
    public void onSDKUIClosed() {
        endLoginSequence();
        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_WEBPAGE_CLOSED, "UI closed", null, null));
    }

    /**
     * Logs in with the WeChat id and token; only spaces in the name are encoded as %20. On
     * LOGIN_OK or SIGNUP_OK it stores the member, closes any web page and shows the widget. On
     * failure it shows the server message. The listener gets the reply in both cases.
     */
    public void loginByWechat(final String openID, final String accessToken, final String name) {
        if (!checkInit())
            return;

        webAPIGet(mHost + "/loginbywechat?openid="+openID+"&access_token="+accessToken+"&name="+name.replace(" ", "%20"),
                new webAPICallBack() {
                    public void onCallBack(String val) {
                        try {
                            SGMember member = new Gson().fromJson(val, SGMember.class);
                            if (member.Code == SGConst.SGSDK_LOGIN_OK || member.Code == SGConst.SGSDK_SIGNUP_OK) {
                                mMember = member;

                                closeWebView();

                                if (mAutoShowWidget) {
                                    showWidget(mWidgetLocation);
                                    updateWidgetIcon();
                                }
                                if (ActivityLogin != null) {
                                    ActivityLogin.finish();
                                    // In native mode a member with no children is sent straight to
                                    // MyKid to add one; this runs only when the login screen was
                                    // open.
                                    if ((mMember.Children == null || mMember.Children.size() == 0) && !mUseWebView)
                                        myKid();
                                }
                            }
                            else {
                                showHint(mCallerActivity, member.Message);
                            }

                            mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                        } catch (Exception ex) {
                            returnResponseError("loginByWechat", val, ex);
                        }
                    }
                });
    }

    /**
     * Resumes a member from a stored token; only SGSDK_LOGINTOKEN_OK replaces mMember.
     * SGSDK_LOGIN_SEQUENCE_ENDED is sent after every reply, including a parse failure, and
     * mLoginSequenceEnded is not changed.
     */
    public void loginByToken(String token) {
        if (!checkInit())
            return;

        webAPIGet(mHost + "/loginbytoken?token=" + token,
                new webAPICallBack() {
                    public void onCallBack(String val) {
                        try {
                            SGMember member = new Gson().fromJson(val, SGMember.class);
                            if (member.Code == SGConst.SGSDK_LOGINTOKEN_OK) {
                                mMember = member;

                                if (mAutoShowWidget) {
                                    showWidget(mWidgetLocation);
                                    updateWidgetIcon();
                                }
                            }
                            mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                        } catch (Exception ex) {
                            returnResponseError("loginByToken", val, ex);
                        }

                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_LOGIN_SEQUENCE_ENDED, ""));
                    }
                });
    }

    /**
     * Reads the OpenID field of the reply and passes it as the result data with the code shown. A
     * reply without that key ends in returnResponseError.
     */
    public void openId() {
        if (!checkInit() || !checkLogin())
            return;

        webAPIGet(mHost + "/openid",
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        try {
                            JSONObject root = new JSONObject(val);
                            String openid = root.getString("OpenID");
                            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_LOGIN_OPENID_BAD, "Check data for openId value.", openid, val));
                        } catch (JSONException ex) {
                            returnResponseError("openId", val, ex);
                        }
                    }
                });
    }

    /**
     * Whatever the reply says, local state is reset once it arrives. The member becomes blank
     * except for Token, the widget goes back to the default image and is hidden, and the account
     * and kid screens close.
     */
    public void logout() {
        if (!checkInit() || !checkLogin())
            return;

        webAPIGet(mHost + "/logout",
                new webAPICallBack() {
                    public void onCallBack(String val) {
                        String token = mMember.Token;
                        mMember = null;
                        mMember = new SGMember();
                        mMember.Token = token;

                        resolveJSONCodeMsg(val);

                        if (mWidget != null) {
                            mWidget.setImageResource(R.drawable.kid0);
                        }
                        hideWidget();

                        if (ActivityMyAccount != null)
                            ActivityMyAccount.finish();
                        if (ActivityMyKid != null)
                            ActivityMyKid.finish();
                    }
                });
    }

    /**
     * Reports the start of play to the server; the reply's Code and Message go to the listener.
     */
    public void gameStart() {
        if (!checkInit() || !checkLogin())
            return;

        webAPIGet(mHost + "/gamestart",
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        resolveJSONCodeMsg(val);
                    }
                });
    }

    /**
     * Reports the end of play; same reply handling as gameStart.
     */
    public void gameStop() {
        if (!checkInit() || !checkLogin())
            return;

        webAPIGet(mHost + "/gamestop",
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        resolveJSONCodeMsg(val);
                    }
                });
    }

    /**
     * Posts the screen name. The reply is parsed as SGMember only to get Code and Message for the
     * listener.
     */
    public void logScreen(String uiName) {
        if (!checkInit() || !checkLogin())
            return;

        // put throws only for a null key or a non-finite number, and neither happens here, so the
        // empty catch never runs.
        JSONObject json = new JSONObject();
        try {
            json.put("ScreenName", uiName);
        } catch (JSONException e1) {}

        webAPIPost(mHost + "/log-screen", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                } catch (Exception ex) {
                    returnResponseError("logScreen", val, ex);
                }
            }
        });
    }

    /**
     * Posts one analytics event built from the five arguments; the reply is handled as in
     * logScreen.
     */
    public void logEvent(int uiID, String category, String action, String label, int value) {
        if (!checkInit() || !checkLogin())
            return;

        JSONObject json = new JSONObject();
        try {
            json.put("EventID", uiID);
            json.put("Category", category);
            json.put("Action", action);
            json.put("Label", label);
            json.put("Value", value);
        } catch (JSONException e1) {}

        webAPIPost(mHost + "/log-event", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                } catch (Exception ex) {
                    returnResponseError("logEvent", val, ex);
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread and waits for it, with no listener, dialog or task.
     * It returns the reply's Code, or -1 for a null reply, non-JSON text, a missing Code or any
     * exception.
     */
    private int webAPIGetRaw(String url) {
        try {
            String rsp = mWebApiRaw.GET(url, mSetting.cookie);
            if (rsp == null)
                return -1;

            JSONObject root = new JSONObject(rsp);
            return root.getInt("Code");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * True only for SGSDK_GAMESTART_OK. The call does not check init or login, and -1 from a
     * failed request also gives false.
     */
    public boolean gameStartRaw() {
        int code = webAPIGetRaw(mHost + "/gamestart");
        if (code == SGConst.SGSDK_GAMESTART_OK)
            return true;
        return false;
    }

    /**
     * True only for SGSDK_GAMESTOP_OK; otherwise the same as gameStartRaw.
     */
    public boolean gameStopRaw() {
        int code = webAPIGetRaw(mHost + "/gamestop");
        if (code == SGConst.SGSDK_GAMESTOP_OK)
            return true;
        return false;
    }

    /**
     * Passes only the server path as "url". SGWebActivity hands it to openWebView, and
     * launchWebView adds mHost and the cookie.
     */
    private void startWebActivity(String url) {
        if (!checkInit() || mCallerActivity == null)
            return;

        try {
            Intent intent = new Intent(mCallerActivity, SGWebActivity.class);
            intent.putExtra("url", url);
            mCallerActivity.startActivity(intent);
        } catch (Exception ex) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_WEBACTIVITY_START, "startWebActivity error " + ex.getMessage()));
        }
    }

    /**
     * Opens the login UI once. Native mode skips the call while a login screen or loading dialog
     * exists. The dialog stays up until stopLoading, openWebView or the next request's reply
     * clears it. Both modes clear mLoginSequenceEnded so that closing reports the end.
     */
    public void login() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView) {
            mLoginSequenceEnded = false;
            startWebActivity("/login");
        }
        else if (ActivityLogin == null && uiLoading == null) {
            mLoginSequenceEnded = false;
            uiLoading = ProgressDialog.show(mCallerActivity, "", "Loading", false);
            mCallerActivity.startActivity(new Intent(mCallerActivity, LoginActivity.class));
        }
    }

    /**
     * Opens the login manager screen once; it does not mark a login sequence as open.
     */
    public void openLogin() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (ActivityLoginMgr == null) {
            mCallerActivity.startActivity(new Intent(mCallerActivity, LoginMgrActivity.class));
        }
    }

    /**
     * Runs no init check of its own. In web mode startWebActivity still requires init; the native
     * path only needs mCallerActivity.
     */
    public void signUp() {
        if (mUseWebView) {
            mLoginSequenceEnded = false;
            startWebActivity("/signup");
        }
        else if (ActivityCreate == null) {
            mLoginSequenceEnded = false;
            mCallerActivity.startActivity(new Intent(mCallerActivity, CreateActivity.class));
        }
    }

    /**
     * Opens the forgot-password page or screen; it does not require a logged-in member.
     */
    public void forgetPassword() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView) {
            startWebActivity("/forgot-password");
        }
        else if (ActivityForgotPassword == null) {
            mCallerActivity.startActivity(new Intent(mCallerActivity, FindPassActivity.class));
        }
    }

    /**
     * Needs a logged-in member in native mode; a logged-out caller is sent to login instead.
     */
    public void changePassword() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView) {
            startWebActivity("/change-password");
        }
        else if (isLogin()) {
            if (ActivityChangePassword == null)
                mCallerActivity.startActivity(new Intent(mCallerActivity, ChangePasswordActivity.class));
        }
        else {
            login();
        }

    }

    /**
     * Target of a tap on the widget; it opens the parental lock page or screen, once in native
     * mode.
     */
    public void parentalLock() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView)
            startWebActivity("/parental-lock");
        else if (ActivityParentalLock == null)
            mCallerActivity.startActivity(new Intent(mCallerActivity, ParentalLockActivity.class));
    }

    /**
     * Native mode needs a logged-in member and falls back to login otherwise; successful logins
     * also call this for members with no children.
     */
    public void myKid() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView) {
            startWebActivity("/my-kid");
        }
        else if (isLogin()) {
            if (ActivityMyKid == null)
                mCallerActivity.startActivity(new Intent(mCallerActivity, MyKidActivity.class));
        }
        else {
            login();
        }

    }

    /**
     * Only web mode has a kid selector. Native mode reports SGSDK_SELKID_INDEX_BAD with "not
     * implemented".
     */
    public void selectKid() {
        if (mUseWebView)
            startWebActivity("/select-kid");
        else
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_SELKID_INDEX_BAD, "not implemented"));
    }

    /**
     * Same rules as myKid, for the account screen.
     */
    public void myAccount() {
        if (!checkInit() || mCallerActivity == null)
            return;

        if (mUseWebView) {
            startWebActivity("/my-account");
        }
        else if (isLogin()) {
            if (ActivityMyAccount == null)
                mCallerActivity.startActivity(new Intent(mCallerActivity, MyAccountActivity.class));
        }
        else {
            login();
        }

    }

    /**
     * Runs no init check and needs mCallerActivity; it opens the Facebook link screen only if none
     * is open.
     */
    public void linkFB() {
        if (ActivityLinkFB == null)
            mCallerActivity.startActivity(new Intent(mCallerActivity, LinkFBActivity.class));
    }

    /**
     * Same as weChatLogin; whether the reply logs in or links the account depends on the state
     * when the WeChat profile arrives.
     */
    public void linkWeChat() {
        SGSDK.getInstance().weChatLogin();
    }

    /**
     * Opens the news page as an outside page, so SGWebActivity loads this full URL as given, with
     * no session cookie and no GetResult handling.
     */
    public void news() {
        startOutsideWeb(mCallerActivity, getInstance().AppWebSite + "/news?gamekey="+mGameKey
                + "&channel=" + mSetting.channelId
                + "&version=" + getVersion()
                + "&versionname=" + mSetting.versionName
                + "&language=" + mDefaultLanguage);
    }

    /**
     * Dismisses the loading dialog. Clearing the reference matters, because login() will not start
     * while uiLoading is set.
     */
    public void stopLoading() {
        if (uiLoading != null) {
            uiLoading.dismiss();
            uiLoading = null;
        }
    }

    /**
     * Shows a loading dialog, which openWebView later dismisses, and marks the intent with
     * outside=1 so openWebView loads the URL as given. A failure to start is reported as
     * SGSDK_ERR_OUTSIDEWEB_START.
     */
    public void startOutsideWeb(Activity activity, String url) {
        if (mCallerActivity != null) {
            try {
                uiLoading = ProgressDialog.show(mCallerActivity, "", "Loading", false);

                Intent intent = new Intent(mCallerActivity, SGWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("outside", 1);
                mCallerActivity.startActivity(intent);
            } catch (Exception ex) {
                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_OUTSIDEWEB_START, "startOutsideWeb error " + ex.getMessage()));
            }
        }
    }

    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }

    /**
     * Web mode leaves the locale alone. Otherwise the code maps to a Locale, and any other code,
     * "en" included, gives Locale.US. It then updates the context's resource configuration in
     * place, which affects only resources read afterwards.
     */
    public void applyContextLanguage(Context context, String lang) {
        if (!mUseWebView) {
            Locale locale;
            if (lang.equals("zh-cn"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else if (lang.equals("zh-tw"))
                locale = Locale.TRADITIONAL_CHINESE;
            else if (lang.equals("zh-hk"))
                locale = new Locale("zh", "HK");
            else
                locale = Locale.US;

            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            config.locale = locale;
            resources.updateConfiguration(config, dm);
        }
    }

    /**
     * Web mode tells the server through clang and reports OK once a reply arrives. Native mode
     * switches the caller activity's resources at once and reports OK right away.
     */
    public void changeLanguage(String lang) {
        mDefaultLanguage = lang;

        if (mUseWebView) {
            webAPIGet(mHost + "/?clang=" + mDefaultLanguage,
                    new webAPICallBack() {
                        @Override
                        public void onCallBack(String val) {
                            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_CHANGE_LANGUAGE_OK, "ok"));
                        }
                    });
        }
        else {
            applyContextLanguage(mCallerActivity, mDefaultLanguage);
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_CHANGE_LANGUAGE_OK, "ok"));
        }
    }

    /**
     * Country of the device's default locale, for example "TW"; it can be empty.
     */
    public String countryCode() {
        return java.util.Locale.getDefault().getCountry();
    }

    /**
     * Sets a square size: dp is converted to pixels and replaces any earlier layout params. For
     * example, 50 dp at density 2.0 gives 100 by 100 px.
     */
    public void setViewSizeDP(Context ctx, View view, int dp) {
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(getDPActualVal(ctx, dp), getDPActualVal(ctx, dp));
        view.setLayoutParams(params);
    }

    public void setDefaultWidgetLocation(EWidgetLocation loc) {
        mWidgetLocation = loc;
    }

    /**
     * String form of showWidget: unknown names fall back to Left. The name goes through the
     * widgetLocation field, which the posted runnable reads when it runs, so a second call before
     * then changes where both runnables place the widget.
     */
    public void showWidgetLocation(String pos) {
        if (!checkInit())
            return;

        initWidget();
        if (mWidget != null) {
            widgetLocation = pos;
            mWidget.post(new Runnable() {
                @Override
                public void run() {
                    EWidgetLocation loc = EWidgetLocation.Left;
                    switch (widgetLocation) {
                        case "Bottom":
                            loc = EWidgetLocation.Bottom;
                            break;
                        case "Top":
                            loc = EWidgetLocation.Top;
                            break;
                        case "Left":
                            loc = EWidgetLocation.Left;
                            break;
                        case "Right":
                            loc = EWidgetLocation.Right;
                            break;
                        case "TopLeft":
                            loc = EWidgetLocation.TopLeft;
                            break;
                        case "TopRight":
                            loc = EWidgetLocation.TopRight;
                            break;
                        case "BottomLeft":
                            loc = EWidgetLocation.BottomLeft;
                            break;
                        case "BottomRight":
                            loc = EWidgetLocation.BottomRight;
                            break;
                    }

                    mWidget.setVisibility(View.VISIBLE);
                    moveWidget(loc, mInstance.getFitBoundary(mInstance.mWidget), false);

                    // Restarts the five-second countdown after which the widget slides half off
                    // screen.
                    widgetTimer.start();
                }
            });
        }
    }

    public void useWebView(boolean flag) {
        mUseWebView = flag;
    }

    public void autoShowWidget(boolean flag) {
        mAutoShowWidget = flag;
    }

    /**
     * Stores the new face on the current member and downloads its image; it assumes mMember is
     * set.
     */
    public void updateWidget(String face) {
        mMember.KidFace = face;
        updateWidgetIcon();
    }

    /**
     * Stores the flag that isOpenMyKidAfterUnlock returns.
     */
    public void openMyKidAfterUnlock(boolean flag) {
        mOpenMyKidAfterUnlock = flag;
    }

    public boolean isOpenMyKidAfterUnlock() {
        return mOpenMyKidAfterUnlock;
    }

    /**
     * Relays a successful parental-lock check to the listener as SGSDK_Parental_Lock_OK.
     */
    public void sendParentalLockOK() {
        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_Parental_Lock_OK, "ok"));
    }

    /**
     * Makes the widget visible at once and places it after layout. The countdown starts right
     * away, so the widget slides half off screen five seconds later unless it is touched.
     */
    public void showWidget(final EWidgetLocation loc) {
        if (!checkInit())
            return;

        initWidget();
        if (mWidget != null) {
            mWidget.setVisibility(View.VISIBLE);
            // Posted so it runs after the widget's first layout, when its size is known.
            mWidget.post(new Runnable() {
                @Override
                public void run() {
                    moveWidget(loc, getFitBoundary(mWidget), false);
                }
            });

            widgetTimer.start();
        }
    }

    public void hideWidget() {
        if (mWidget != null) {
            // Posted to the widget's queue, so it runs after any pending showWidget or
            // showWidgetLocation runnable and the widget stays hidden.
            mWidget.post(new Runnable() {
                @Override
                public void run() {
                    mWidget.setVisibility(View.INVISIBLE);
                    widgetTimer.cancel();
                }
            });
        }
    }

    /**
     * Reflects the visibility right now; hideWidget takes effect only when its posted runnable
     * runs, so this can still be true just after it is called.
     */
    public boolean isWidgetVisible() {
        return mWidget != null && mWidget.getVisibility() == View.VISIBLE;
    }

    /**
     * Consumes every owned in-app product, skipping subscriptions, and reports
     * SGSDK_PAY_GOOGLE_RESTORE_OK with the SKU for each consume that succeeds. With two in-app
     * purchases and one subscription, restoreCount ends at 2 and two consumes start. A failed
     * init, inventory query or consume sends no result from this callback.
     */
    public void consumePurchasedItems() {
        if (!checkInit() || !checkLogin())
            return;

        initIAP(new InitIAPCallback() {
            @Override
            public void onInitFinished(boolean isSuccess, String msg) {
                if (isSuccess) {
                    mPurchaseUtil.getInventory(new PurchaseUtility.GetInventoryCallback() {
                        @Override
                        public void onGetInventoryFinished(boolean isSuccess, String msg, IabResult result, Inventory inventory) {
                            if (isSuccess) {
                                List<Purchase> purchases = inventory.getAllPurchases();
                                if (purchases.size() == 0) {
                                    mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_RESTORE_NOTHING, "Google IAP: nothing to restore."));
                                }
                                else {
                                    int restoreCount = 0;
                                    for (final Purchase purchase: purchases) {
                                        if (purchase.getItemType().equals("inapp")) {
                                            restoreCount++;
                                            mPurchaseUtil.consume(purchase, new PurchaseUtility.ConsumeCallback() {
                                                @Override
                                                public void onConsumeFinished(boolean isSuccess, String msg, IabResult result, Purchase info) {
                                                    if (isSuccess) {
                                                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_RESTORE_OK, "Google IAP: purchase restored: " + purchase.getSku()));
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // A list that holds only subscriptions is reported the same
                                    // way as an empty one.
                                    if (restoreCount == 0) {
                                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_RESTORE_NOTHING, "Google IAP: nothing to restore."));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Order id of the last WeChat payment; weChatPay posts it to /wechat-clientdone, and each new
     * WeChat pay call replaces it.
     */
    String orderID = "";

    /**
     * One Toast is reused, so a new hint replaces the text of the current one instead of queuing
     * behind it.
     */
    private Toast mToast;
    private boolean mShowHint = true;
    public void setShowHint(boolean flag){
        mShowHint = flag;
    }
    /**
     * Skips empty text and does nothing while hints are disabled. The Toast is built with the
     * first context given, and later calls reuse it whatever context they pass.
     */
    public void showHint(Context con, String str){
        if (!str.equals("") && mShowHint) {
            if(mToast == null){
                mToast = Toast.makeText(con, str, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
            }else{
                mToast.setText(str);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    }

    /**
     * Posts the account and password; area must not be null, and "" leaves it out. LOGIN_OK stores
     * the member, shows the widget, closes the login screens and opens MyKid for a member without
     * children. SGSDK_RSTPASSWD_OPEN opens the reset-password screen. Other codes show the server
     * message.
     */
    public void sendLogin(Activity activity, String account, String password, String area) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("account", account);
            json.put("password", password);
            if (!area.equals("")) {
                json.put("area", area);
            }
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/login", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_LOGIN_OK) {
                        mMember = member;

                        if (mAutoShowWidget) {
                            showWidget(mWidgetLocation);
                            updateWidgetIcon();
                        }

                        if (ActivityLoginMgr != null)
                            ActivityLoginMgr.finish();
                        if (ActivityLogin != null)
                            ActivityLogin.finish();

                        // A new member with no children is sent to MyKid to add one.
                        if (mMember.Children == null || mMember.Children.size() == 0) {
                            myKid();
                        }
                    }
                    else if (member.Code == SGConst.SGSDK_RSTPASSWD_OPEN) {
                        mCallerActivity.startActivity(new Intent(mCallerActivity, ResetPasswordActivity.class));
                    }
                    else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendLogin", val, ex);
                }
            }
        });
    }

    /**
     * Posts the Facebook id, token and name. LOGIN_OK or SIGNUP_OK stores the member, shows the
     * widget, closes the login screen and opens MyKid when there are no children. Other codes show
     * the server message.
     */
    public void loginByFB(Activity activity, String openID, String accessToken, String name) {
        if (!checkInit())
            return;

        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("openid", openID);
            json.put("access_token", accessToken);
            json.put("name", name);
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/loginbyfb", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_LOGIN_OK || member.Code == SGConst.SGSDK_SIGNUP_OK) {
                        mMember = member;

                        if (mAutoShowWidget) {
                            showWidget(mWidgetLocation);
                            updateWidgetIcon();
                        }

                        if (ActivityLogin != null)
                            ActivityLogin.finish();
                        if (mMember.Children == null || mMember.Children.size() == 0)
                            myKid();
                    }
                    else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("loginByFB", val, ex);
                }
            }
        });
    }

    /**
     * Logs in without credentials; the reply is handled as in loginByFB.
     */
    public void loginByGuest(Activity activity) {
        if (!checkInit())
            return;

        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        webAPIGet(mHost + "/loginbyguest",
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        try {
                            SGMember member = new Gson().fromJson(val, SGMember.class);
                            if (member.Code == SGConst.SGSDK_LOGIN_OK || member.Code == SGConst.SGSDK_SIGNUP_OK) {
                                mMember = member;

                                if (mAutoShowWidget) {
                                    showWidget(mWidgetLocation);
                                    updateWidgetIcon();
                                }

                                if (ActivityLogin != null)
                                    ActivityLogin.finish();
                                if (mMember.Children == null || mMember.Children.size() == 0)
                                    myKid();
                            }
                            else {
                                showHint(mCallerActivity, member.Message);
                            }

                            mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                        }
                        catch (Exception ex) {
                            returnResponseError("loginByGuest", val, ex);
                        }
                    }
                });
    }

    /**
     * A non-empty area makes the account a phone number, sent with the area; otherwise it is sent
     * as email. The password fills both pw and verifypw. On SIGNUP_OK the member is stored, the
     * login screens close, and MyKid always opens.
     */
    public void sendSignup(Activity activity, String account, String password, String code, String area) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("pw", password);
            json.put("verifypw", password);
            if (!area.equals("")) {
                json.put("phone", account);
                json.put("area", area);
            }
            else {
                json.put("email", account);
            }
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/signup", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_SIGNUP_OK) {
                        mMember = member;

                        if (mAutoShowWidget) {
                            showWidget(mWidgetLocation);
                            updateWidgetIcon();
                        }

                        if (ActivityCreate != null)
                            ActivityCreate.finish();
                        if (ActivityLogin != null)
                            ActivityLogin.finish();
                        if (ActivityLoginMgr != null)
                            ActivityLoginMgr.finish();
                        myKid();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendSignup", val, ex);
                }
            }
        });
    }

    public void sendConfirmCode(Activity activity, String account, String area) {
        if (!account.equals("")) {
            if (activity != null)
                uiLoading = ProgressDialog.show(activity, "", "Loading", false);

            JSONObject json = new JSONObject();
            try {
                if (account.contains("@") && account.contains(".")) {
                    json.put("email", account);
                } else {
                    json.put("phone", account);
                    json.put("area", area);
                }
            } catch (JSONException e1) {
            }
            webAPIPost(mHost + "/confirm-code", json.toString(), new webAPICallBack() {
                @Override
                public void onCallBack(String val) {
                    try {
                        SGMember member = new Gson().fromJson(val, SGMember.class);
                        showHint(mCallerActivity, member.Message);
                        mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                    } catch (Exception ex) {
                        returnResponseError("sendConfirmCode", val, ex);
                    }
                }
            });
        }
    }

    /**
     * LOGIN_RESET_PASSWD means the request was accepted: a fixed string resource is shown and the
     * forgot-password screen closes. Other codes show the server message.
     */
    public void sendForgotPassword(Activity activity, String account, String area) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("Account", account);
            if (!area.equals("")) {
                json.put("Area", area);
            }
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/forgot-password", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_LOGIN_RESET_PASSWD) {
                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_096));

                        if (ActivityForgotPassword != null)
                            ActivityForgotPassword.finish();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendForgotPassword", val, ex);
                }
            }
        });
    }

    /**
     * Sends the new password twice, as pw and verifypw. RSTPASSWD_OK replaces the member, so the
     * user is logged in, shows the widget and closes the reset and login screens.
     */
    public void sendResetPassword(Activity activity, String newPassword) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("pw", newPassword);
            json.put("verifypw", newPassword);
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/reset-password", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_RSTPASSWD_OK) {
                        mMember = member;

                        if (mAutoShowWidget) {
                            showWidget(mWidgetLocation);
                            updateWidgetIcon();
                        }

                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_122));

                        if (ActivityResetPassword != null)
                            ActivityResetPassword.finish();
                        if (ActivityLoginMgr != null)
                            ActivityLoginMgr.finish();
                        if (ActivityLogin != null)
                            ActivityLogin.finish();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendChangePassword", val, ex);
                }
            }
        });
    }

    /**
     * Sends the current and new password; CHGPASSWD_OK only shows a string and closes the screen,
     * and mMember is not replaced.
     */
    public void sendChangePassword(Activity activity, String password, String newPassword) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("currentpw", password);
            json.put("newpw", newPassword);
            json.put("verifypw", newPassword);
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/change-password", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_CHGPASSWD_OK) {


                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_122));

                        if (ActivityChangePassword != null)
                            ActivityChangePassword.finish();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendChangePassword", val, ex);
                }
            }
        });
    }

    /**
     * A negative index leaves the index field out. On MYKID_OK the member and widget icon are
     * refreshed. With more than one child the screen stays open and its list is refreshed;
     * otherwise it closes.
     */
    public void sendMyKid(Activity activity, String name, String sex, String birthday, String face, int index) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("sex", sex);
            json.put("birthday", birthday);
            json.put("face", face);
            if (index >= 0) {
                json.put("index", index);
            }
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/my-kid", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_MYKID_OK) {
                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_088));

                        mMember = member;

                        updateWidgetIcon();

                        if (ActivityMyKid != null) {
                            if (mMember.Children != null && mMember.Children.size() > 1)
                                ActivityMyKid.setChildren(getChildren(), getKidIndex());
                            else
                                ActivityMyKid.finish();
                        }
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendMyKid", val, ex);
                }
            }
        });
    }

    /**
     * Email and its code are sent only for a non-empty email; phone, its code and area only when
     * both phone and area are non-empty. The password is always sent. MY_Account_OK replaces the
     * member and refreshes the account screen.
     */
    public void sendMyAccount(Activity activity, String email, String emailCode,
                              String phone, String phoneCode, String area,
                              String password) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        JSONObject json = new JSONObject();
        try {
            if (!email.equals("")) {
                json.put("email", email);
                json.put("emailcode", emailCode);
            }

            if (!phone.equals("") && !area.equals("")) {
                json.put("phone", phone);
                json.put("phonecode", phoneCode);
                json.put("area", area);
            }

            json.put("password", password);
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + "/my-account", json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_MY_Account_OK) {
                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_040));

                        mMember = member;
                        if (ActivityMyAccount != null)
                            ActivityMyAccount.updateUI();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendMyAccount", val, ex);
                }
            }
        });
    }

    /**
     * Kind "FBID" posts to /link-fb and "WeChatID" to /link-wechat; any other kind posts only the
     * name to /link-fb. Success is SGSDK_MY_Account_OK. The Facebook link screen closes and its
     * reference is cleared on every reply that parses.
     */
    public void sendLinkSocial(Activity activity, String kind, String id, String name) {
        if (activity != null)
            uiLoading = ProgressDialog.show(activity, "", "Loading", false);

        String url = "/link-fb";
        JSONObject json = new JSONObject();
        try {
            json.put("Name", name);
            if (kind.equals("FBID"))
                json.put("FBID", id);
            else if (kind.equals("WeChatID")) {
                json.put("WeChatID", id);
                url = "/link-wechat";
            }
        } catch (JSONException e1) {
        }
        webAPIPost(mHost + url, json.toString(), new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGMember member = new Gson().fromJson(val, SGMember.class);
                    if (member.Code == SGConst.SGSDK_MY_Account_OK) {
                        showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_040));

                        mMember = member;
                        if (ActivityMyAccount != null)
                            ActivityMyAccount.updateUI();
                    } else {
                        showHint(mCallerActivity, member.Message);
                    }

                    if (ActivityLinkFB != null) {
                        ActivityLinkFB.finish();
                        ActivityLinkFB = null;
                    }

                    mListener.onCallBack(new SGListenerResult(member.Code, member.Message, member, val));
                }
                catch (Exception ex) {
                    returnResponseError("sendMyAccount", val, ex);
                }
            }
        });
    }

    /**
     * Eight anchor points; moveView turns each into a position from a Bound.
     */
    public enum EWidgetLocation {
        Top, Bottom, Left, Right, TopLeft, TopRight, BottomLeft, BottomRight
    }

    /**
     * No work is done on pause.
     */
    public void onPause() {
    }

    /**
     * No work is done on resume.
     */
    public void onResume() {
    }

    /**
     * Returns true when the SDK handled Back, false when no web view exists. The web view first
     * goes back through its history; on its first page it reports the end of the login sequence
     * and SGSDK_ERR_WEBPAGE_CLOSED with the page URL, then closes.
     */
    public boolean onBackPressed() {
        if (mWebview != null) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            } else {
                endLoginSequence();
                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_WEBPAGE_CLOSED, mWebview.getUrl()));
                closeWebView();
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the web view, close button and activity references. If launchWebView stored a WeChat
     * login job, it runs through mHandler after the web page is gone; that needs mHandler from
     * doLocalInit.
     */
    public void onDestroy() {
        destroyWebView();

        mWebActivity = null;
        mRootView = null;

        if (mCloseJob != null) {
            if (mCloseJob.equals("WeChatLogin")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        weChatLogin();
                    }
                });
            }
            mCloseJob = null;
        }
    }

    /**
     * Forwards billing activity results; returns false when billing was never set up.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        if(mPurchaseUtil!= null){
            return mPurchaseUtil.handleActivityResult(requestCode,resultCode,data);
        }
        return false;
    }

    /**
     * True while an SGWebActivity is registered through openWebView.
     */
    public boolean webViewAlife() {
        return mWebActivity != null;
    }

    /**
     * Asks the web activity to close and forgets it; the views are removed later in onDestroy.
     */
    public void closeWebView() {
        if (mWebActivity != null) {
            mWebActivity.close();
            mWebActivity = null;
        }
    }

    /**
     * Disposes the billing helper and frees the WeChat helper; a later WeChat call creates a new
     * WXPayment.
     */
    public void cleanUp() {
        if (mPurchaseUtil != null)
            mPurchaseUtil.dispose();
        if (mWXPay != null)
            mWXPay.cleanUp();
        mWXPay = null;
    }

    /**
     * Reports an unreadable reply as SGSDK_ERR_ANDROID_WEBAPI_RSP, with the caller's label, the
     * raw reply and the exception message.
     */
    private void returnResponseError(String path, String val, Exception e) {
        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_ANDROID_WEBAPI_RSP, path + " WebAPI Response Data: "+val+" , Error: " + e.getMessage()));
    }

    /**
     * Returns the named manifest meta-data value, or null when the key is absent. Before init, or
     * when there is no info or no bundle, it returns a diagnostic text instead. A thrown exception
     * is logged, reported as SGSDK_ERR_ANDROID_METADATA, and gives "".
     */
    private String getMetaData(String name) {
        String val = "";
        try {
            if (mCallerActivity == null) {
                val = "mActivity is null.";
                return val;
            }

            ApplicationInfo ai = mCallerActivity.getPackageManager()
                    .getApplicationInfo(mCallerActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null) {
                val = "ai is null.";
                return val;
            }

            Bundle bundle = ai.metaData;
            if (bundle == null) {
                val = "bundle is null.";
                return val;
            }

            val = bundle.getString(name);
            Log.i(TAG, "MetaData [" + name + "]: " + val);
        } catch (Exception e) {
            Log.i(TAG, "getMetaData ["+name+"] Error: " + e.getMessage());
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_ANDROID_METADATA, "GetMetaData Error: " + e.getMessage()));
        }
        return val;
    }

    private interface webAPICallBack {
        void onCallBack(String val);
    }

    /**
     * GET sends an empty body through the same path as POST.
     */
    private void webAPIGet(String url, webAPICallBack callBack) {
        webAPICall("GET", url, "", callBack);
    }

    private void webAPIPost(String url, String json, webAPICallBack callBack) {
        webAPICall("POST", url, json, callBack);
    }

    /**
     * Shared path for every asynchronous request. The network call runs in doInBackground and the
     * reply is handled on the UI thread in onPostExecute. Starting a new request cancels any
     * unfinished one, which then gets onCancelled and never reaches its own callback. So two calls
     * in a row leave only the second one's result.
     */
    private void webAPICall(final String method, final String url, final String json, final webAPICallBack callBack) {
        // Cancelling the previous task here is what keeps a single request in flight.
        if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(true);
        }

        mAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // the query string may carry secrets and tokens, so only the path is logged
                int queryStart = url.indexOf('?');
                log2UI(method + " " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if ("POST".equals(method))
                        return mWebApi.POST(url, json, mSetting.cookie);
                    else
                        return mWebApi.GET(url, mSetting.cookie);
                }
                catch (Exception e) {
                    // Transport failures come back as text with this prefix, which onPostExecute
                    // treats as an error.
                    return "[webAPI Call Error] " + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String val) {
                // Every reply dismisses the shared loading dialog, so the methods that show one do
                // not dismiss it themselves.
                if (uiLoading != null)
                    uiLoading.dismiss();
                uiLoading = null;

                if (val.contains("[webAPI Call Error] ")) {
                    if (mListener != null)
                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_ANDROID_WEBAPI_CALL, val));
                }
                else {
                    // An empty or non-JSON reply has no member; it goes to the request's own
                    // callback, which reports it.
                    SGMember member = null;
                    try {
                        member = new Gson().fromJson(val, SGMember.class);
                    } catch (Exception e) {
                    }
                    // A reply of SGSDK_ERR_UNINITIALIZED marks the SDK uninitialized and shows the
                    // server message. The request's callback is skipped, and nothing goes to the
                    // listener.
                    if (member != null && member.Code == SGConst.SGSDK_ERR_UNINITIALIZED) {
                        mInitSDK = false;
                        showHint(mCallerActivity, member.Message);
                    } else {
                        if (callBack != null)
                            callBack.onCallBack(val);
                    }
                }
            }

            // A cancelled request dismisses the dialog and reports
            // SGSDK_ERR_ANDROID_WEBAPI_CANCELLED.
            protected void onCancelled() {
                if (uiLoading != null)
                    uiLoading.dismiss();
                uiLoading = null;

                if (mListener != null)
                    mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_ANDROID_WEBAPI_CANCELLED, "WebAPI Call Cancelled."));
            }
        };
        mAsyncTask.execute();
    }

    public boolean isInit() {
        return mInitSDK;
    }

    /**
     * Reports SGSDK_ERR_UNINITIALIZED and returns false before a successful /init.
     */
    private boolean checkInit() {
        if (!mInitSDK) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_UNINITIALIZED, "Not init yet."));
            return false;
        }
        return true;
    }

    private boolean checkLogin() {
        if (!isLogin()) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_NOT_LOGINED, "Not login yet."));
            return false;
        }
        return true;
    }

    private void resolveJSONCodeMsg(String val) {
        resolveJSONCodeMsg(val,null);
    }
    /**
     * The callback runs before the listener hears the result. If Message is missing, for example
     * {"Code":5}, the callback has already acted when getString throws, and the listener gets
     * SGSDK_ERR_ANDROID_WEBAPI_RSP instead of the code.
     */
    private void resolveJSONCodeMsg(String val, resolveCodeMsgCallback callback) {
        try {
            JSONObject root = new JSONObject(val);
            int code = root.getInt("Code");

            if (callback != null)
                callback.onResolveFinished(code, root);

            // The raw reply is passed both as the data and as the raw text.
            mListener.onCallBack(
                    new SGListenerResult(code, root.getString("Message"), val, val));
        } catch (JSONException e1) {
            returnResponseError("resolveJSONCodeMsg", val, e1);
        }
    }

    /**
     * Needs mRootView from openWebView. openWebView clears mWebview for each new activity, so each
     * activity builds its own view. JavaScript is enabled because launchWebView reads results by
     * calling GetResult() in the page. The close button is added after the web view, so it sits
     * above it.
     */
    private void initWebView() {
        if (mRootView != null) {
            if (mWebview == null) {
                mWebview = new WebView(mWebActivity);
                mWebview.getSettings().setJavaScriptEnabled(true);


                ViewGroup.LayoutParams params =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                mWebview.setLayoutParams(params);
                mRootView.addView(mWebview);
            }

            initCloseButton();
        }
    }

    /**
     * Built once per web activity. It starts with the bundled close image, which a server image
     * replaces if the download succeeds. It is placed 35 dp from the root's right edge. A tap
     * reports the end of the login sequence and the page URL, then closes the page.
     */
    private void initCloseButton() {
        if (mCloseButton == null && mRootView != null) {
            mCloseButton = new ImageView(mWebActivity);
            mCloseButton.setClickable(true);
            mCloseButton.setImageResource(R.drawable.close_thin);
            new DownloadImageTask(mCloseButton).execute(mHost + "/images/close_thin.png");
            setViewSizeDP(mWebActivity, mCloseButton, 35);

            mRootView.addView(mCloseButton);

            mCloseButton.setX(mRootView.getWidth() - getDPActualVal(mWebActivity, 35));

            mCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mWebview != null) {
                        endLoginSequence();
                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_WEBPAGE_CLOSED, mWebview.getUrl()));
                    }

                    closeWebView();
                }
            });
        }
    }

    /**
     * Loads a server page and reads its outcome: after each page finishes, it evaluates
     * GetResult() and acts on the returned Code. Login, kid and logout codes update mMember and
     * the widget like the native flows. SGSDK_LOGIN_WECHAT defers weChatLogin until the page is
     * gone.
     */
    private void launchWebView(String url) {
        if (!checkInit())
            return;

        initWebView();

        mWebview.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire without a matching start. This flag makes GetResult run once
            // per started load.
            boolean started = false;

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                started = true;
            }

            public void onPageFinished(WebView view, String url) {
                if (started) {
                    started = false;
                    // The callback gets the JSON encoding of GetResult's return value, so the page
                    // must return an object; a plain string arrives quoted and fails to parse.
                    view.evaluateJavascript("GetResult()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String val) {
                            try {
                                JSONObject root = new JSONObject(val);
                                int code = root.getInt("Code");
                                String msg = root.getString("Message");

                                switch (code) {
                                    case SGConst.SGSDK_LOGIN_OK:
                                    case SGConst.SGSDK_SIGNUP_OK:
                                        mMember = new Gson().fromJson(val, SGMember.class);
                                        mListener.onCallBack(new SGListenerResult(code, msg, mMember, val));
                                        if (mAutoShowWidget) {
                                            showWidget(mWidgetLocation);
                                            updateWidgetIcon();
                                        }
                                        break;
                                    case SGConst.SGSDK_MYKID_OK:
                                    case SGConst.SGSDK_SELKID_OK:
                                        mMember = new Gson().fromJson(val, SGMember.class);
                                        updateWidgetIcon();
                                        mListener.onCallBack(new SGListenerResult(code, msg, mMember, val));
                                        break;
                                    // The WeChat login cannot start inside the page, so the page
                                    // closes and onDestroy starts weChatLogin through mCloseJob.
                                    case SGConst.SGSDK_LOGIN_WECHAT:
                                        closeWebView();
                                        mCloseJob = "WeChatLogin";
                                        break;
                                    // The server lost the session: the SDK is marked
                                    // uninitialized, the widget is hidden and the page closes.
                                    case SGConst.SGSDK_ERR_UNINITIALIZED:
                                        mInitSDK = false;
                                        hideWidget();
                                        closeWebView();
                                        mListener.onCallBack(new SGListenerResult(code, msg, mMember, val));
                                        break;
                                    // Keeps only the token, as logout does, so isLogin turns false
                                    // while loginByToken stays possible.
                                    case SGConst.SGSDK_LOGOUT_OK:
                                        String token = mMember.Token;
                                        mMember = null;
                                        mMember = new SGMember();
                                        mMember.Token = token;

                                        hideWidget();
                                        mListener.onCallBack(new SGListenerResult(code, msg));
                                        break;
                                    default:
                                        mListener.onCallBack(new SGListenerResult(code, msg));
                                        break;
                                }

                                // Codes whose last two digits are 01 close the page: 2101 % 100 is
                                // 1, so it closes, while 2102 stays open. A negative code such as
                                // -101 gives -1 and does not close.
                                if (code % 100 == 1) {
                                    closeWebView();
                                }
                            } catch (JSONException e1) {
                                returnResponseError("launchWebView", val, e1);
                            }
                        }
                    });
                }
            }
        });

        try {
            // The /init cookie is set for this page URL so the page shares the SDK's session.
            mCookieMgr.setCookie(mHost + url, mSetting.cookie);
            mWebview.loadUrl(mHost + url);
        } catch (Exception ex) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_PAGE_LOAD, "launchWebView error "+ex.toString()));
        }
    }

    /**
     * Loads a full URL with no WebViewClient, no cookie and no GetResult handling; load exceptions
     * are dropped.
     */
    private void launchOutsideWeb(String url) {
        initWebView();
        try {
            mWebview.loadUrl(url);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Removes the views from the web root and clears both references, so the next initWebView
     * builds new ones.
     */
    private void destroyWebView() {
        if (mRootView != null) {
            if (mWebview != null) {
                mRootView.removeView(mWebview);
            }
            if (mCloseButton != null) {
                mRootView.removeView(mCloseButton);
            }
        }
        mWebview = null;
        mCloseButton = null;
    }

    /**
     * The first call builds the 50 dp widget on top of the caller's content view. Touch down
     * records the grab offset and stops the countdown. Each move follows the finger and clamps the
     * position. Release treats a small motion as a tap, snaps to the nearest edge and restarts the
     * countdown. Every call refreshes the icon.
     */
    private void initWidget() {
        if (mWidget == null) {
            initWidgetTimer();

            mWidget = new ImageView(mCallerActivity);
            mWidget.setClickable(true);
            mWidget.setImageResource(R.drawable.kid0);
            setViewSizeDP(mCallerActivity, mWidget, 50);

            mCallerRootView.addView(new View(mCallerActivity));
            mCallerRootView.addView(mWidget);

            mWidget.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Offset from finger to view. With the view at x 100 and the finger at
                            // raw x 130, dX is -30, so a finger at 200 puts the view at 170.
                            dX = view.getX() - event.getRawX();
                            dY = view.getY() - event.getRawY();
                            offX = view.getX();
                            offY = view.getY();
                            lastAction = MotionEvent.ACTION_DOWN;
                            widgetTimer.cancel();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            view.setY(event.getRawY() + dY);
                            view.setX(event.getRawX() + dX);
                            lastAction = MotionEvent.ACTION_MOVE;

                            // Pulls the widget back inside the out bounds, so at most half of it
                            // leaves the screen while dragging.
                            checkWidgetBoundary();
                            break;

                        case MotionEvent.ACTION_UP:
                            // Pixels of total motion below which a release still counts as a tap.
                            int threshold = 10;
                            // Converts the start position into distance moved: starting at 100 and
                            // ending at 106 gives offX 6, under the threshold, so it counts as a
                            // tap.
                            offX = view.getX() - offX;
                            offY = view.getY() - offY;

                            // a tap or a tiny drag counts as a click
                            if (lastAction == MotionEvent.ACTION_DOWN ||
                                    (Math.abs(offX) < threshold && Math.abs(offY) < threshold)) {
                                parentalLock();
                            }

                            // After any release the widget snaps to the nearest edge of the fit
                            // bounds, fully on screen.
                            moveToSide(getFitBoundary(mWidget));

                            widgetTimer.start();
                            break;

                        default:
                            return false;
                    }
                    return true;
                }
            });
        }

        updateWidgetIcon();
    }

    /**
     * Downloads the face image named by KidFace and replaces the icon when it arrives; for example
     * KidFace "3" loads /images/sg-kid3.png. An empty face keeps the current image.
     */
    private void updateWidgetIcon() {
        if (mWidget != null && mMember != null && mMember.KidFace != null && !"".equals(mMember.KidFace)) {
            new DownloadImageTask(mWidget).execute(mHost + "/images/sg-kid" + mMember.KidFace + ".png");
        }
    }

    private void moveWidget(EWidgetLocation loc, Bound bd, boolean animate) {
        if (mWidget != null) {
            moveView(mWidget, loc, bd, animate);
        }
    }

    /**
     * X1 and X2 are the left and right limits, Y1 and Y2 the top and bottom, and MX and MY the
     * centred position. Each location takes one value per axis, and animate chooses between a
     * slide and a jump.
     */
    private void moveView(final View view, EWidgetLocation loc, Bound bd, boolean animate) {
        final float finalX, finalY;
        switch (loc) {
            case TopLeft:
                finalX = bd.X1; finalY = bd.Y1;
                break;
            case TopRight:
                finalX = bd.X2; finalY = bd.Y1;
                break;
            case Top:
                finalX = bd.MX; finalY = bd.Y1;
                break;
            case BottomLeft:
                finalX = bd.X1; finalY = bd.Y2;
                break;
            case BottomRight:
                finalX = bd.X2; finalY = bd.Y2;
                break;
            case Bottom:
                finalX = bd.MX; finalY = bd.Y2;
                break;
            case Left:
                finalX = bd.X1; finalY = bd.MY;
                break;
            case Right:
                finalX = bd.X2; finalY = bd.MY;
                break;
            default:
                finalX = 0; finalY = 0;
                break;
        }

        if (animate) {
            animateView(view, finalX, finalY);
        } else {
            view.setX(finalX);
            view.setY(finalY);
        }
    }

    /**
     * TranslateAnimation moves only the drawing, and fillAfter holds the drawing at the end.
     * onAnimationEnd then sets the real x and y and clears the animation, so the view stays where
     * it was drawn and touches land there.
     */
    private void animateView(final View view, final float finalX, final float finalY) {
        TranslateAnimation animation = new TranslateAnimation(0, finalX - view.getX(), 0, finalY - view.getY());
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.setX(finalX);
                view.setY(finalY);
                view.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Created once and shared: five seconds in total, with ticks unused. start() always counts
     * from the full five seconds, so each release restarts the wait.
     */
    private void initWidgetTimer() {
        if (widgetTimer == null) {
            widgetTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    moveToSide(getOutBoundary(mWidget));
                }
            };
        }
    }

    /**
     * Positions that keep the widget fully inside the root. With a 1080x1920 root and a 100x100
     * widget, X2 is 980, Y2 is 1820, MX is 490 and MY is 910.
     */
    private Bound getFitBoundary(View item) {
        return new Bound(0, 0,
                mCallerRootView.getWidth() - item.getWidth(),
                mCallerRootView.getHeight() - item.getHeight(),
                mCallerRootView.getWidth() / 2 - item.getWidth() / 2,
                mCallerRootView.getHeight() / 2 - item.getHeight() / 2);
    }

    /**
     * The same bounds shifted out by half the widget size, so the widget can hang half outside. A
     * 100 px widget in a 1080 wide root gives X1 -50 and X2 1030. The halves use integer division,
     * so a width of 101 gives 50.
     */
    private Bound getOutBoundary(View item) {
        float bufferX = item.getWidth() / 2;
        float bufferY = item.getHeight() / 2;
        return new Bound(0 - bufferX, 0 - bufferY,
                mCallerRootView.getWidth() - bufferX,
                mCallerRootView.getHeight() - bufferY,
                mCallerRootView.getWidth() / 2 - bufferX,
                mCallerRootView.getHeight() / 2 - bufferY);
    }

    /**
     * Clamps each axis separately to the out bounds and slides to the clamped point; this runs on
     * every move event.
     */
    private void checkWidgetBoundary() {
        if (mWidget != null) {
            Bound bd = getOutBoundary(mWidget);
            float finalX = mWidget.getX();
            float finalY = mWidget.getY();

            if (finalX < bd.X1)
                finalX = bd.X1;
            else if (finalX > bd.X2)
                finalX = bd.X2;

            if (finalY < bd.Y1)
                finalY = bd.Y1;
            else if (finalY > bd.Y2)
                finalY = bd.Y2;

            animateView(mWidget, finalX, finalY);
        }
    }

    /**
     * Finds the nearer horizontal edge and the nearer vertical edge, then moves to whichever is
     * nearer and clamps the other axis. With X 0..980, Y 0..1820 and the widget at (900, 600): R
     * is 80, T is 600, and 80 < 600, so x becomes 980 and y stays 600. On a tie between L and R it
     * picks R; on a tie between axes it goes to the top or bottom edge.
     */
    private void moveToSide(Bound bd) {
        if (mWidget != null) {
            float finalX = mWidget.getX();
            float finalY = mWidget.getY();

            float L = Math.abs(bd.X1 - finalX);
            float R = Math.abs(bd.X2 - finalX);
            float T = Math.abs(bd.Y1 - finalY);
            float B = Math.abs(bd.Y2 - finalY);

            String shortX = (L < R) ? "L" : "R";
            float shortValX = (L < R) ? L : R;

            String shortY = (T < B) ? "T" : "B";
            float shortValY = (T < B) ? T : B;

            if (shortValX < shortValY) {
                finalX = shortX.equals("L") ? bd.X1 : bd.X2;

                if (finalY < bd.Y1)
                    finalY = bd.Y1;
                else if (finalY > bd.Y2)
                    finalY = bd.Y2;
            }
            else {
                finalY = shortY.equals("T") ? bd.Y1 : bd.Y2;

                if (finalX < bd.X1)
                    finalX = bd.X1;
                else if (finalX > bd.X2)
                    finalX = bd.X2;
            }

            animateView(mWidget, finalX, finalY);
        }
    }

    /**
     * Splits the root into thirds and returns a row letter (T, M or B) followed by a column letter
     * (L, M or R). In the middle row it never returns M as the column and uses the root's half
     * instead. With a centre at (500, 960) in 1080x1920, the row is M and 500 <= 540, so the
     * result is "ML". It returns "" when there is no widget.
     */
    private String findWidgetCorner() {
        if (mWidget != null) {
            float centerX = mWidget.getX() + mWidget.getWidth() / 2;
            float centerY = mWidget.getY() + mWidget.getHeight() / 2;
            int screenW = mCallerRootView.getWidth();
            int screenH = mCallerRootView.getHeight();

            String loc = "";
            if (centerY <= screenH / 3)
                loc = "T";
            else if (screenH / 3 < centerY && centerY <= screenH / 3 * 2)
                loc = "M";
            else
                loc = "B";

            if (centerX <= screenW / 3)
                loc += "L";
            else if (screenW / 3 < centerX && centerX <= screenW / 3 * 2) {
                if (loc.equals("M")) {
                    if (centerX <= screenW / 2)
                        loc += "L";
                    else
                        loc += "R";
                }
                else
                    loc += "M";
            }
            else
                loc += "R";

            return loc;
        }

        return "";
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 35 dp at density 2.625 gives 91.875 +
     * 0.5, which truncates to 92.
     */
    private int getDPActualVal(Context ctx, int dps) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    private interface InitIAPCallback {
        void onInitFinished(boolean isSuccess, String msg);
    }
    /**
     * Creates PurchaseUtility on first use, with the Base64PublicKey meta-data, and reports the
     * init outcome to the listener and the callback. The object is kept whatever that outcome was,
     * so every later call reports success at once without running init again.
     */
    private void initIAP(InitIAPCallback callback) {
        String base64PublicKey = getMetaData("Base64PublicKey");
        if (mPurchaseUtil != null) {
            if (callback != null)
                callback.onInitFinished(true, "Ok.");
        }
        else {
            if (mPurchaseUtil == null)
                mPurchaseUtil = new PurchaseUtility(mCallerActivity, base64PublicKey);
            mPurchaseUtil.init(new PurchaseUtility.InitCallback() {
                @Override
                public void onInitFinished(boolean isSuccess, String msg, IabResult result) {
                    if (isSuccess) {
                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_INITIALIZED, "Google IAP: init successful: " + msg));
                    }
                    else {
                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_INITIALIZATION_ERROR, "Google IAP: init error: " + result.toString()));
                    }

                    if (callback != null)
                        callback.onInitFinished(isSuccess, msg);
                }
            });
        }
    }

    /**
     * Subscribes to the request's product. On success it reports SGSDK_PAY_GOOGLE_SUBSCRIBED, puts
     * purchase.toString() in Receipt and sends the request to /pay.
     */
    private void subscribe(final SGPayRequest req) {
        initIAP(new InitIAPCallback() {
            @Override
            public void onInitFinished(boolean isSuccess, String msg) {
                if (isSuccess) {
                    mPurchaseUtil.subscribe(req.ProductID, new PurchaseUtility.SubscribeCallback() {
                        @Override
                        public void onSubscribeFinished(boolean isSuccess, String msg, IabResult result, Purchase purchase) {
                            if (isSuccess) {
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_SUBSCRIBED, "Google IAP: subscribe successful.", purchase, purchase.toString()));

                                req.Receipt = purchase.toString();
                                postGooglePaymentResult(req);
                            }
                            else
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_SUBSCRIPTION_FAILED, "Google IAP: subscribe failed: " + msg));
                        }
                    });
                }
            }
        });
    }

    /**
     * Buys a managed product and reports the purchase and the later consume as separate listener
     * results. Only a successful purchase is sent to /pay, with purchase.toString() as Receipt.
     */
    private void purchase(final SGPayRequest req) {
        initIAP(new InitIAPCallback() {
            @Override
            public void onInitFinished(boolean isSuccess, String msg) {
                if (isSuccess) {
                    mPurchaseUtil.purchase(req.ProductID, new PurchaseUtility.PurchaseCallback() {
                        @Override
                        public void onPurchaseFinished(boolean isSuccess, String msg, IabResult result, Purchase purchase) {
                            if (isSuccess) {
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_PUCHASE_OK, "Google IAP: purchase successful.", purchase, purchase.toString()));

                                req.Receipt = purchase.toString();
                                postGooglePaymentResult(req);
                            }
                            else {
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_PUCHASE_FAILED, "Google IAP: purchase failed: " + msg));
                            }
                        }

                        @Override
                        public void onConsumeFinished(boolean isSuccess, String msg, IabResult result, Purchase purchase) {
                            if (isSuccess) {
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_CONSUME_OK, "Google IAP: consume successful: " + msg, purchase, purchase.toString()));
                            }
                            else {
                                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_CONSUME_FAILED, "Google IAP: consume failed: " + msg));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the whole request as Gson JSON. The reply, with its raw text attached, goes to the
     * listener under the server's own code.
     */
    private void postGooglePaymentResult(SGPayRequest req) {
        final String json = new Gson().toJson(req);
        webAPIPost(mHost + "/pay", json, new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    SGPayResponse resp = new Gson().fromJson(val, SGPayResponse.class);
                    resp.rawJson = val;
                    mListener.onCallBack(new SGListenerResult(resp.Code, resp.Message, resp, val));
                }
                catch (Exception ex) {
                    returnResponseError("pay", val, ex);
                }
            }
        });
    }

    /**
     * Posts the request to the given server path. SGSDK_PAY_WECHAT_ORDER_OK goes on to
     * parseOrderResult, other codes go to the listener, and an empty reply gives
     * SGSDK_PAY_WECHAT_POSTRSP_EMPTY. Used both to prepare an order and to report the client's
     * completion.
     */
    private void postWeChatPayment(SGPayRequest req, final String path) {
        final String json = new Gson().toJson(req);

        String info = "【SGSDK】start prepare order API:" + mHost + path;
        log2UI(info);

        webAPIPost(mHost + path, json, new webAPICallBack() {
            @Override
            public void onCallBack(String val) {
                try {
                    String info = "【SGSDK】prepare order callback : ret = " + val;
                    log2UI(info);

                    if (!val.equals("")) {
                        SGPayResponse resp = new Gson().fromJson(val, SGPayResponse.class);
                        resp.rawJson = val;
                        if (resp.Code == SGConst.SGSDK_PAY_WECHAT_ORDER_OK)
                            parseOrderResult(resp);
                        else
                            mListener.onCallBack(new SGListenerResult(resp.Code, resp.Message, resp, val));
                    } else {
                        mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_POSTRSP_EMPTY, "Post payment response empty"));
                    }
                } catch (Exception ex) {
                    returnResponseError(path + " postPaymentResult", val, ex);
                }
            }
        });
    }

    /**
     * Both return_code and result_code must be "SUCCESS" before the prepay id is handed to WeChat;
     * otherwise SGSDK_PAY_WECHAT_ORDER_ERROR is reported.
     */
    private void parseOrderResult(SGPayResponse res) {
        if (res.return_code.equals("SUCCESS")) {
            if (res.result_code.equals("SUCCESS")) {
                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_ORDER_OK, "WeChat prepare order ok."));
                weChatPay(res.prepay_id);
            } else {
                mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_ORDER_ERROR, "WeChat prepare order error " + res.return_msg));
            }
        } else {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_ORDER_ERROR, "WeChat prepare order error " + res.result_code));
        }
    }

    /**
     * Creates the WeChat helper on first use, bound to mCallerActivity. It passes mHost with the
     * scheme removed and the port kept, as the text after "://". A result code of 0 reports
     * success and posts the saved orderID to /wechat-clientdone; any other code reports failure.
     */
    private void weChatPay(String prepay_id) {
        if (mWXPay == null)
            mWXPay = WXPayment.getInstance(mCallerActivity, -1);

        mWXPay.startWeChatPay(prepay_id, mHost.substring(mHost.indexOf("://") + 3), new WXPayment.PayCallback() {
            @Override
            public void onPayFinished(String resultStatus, int resultCode) {
                if (resultCode == 0) {
                    mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_OK, resultStatus));

                    SGPayRequest post = new SGPayRequest();
                    post.OrderID = orderID;

                    postWeChatPayment(post, "/wechat-clientdone");
                }
                else {
                    mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_WECHAT_FAILED, resultStatus));
                }
            }
        });
    }

    /**
     * Needs init and login. GooglePay with method "managed" buys a product; any other method
     * subscribes. WeChat first saves OrderID for the later client-done post, then asks the server
     * to prepare the order. Any other channel reports SGSDK_PAY_GOOGLE_SDK_CHANNEL_ERROR.
     */
    public void pay(SGPayRequest req) {
        if (!checkInit() || !checkLogin())
            return;


        if (req.PaymentChannel.equals("GooglePay")) {
            if (req.PaymentMethod.equals("managed"))
                purchase(req);
            else
                subscribe(req);
            return;
        }

        if (req.PaymentChannel.equals("WeChat")) {
            orderID = req.OrderID;
            postWeChatPayment(req, "/wechat-prepare-order");
        } else {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_PAY_GOOGLE_SDK_CHANNEL_ERROR, "Android SDK payment channel error. "));
        }
    }

    /**
     * Sends all parameters in the query string with an empty POST body; the parsed reply, raw text
     * included, goes to the listener.
     */
    public void getOrder(String orderID, String gameKey, String openID, String sign) {
        if (!checkInit() || !checkLogin())
            return;

        webAPIPost(mHost + "/getorder?orderid="+orderID+"&gamekey="+gameKey+"&openid="+openID+"&sign="+sign, "",
                new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        try {
                            SGPayResponse resp = new Gson().fromJson(val, SGPayResponse.class);
                            resp.rawJson = val;
                            mListener.onCallBack(new SGListenerResult(resp.Code, resp.Message, resp, val));
                        }
                        catch (Exception ex) {
                            returnResponseError("getOrder", val, ex);
                        }
                    }
                });
    }

    /**
     * Registers a new SGWebActivity: it drops the previous activity's view references, finds the
     * R.id.webroot container and dismisses the loading dialog. With outside 1 it loads the URL as
     * given; otherwise it loads the server path with session and result handling. A failure is
     * reported as SGSDK_ERR_WEBVIEW_CREATE.
     */
    public void openWebView(SGWebActivity activity, final String url, int outside) {
        try {
            mWebActivity = activity;
            mWebview = null;
            mCloseButton = null;
            mRootView = mWebActivity.findViewById(R.id.webroot);

            if (uiLoading != null)
                uiLoading.dismiss();
            uiLoading = null;

            if (outside == 1)
                launchOutsideWeb(url);
            else
                launchWebView(url);
        }
        catch (Exception ex) {
            mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_ERR_WEBVIEW_CREATE, "create SGWebActivity error."));
        }

    }

    /**
     * Starts WeChat authorisation. An empty openid or token reports SGSDK_LOGIN_WECHAT_BAD, and
     * the returned code may close the login screen or show a hint. Otherwise it saves the unionid
     * and token and fetches the user's nickname from the WeChat userinfo API through webAPICall.
     * It then logs in or links the account.
     */
    public void weChatLogin() {
        if (mWXPay == null)
            mWXPay = WXPayment.getInstance(mCallerActivity, -1);

        mWXPay.startWeChatLogin(new WXPayment.LoginCallback() {
            @Override
            public void onLoginByWechat(String openid, String unionid, String token, int code) {
                if (openid.length() == 0 || token.length() == 0) {
                    mListener.onCallBack(new SGListenerResult(SGConst.SGSDK_LOGIN_WECHAT_BAD, "start wechat error!!"));

                    switch (code) {
                        case SGConst.SGSDK_NOT_INSTALL_SGPLUGIN:
                            if (ActivityLogin != null)
                                ActivityLogin.finish();
                            break;
                        case SGConst.SGSDK_SGPLUGIN_ERROR:
                            showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_073));
                            break;
                        case SGConst.SGSDK_NOT_INSTALL_WECHAT:
                            showHint(mCallerActivity, mCallerActivity.getResources().getString(R.string.String_074));
                            break;
                    }

                    return;
                }

                mWeChatUserID = unionid;
                mWeChatToken = token;

                String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openid;
                webAPIGet(url, new webAPICallBack() {
                    @Override
                    public void onCallBack(String val) {
                        try {
                            JSONObject root = new JSONObject(val);
                            final String name = root.getString("nickname");

                            // An open login screen, or nobody logged in, means this is a login.
                            // Otherwise the WeChat account is linked to the current member.
                            if (ActivityLogin != null || !isLogin()) {
                                // Posted to mHandler, so loginByWechat starts only after the
                                // handling of this reply has returned.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginByWechat(mWeChatUserID, mWeChatToken, name);
                                    }
                                });
                            } else if (ActivityMyAccount != null)
                                sendLinkSocial(ActivityMyAccount, "WeChatID", mWeChatUserID, name);
                            else
                                sendLinkSocial(null, "WeChatID", mWeChatUserID, name);
                        } catch (Exception ex) {
                            returnResponseError("wechat info error", val, ex);
                        }
                    }
                });
            }
        });
    }

    /**
     * A non-null current Facebook token counts as logged in; its expiry is not checked.
     */
    public boolean isFBLogin() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null;
    }

    /**
     * Logs out of Facebook only when a token exists.
     */
    public void FBlogout() {
        if (isFBLogin())
            LoginManager.getInstance().logOut();
    }

    public void setLikedFBFansPage(boolean flag){
        mIsLikedFansPage = flag;
    }

    /**
     * Records the page id and resets the flag. With a Facebook token it starts the Graph likes
     * query; otherwise it opens the link screen. The answer arrives later, so the flag stays false
     * until then.
     */
    public void checkFBFansPage(String fbid){
        mFBFansPageID = fbid;
        mIsLikedFansPage = false;

        if (isFBLogin())
            checkLikes(fbid);
        else
            linkFB();
    }

    /**
     * Any non-empty JSON object in the Graph reply marks the page as liked; a null response or
     * object leaves the flag false.
     */
    private void checkLikes(String pageID) {
        new GraphRequest(AccessToken.getCurrentAccessToken()
                ,String.format("/%s/likes",pageID)
                ,null
                , HttpMethod.GET
                ,new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                if(response !=null){
                    JSONObject res = response.getJSONObject();
                    if(res != null && res.length()>0)
                        setLikedFBFansPage(true);
                }
            }
        }).executeAsync();
    }

    /**
     * Returns the flag last set by checkLikes or setLikedFBFansPage.
     */
    public boolean isLikedFBFansPage(String fbid){
        return mIsLikedFansPage;
    }

    public String getFBFansPageID(){
        return mFBFansPageID;
    }

    public void setFBFansPageID(String fbid){
        mFBFansPageID = fbid;
    }

    /**
     * Limits for the widget's top-left corner, in root-view pixels: minimum (X1, Y1), maximum (X2,
     * Y2) and the centred position (MX, MY).
     */
    private class Bound {
        public float X1;
        public float Y1;
        public float X2;
        public float Y2;
        public float MX;
        public float MY;

        public Bound(float x1, float y1, float x2, float y2, float mx, float my) {
            X1 = x1;
            Y1 = y1;
            X2 = x2;
            Y2 = y2;
            MX = mx;
            MY = my;
        }
    }

    /**
     * Values filled by doLocalInit and by the /init reply, each starting empty or zero.
     */
    private class SDKSetting {
        public String versionName = "";
        public int versionCode = 0;
        public String cookie = "";
        public String channelId = "";
        public String deviceId = "";

        public SDKSetting() {
        }
    }

    /**
     * Fetches one bitmap on a background thread and sets it on the ImageView on the UI thread. A
     * failed download or decode leaves the current image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Only a decoded bitmap with pixel rows replaces the image.
            if (result != null && result.getRowBytes() > 0) {
                bmImage.setImageBitmap(result);
            }
        }
    }

    /**
     * One loading dialog reference shared by every flow. A request's reply or cancellation,
     * openWebView and stopLoading dismiss it and clear it, and login() will not start while it is
     * set.
     */
    private ProgressDialog uiLoading;
    /**
     * Name passed from showWidgetLocation to its posted runnable.
     */
    private String widgetLocation;

    /**
     * Receives the parsed Code and root object before the listener gets the result.
     */
    private interface resolveCodeMsgCallback {
        void onResolveFinished(int code,JSONObject root);
    }
}
