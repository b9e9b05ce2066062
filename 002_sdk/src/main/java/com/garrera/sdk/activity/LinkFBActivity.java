/*
 * Links a Facebook identity to the current SDK account, or checks whether the user likes a
 * configured fan page. onCreate registers a Facebook login callback, then one second later the
 * onLinkFB runnable either opens the Facebook login or, with a valid cached token, goes straight
 * to the profile request. After a successful login the path depends on SGSDK's fan page ID. An
 * empty ID fetches the profile and sends its token_for_business and name to sendLinkSocial under
 * "FBID". A non-empty ID queries that page's likes and records the result in SGSDK.
 */
package com.garrera.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

import java.util.Arrays;

import org.json.JSONObject;

public class LinkFBActivity extends SGActivity {
    /**
     * Created once in initFB. onActivityResult passes Facebook results through it to the callback
     * registered there.
     */
    public CallbackManager callbackManager;
    /**
     * Used only to delay onLinkFB and to cancel it in onDestroy.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_fb);
        initResoulation();
        initFB();
        // The delayed run starts after onCreate returns, so ActivityLinkFB, assigned on the next
        // line, is already set when onLinkFB passes it to the login call.
        mHandler.postDelayed(onLinkFB, 1000);
        SGSDK.getInstance().ActivityLinkFB = this;
    }
    @Override
    protected void onDestroy() {

        // Cleared before teardown so SGSDK does not keep pointing at a destroyed screen, and a
        // login not yet started is dropped with it.
        mHandler.removeCallbacks(onLinkFB);
        SGSDK.getInstance().ActivityLinkFB = null;
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Null only if initFB failed before creating it. A throw during dispatch shows the
            // exception text and closes the screen.
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex)
        {
            showHint(this, ex.toString());
            finish();
        }
    }

    private void initFB() {
        try {
            if (callbackManager == null) {
                AppEventsLogger.activateApp(getApplication());
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // An empty fan page ID means a plain account link. Otherwise this login
                        // serves only the likes check, and the ID is cleared once that request
                        // starts, so the next login links instead of checking again.
                        if (SGSDK.getInstance().getFBFansPageID().equals(""))
                        {
                            getMeInfo(loginResult.getAccessToken());
                        }
                        else
                        {
                            checkLikes(loginResult, SGSDK.getInstance().getFBFansPageID());
                            SGSDK.getInstance().setFBFansPageID("");
                        }
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showHint(getApplicationContext(), getResources().getString(R.string.String_069));
                        finish();
                    }
                });
            }

        } catch (Exception ex) {
            showHint(this, ex.toString());
            finish();
        }
    }
    /**
     * Reads token_for_business, not the plain id, as the value to link. A missing field or a null
     * response JSON throws into the catch, which closes the screen without linking.
     */
    private void getMeInfo(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(
                token,

                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {

                            JSONObject res = response.getJSONObject();
                            String id = res.getString("token_for_business");
                            String name = res.getString("name");
                            linkFB(id, name);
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
    /**
     * Sends GET /{fbID}/likes with the new token. Any non-empty JSON body sets the liked flag,
     * while a null or empty body leaves it as it was. The screen finishes in every case once the
     * response arrives.
     */
    private void checkLikes(LoginResult loginResult, String fbID) {
        new GraphRequest(
                loginResult.getAccessToken(),
                String.format("/%s/likes", fbID),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                            if (response != null) {
                                JSONObject res = response.getJSONObject();
                                if (res != null && res.length() > 0) {
                                    SGSDK.getInstance().setLikedFBFansPage(true);
                                }
                            }
                        finish();
                    }
                }
        ).executeAsync();
    }
    /**
     * True for a cached token that has not expired, which lets onLinkFB skip the login dialog.
     */
    private boolean isFBLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }
    private void linkFB(String id, String name){
        SGSDK.getInstance().sendLinkSocial(this, "FBID", id, name);
    }

    private final Runnable onLinkFB = new Runnable() {
        @Override
        public void run() {
            try {
                // With a reused token the flow goes to getMeInfo directly, so the fan page branch
                // in the login callback runs only after a fresh login.
                if (!isFBLogin())
                    LoginManager.getInstance().logInWithReadPermissions(SGSDK.getInstance().ActivityLinkFB, Arrays.asList("public_profile", "email", "user_likes"));
                else {
                    getMeInfo(AccessToken.getCurrentAccessToken());
                }
            } catch (Exception ex) {

                showHint(SGSDK.getInstance().ActivityLinkFB, ex.toString());
                finish();
            }
        }
    };
}
