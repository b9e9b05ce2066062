package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Facebook's login dialog for the SDK's tests: it answers the dialog an activity started
 * with the result the dialog returns (a token, a cancel or an error). It sits in Facebook's
 * package to build that result as the dialog does.
 */
public class FacebookDialogStandIn {

    public static AccessToken token(String accessToken, String userId) {
        return new AccessToken(accessToken, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email", "user_likes"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
    }

    /** The login dialog the activity started and that is not answered yet, or null. */
    public static ShadowActivity.IntentForResult dialog(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals("com.facebook.FacebookActivity")) {
                return started;
            }
        }
        return null;
    }

    /** Answers the dialog: a token logs in, a null token with an error fails, neither cancels. */
    public static void answer(Activity activity, AccessToken token, String error) {
        ShadowActivity.IntentForResult started = dialog(activity);
        assertNotNull("the Facebook login dialog was not started", started);
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        LoginClient.Result result = token != null ? LoginClient.Result.createTokenResult(request, token)
                : error != null ? LoginClient.Result.createErrorResult(request, error, null)
                : LoginClient.Result.createCancelResult(request, "cancelled");
        Intent data = new Intent();
        data.putExtra("com.facebook.LoginFragment:Result", result);
        shadowOf(activity).receiveResult(started.intent, token != null || error != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
}
