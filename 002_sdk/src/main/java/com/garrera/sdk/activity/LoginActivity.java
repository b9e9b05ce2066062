/*
 * Presents the SDK's login choices and sends each to its flow: guest after a confirmation dialog,
 * WeChat and account or phone through SGSDK, and Facebook handled here. Buttons and layouts are
 * found by resource name through getIdByName. The email row is removed from the button bar, and in
 * the China version so is the Facebook row. Facebook login registers its callback on the first
 * tap, then reuses a valid cached token or opens the login dialog. Either way a Graph "me" request
 * supplies token_for_business and name, which go with the access token string to SGSDK.loginByFB.
 */
package com.garrera.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends SGActivity {
    private ImageButton qBtn;
    private ImageButton accBtn;
    private ImageButton phoneBtn;
    private ImageButton fbBtn;
    private ImageButton wxBtn;
    private LoginManager loginManager;
    public CallbackManager callbackManager;
    /**
     * Holds the token string of the latest "me" request. It is read back when that request's
     * callback runs, because the callback receives only the response.
     */
    private String mFBToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initResoulation();
        initUI();
        SGSDK.getInstance().ActivityLogin = this;
        SGSDK.getInstance().stopLoading();
    }
    @Override
    protected void onDestroy() {

        SGSDK.getInstance().ActivityLogin = null;
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike LinkFBActivity, a dispatch failure here only shows the exception text, and the
        // screen stays open so another option can be chosen.
        try
        {
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex)
        {
            showHint(this, ex.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void initUI(){
        // Each button ID is looked up by resource name, so the layout must contain all five
        // buttons for the listener setup below to succeed.
        int rid = getIdByName(getApplication(), "id", "Btn_login_001");
        qBtn = (ImageButton)findViewById(rid);
        qBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuick();
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login_002");
        wxBtn = (ImageButton)findViewById(rid);
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWechat();
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login_003");
        accBtn = (ImageButton)findViewById(rid);
        accBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccount();
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login_004");
        fbBtn = (ImageButton)findViewById(rid);
        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebook();
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login_005");
        phoneBtn = (ImageButton)findViewById(rid);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhone();
            }
        });

        // The container and its rows are optional, and each removal is skipped when its view is
        // not found. The email row is removed in every build, the Facebook row only when
        // isChinaVersion is true.
        LinearLayout layoutLoginButton = (LinearLayout) findViewById(getIdByName(getApplication(), "id", "LayoutLoginButton"));
        if(layoutLoginButton != null) {
            LinearLayout layoutEmail = (LinearLayout) findViewById(getIdByName(getApplication(), "id", "LayoutEmail"));
            if (layoutEmail != null)
                layoutLoginButton.removeView(layoutEmail);
            if(SGSDK.getInstance().isChinaVersion()) {
                LinearLayout layoutFB = (LinearLayout) findViewById(getIdByName(getApplication(), "id", "LayoutFB"));
                if (layoutFB != null)
                    layoutLoginButton.removeView(layoutFB);
            }
        }
    }
    /**
     * The body runs only while callbackManager is null, so repeated taps on the Facebook button do
     * not register the callback again.
     */
    private void initFB()
    {
        try {
            if (callbackManager == null) {
                AppEventsLogger.activateApp(getApplication());
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                                // The token is saved before the asynchronous request starts so the
                                // completion handler can pass it to loginByFB with the profile
                                // fields.
                                mFBToken = loginResult.getAccessToken().getToken();
                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                try {
                                                    // A missing field or a null response JSON is
                                                    // swallowed here and the screen stays open, whereas
                                                    // getMeInfo closes it.
                                                    JSONObject res = response.getJSONObject();
                                                    String id = res.getString("token_for_business");
                                                    String name = res.getString("name");
                                                    loginByFB(id, mFBToken, name);
                                                } catch (Exception ex) {

                                                }
                                            }
                                        });
                                Bundle parameters = new Bundle();
                                // The same fields as getMeInfo requests, but without likes.
                                parameters.putString("fields", "id,name,token_for_business");
                                request.setParameters(parameters);
                                request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showHint(getApplicationContext(), getResources().getString(R.string.String_069));
                    }
                });
            }
        }
        catch (Exception ex)
        {
            showHint(this, ex.toString());
        }
    }
    private void onPhone(){

        // LoginMgrActivity reads loginKind: Phone shows the phone form, any other value the account
        // form.
        loginKind = ELoginKind.Phone;
        SGSDK.getInstance().openLogin();
    }
    private void onAccount(){

        loginKind = ELoginKind.Account;
        SGSDK.getInstance().openLogin();
    }
    /**
     * The three dialog texts are resolved by name. The cancel button has no listener and only
     * dismisses the dialog. Confirming starts guest login, hosted by SGSDK.ActivityLogin, which
     * onCreate set to this activity.
     */
    private void onQuick(){
        int sid = getIdByName(getApplication(), "string", "String_043");
        int okid = getIdByName(getApplication(), "string", "String_044");
        int cid = getIdByName(getApplication(), "string", "String_045");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(sid)
                .setNegativeButton(cid, null)
                .setPositiveButton(okid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SGSDK.getInstance().loginByGuest(SGSDK.getInstance().ActivityLogin);
                    }
                });
        builder.show();

    }
    /**
     * Taken when a valid cached token exists, so no login dialog is shown. On a missing field or a
     * null response JSON it closes the login screen.
     */
    private void getMeInfo(AccessToken token)
    {
        mFBToken = token.getToken();
        GraphRequest request = GraphRequest.newMeRequest(
                token,

                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {

                            JSONObject res = response.getJSONObject();
                            String id = res.getString("token_for_business");
                            String name = res.getString("name");
                            loginByFB(id, mFBToken, name);
                        }
                        catch (Exception ex)
                        {

                            finish();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,token_for_business,likes");
        request.setParameters(parameters);
        request.executeAsync();
    }
    private boolean isFBLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }
    /**
     * initFB must run before the login call so the callback exists to receive the result that
     * onActivityResult passes on.
     */
    private void onFacebook() {

        try {
            initFB();
            if (!isFBLogin()) {
                // The read permissions requested here include user_likes alongside the profile and
                // email.
                LoginManager.getInstance().logInWithReadPermissions(SGSDK.getInstance().ActivityLogin, Arrays.asList("public_profile", "email", "user_likes"));
            }
            else{
                getMeInfo(AccessToken.getCurrentAccessToken());
            }
        }
        catch (Exception ex)
        {
            showHint(this, ex.toString());
        }
    }

    private void loginByFB(String id, String token, String name){
        SGSDK.getInstance().loginByFB(this, id, token, name);
    }
    private void onWechat(){
        SGSDK.getInstance().weChatLogin();
    }
}
