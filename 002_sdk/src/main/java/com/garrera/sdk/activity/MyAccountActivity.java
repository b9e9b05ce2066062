/*
 * Runs the account screen where a signed-in user binds an email, a phone number, a password and
 * Facebook or WeChat to the SGSDK account. onCreate builds the views, wires each button to a
 * handler and calls updateUI, which locks every field already bound in SGSDK. The code buttons
 * send a confirmation code and start a 180-second countdown, during which a resend is refused.
 * onSubmit collects only the changed fields and sends them after a confirmation dialog. The
 * activity registers itself as SGSDK's ActivityMyAccount while alive, and the Facebook callbacks
 * and countdown hints reach it through that field.
 */
package com.garrera.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

import java.util.Arrays;

import org.json.JSONObject;

public class MyAccountActivity extends SGActivity {
    /**
     * Rows for the phone code, email code and password, plus the submit row; updateUI hides them
     * once the matching data is already bound.
     */
    private RelativeLayout layoutPhoneCode, layoutEMailCode, layoutPassword;
    private LinearLayout layoutSubmit;
    private EditText editEMail, editPhone, editEMailCode, editPhoneCode, editPassword;
    private TextView labelEMailCodeCD, labelPhoneCodeCD, labelFB, labelWeChat;
    private ImageView imgState;
    private Spinner spinnerPhone;
    private ImageButton btnFB, btnWeChat;

    /**
     * Drawable ids for the valid and invalid marks on imgState, resolved by name in initUI and
     * passed to checkPhoneNumber.
     */
    private int imgOK, imgError;

    /**
     * Values read from the form in onSubmit and held so the dialog's OK handler can send them
     * later; mEmail or mPhone is set to "" when that field matches what is already bound.
     */
    private String mEmail, mPhone, mPassword, mPhoneCode, mEMailCode;
    /**
     * True from the moment a code is sent until its countdown reaches zero; while true, the
     * matching code button only shows a "please wait" hint.
     */
    private boolean isSendPhoneCode, isSendEMailCode;
    private Handler timerPhone = new Handler();
    /**
     * Seconds left in the phone code countdown, set to 180 by countdownPhoneTime and lowered once
     * per tick.
     */
    private int timePhoneSec;
    private Handler timerEMail= new Handler();
    /**
     * Seconds left in the email code countdown, handled the same way as timePhoneSec.
     */
    private int timeEMailSec;

    /********************* FB LOGIN *********************/
    public CallbackManager callbackManager;


    /**
     * Forwards activity results to the Facebook CallbackManager so the login started in onLinkFB
     * reaches the callback registered in initFB; before the first link attempt callbackManager is
     * null and nothing is forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (final Exception e) {
            showHint(this, e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        initResoulation();

        initUI();

        // Publishes this instance so code that only holds SGSDK (the Facebook login call,
        // sendMyAccount, the countdown hints) can reach the live screen.
        SGSDK.getInstance().ActivityMyAccount = this;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference and drops any pending countdown ticks, so no runnable runs
        // against this screen after it is destroyed.
        SGSDK.getInstance().ActivityMyAccount = null;
        timerPhone.removeCallbacks(timerRunPhone);
        timerEMail.removeCallbacks(timerRunEMail);

        super.onDestroy();
    }

    private void initUI() {
        // Every view and resource here is looked up by its name string rather than by a generated
        // R id, so a layout or drawable that is renamed without updating these strings is not
        // found.
        imgOK = getIdByName(getApplication(), "drawable", "input_ok");
        imgError = getIdByName(getApplication(), "drawable", "input_alert");

        layoutPhoneCode = (RelativeLayout) findViewById(getIdByName(getApplication(), "id", "layout_phone_confirm"));
        layoutEMailCode = (RelativeLayout) findViewById(getIdByName(getApplication(), "id", "layout_email_confirm"));
        layoutPassword = (RelativeLayout) findViewById(getIdByName(getApplication(), "id", "layout_password"));
        layoutSubmit = (LinearLayout) findViewById(getIdByName(getApplication(), "id", "layout_submit"));

        editPhone = (EditText) findViewById((getIdByName(getApplication(), "id", "edit_phone")));
        // Re-validates the phone on every key event; returning false leaves the event unconsumed
        // so the EditText still handles the key.
        editPhone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                checkPhone();

                return false;
            }
        });
        editEMail = (EditText) findViewById((getIdByName(getApplication(), "id", "edit_email")));
        editPhoneCode = (EditText) findViewById((getIdByName(getApplication(), "id", "edit_phone_code")));
        // On gaining focus, a code field reminds the user to request a code first if none has been
        // sent yet.
        editPhoneCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    phoneCodeHint();
                }
            }
        });
        editEMailCode = (EditText) findViewById((getIdByName(getApplication(), "id", "edit_email_code")));
        editEMailCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    emailCodeHint();
                }
            }
        });
        editPassword = (EditText) findViewById((getIdByName(getApplication(), "id", "edit_password")));

        labelPhoneCodeCD = (TextView) findViewById((getIdByName(getApplication(), "id", "text_phone_code")));
        labelEMailCodeCD = (TextView) findViewById((getIdByName(getApplication(), "id", "text_email_code")));
        labelFB = (TextView) findViewById((getIdByName(getApplication(), "id", "text_fb")));
        labelWeChat = (TextView) findViewById((getIdByName(getApplication(), "id", "text_wechat")));

        imgState = (ImageView)findViewById((getIdByName(getApplication(), "id", "img_state")));

        ImageButton btn = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_close")));
        btn.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btn = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_password")));
        btn.setOnClickListener(new ImageButton.OnClickListener() {
            // Changing the password requires a bound email or phone; with both null or empty the
            // String_138 hint is shown and SGSDK is not called.
            public void onClick(View v) {
                String email = SGSDK.getInstance().getEmail();
                String phone = SGSDK.getInstance().getPhone();
                if (email == null || email.equals("") == true) {
                    if (phone == null || phone.equals("") == true) {
                        showHint(getApplicationContext(), getResources().getString(R.string.String_138));
                        return;
                    }
                }

                SGSDK.getInstance().changePassword();
            }
        });
        TextView labelGM = (TextView)findViewById((getIdByName(getApplication(), "id", "text_gm")));
        labelGM.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                onGM();
            }
        });
        btn = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_logout")));
        btn.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onLogout();
            }
        });

        btn = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_submit")));
        btn.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onSubmit();
            }
        });

        ImageButton btnCode = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_email_code")));
        btnCode.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onEmailCode();
            }
        });
        btnCode = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_phone_code")));
        btnCode.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onPhoneCode();
            }
        });

        btnFB = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_fb")));
        btnFB.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onLinkFB();
            }
        });
        btnWeChat = (ImageButton) findViewById((getIdByName(getApplication(), "id", "btn_wechat")));
        btnWeChat.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                onLinkWeChat();
            }
        });

        spinnerPhone = (Spinner) findViewById((getIdByName(getApplication(), "id", "spinner_phone")));
        initSpinner(spinnerPhone);

        spinnerPhone.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the country code re-checks the typed number only while no phone is
                // bound; a bound phone disables the spinner anyway.
                if (SGSDK.getInstance().getPhone().equals("") == true) {
                    checkPhone();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //China SDK, hide FB
        if (SGSDK.getInstance().isChinaVersion() == true) {
            LinearLayout layoutSocial = (LinearLayout) findViewById((getIdByName(getApplication(), "id", "LayoutSocial")));
            if (layoutSocial != null) {
                LinearLayout layoutFB = (LinearLayout) findViewById((getIdByName(getApplication(), "id", "LayoutFB")));
                if (layoutFB != null) {
                    layoutSocial.removeView(layoutFB);
                }
            }
        }

        // Applies the bound state to the views just built.
        updateUI();
    }

    /**
     * Brings the form in line with what SGSDK holds: each bound email or phone fills its field,
     * disables it and hides its code row, and the password field is always cleared. For example,
     * with an email bound but no phone, only the email row is locked and the password and submit
     * rows stay visible; with both bound they are hidden, as there is nothing left to add.
     */
    public void updateUI() {
        editPassword.setText("");

        //email
        if (SGSDK.getInstance().getEmail().equals("") == false) {
            editEMail.setText(SGSDK.getInstance().getEmail());
            editEMail.setEnabled(false);
            layoutEMailCode.setVisibility(View.INVISIBLE);
        }

        //phone
        if (SGSDK.getInstance().getPhone().equals("") == false) {
            editPhone.setText(SGSDK.getInstance().getPhone());
            editPhone.setEnabled(false);
            spinnerPhone.setEnabled(false);
            layoutPhoneCode.setVisibility(View.INVISIBLE);

            //set phone number's area
            String area = SGSDK.getInstance().getArea();
            if (area != null && area.equals("") == false) {
                // Selects the spinner entry that matches the bound phone's area, as looked up by
                // getCountryByArea.
                spinnerPhone.setSelection(getCountryByArea(area));
            }
        }

        //password
        if (SGSDK.getInstance().getEmail().equals("") == false && SGSDK.getInstance().getPhone().equals("") == false) {
            layoutPassword.setVisibility(View.INVISIBLE);
            layoutSubmit.setVisibility(View.INVISIBLE);
        }

        //fb
        if (SGSDK.getInstance().getFBID().equals("") == false) {
            btnFB.setEnabled(false);
            labelFB.setText(getResources().getString(R.string.String_026));
        }

        if (SGSDK.getInstance().getWeChatID().equals("") == false) {
            btnWeChat.setEnabled(false);
            labelWeChat.setText(getResources().getString(R.string.String_026));
        }
    }

    private void phoneCodeHint() {
        if (isSendPhoneCode == false) {
            showHint(this, getResources().getString(R.string.String_034));
        }
    }

    private void emailCodeHint() {
        if (isSendEMailCode == false) {
            showHint(this, getResources().getString(R.string.String_035));
        }
    }

    /**
     * Clears the valid and invalid mark first, then lets checkPhoneNumber judge the number
     * together with the spinner's country and set the mark; an empty field returns false and
     * leaves the mark blank.
     */
    private boolean checkPhone() {
        String account = editPhone.getText().toString();
        imgState.setImageResource(0);

        if (account.equals("") == false) {
            return checkPhoneNumber(spinnerPhone, account, imgState, imgOK, imgError);
        }

        return false;
    }

    private void onGM() {
        // Opens the site's /fqa page, built from SGSDK's AppWebSite.
        SGSDK.getInstance().startOutsideWeb(MyAccountActivity.this, SGSDK.getInstance().AppWebSite + "/fqa");
    }

    private void onLogout() {
        SGSDK.getInstance().logout();
    }

    private void onEmailCode() {
        if (isSendEMailCode == false) {
            String account = editEMail.getText().toString();

            if (account.equals("") == false) {
                if ((account.contains("@") == true) && (account.contains(".") == true)) {
                    isSendEMailCode = true;
                    SGSDK.getInstance().sendConfirmCode(this, account, "");
                    countdownEMailTime();
                }
                else {
                    showHint(this, getResources().getString(R.string.String_111));
                }

                return;
            }

            showHint(this, getResources().getString(R.string.String_111));
        }
        else {
            showHint(this, getResources().getString(R.string.String_064));
        }
    }

    /**
     * An empty field shows String_110, a number that checkPhone rejects shows String_033, and a
     * valid one sends a code with the spinner's area code and starts the countdown.
     */
    private void onPhoneCode() {
        if (isSendPhoneCode == false) {
            String account = editPhone.getText().toString();

            if (account.equals("") == false) {
                if (checkPhone() == true) {
                    isSendPhoneCode = true;
                    SGSDK.getInstance().sendConfirmCode(this, account, getAreaCode(spinnerPhone));
                    countdownPhoneTime();
                }
                else {
                    showHint(this, getResources().getString(R.string.String_033));
                }

                return;
            }

            showHint(this, getResources().getString(R.string.String_110));
        }
        else {
            showHint(this, getResources().getString(R.string.String_064));
        }
    }

    /**
     * Sets up the Facebook SDK, the app event logger and the login callback once; a non-null
     * callbackManager marks it as done, so later link attempts reuse the same callback.
     */
    private void initFB()
    {
        try {
            if (callbackManager == null) {
                //Facebook
                FacebookSdk.sdkInitialize(getApplicationContext());
                AppEventsLogger.activateApp(getApplication());

                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(final LoginResult loginResult) {
                                // After login, the Graph "me" request is made with the new access
                                // token to fetch the fields named below; its result arrives
                                // asynchronously in onCompleted.
                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                try {
                                                    JSONObject res = response.getJSONObject();
                                                    // The value linked as the id is token_for_business,
                                                    // not the Graph "id" field. If a field is missing,
                                                    // getString throws, nothing is linked and the
                                                    // failure is shown.
                                                    final String id = res.getString("token_for_business");
                                                    final String name = res.getString("name");

                                                    linkFB(id, name);
                                                } catch (Exception e) {
                                                    showHint(getApplicationContext(), getResources().getString(R.string.String_069));
                                                }
                                            }
                                        });

                                Bundle parameters = new Bundle();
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
        catch (final Exception e) {
            showHint(this, e.toString());
        }
    }

    /**
     * Sends the link request under the "FBID" key.
     */
    private void linkFB(String id, String name) {
        SGSDK.getInstance().sendLinkSocial(this, "FBID", id, name);
    }

    private void onLinkFB() {
        try {
            initFB();

            // Starts the Facebook login from the activity stored in SGSDK, asking for
            // public_profile and email; the result comes back through onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(SGSDK.getInstance().ActivityMyAccount, Arrays.asList("public_profile", "email"));
        }
        catch (final Exception e) {
            showHint(this, e.toString());
        }

    }

    private void onLinkWeChat() {
        SGSDK.getInstance().weChatLogin();
    }

    /**
     * Validates in a fixed order and stops at the first failure: the password must be non-empty,
     * then a changed email needs its code, then a changed phone needs its code. A field equal to
     * the bound value counts as unchanged and is sent as "". If both are unchanged the method
     * returns without a hint or dialog.
     */
    private void onSubmit() {
        mPassword = editPassword.getText().toString();
        if (mPassword.equals("") == true) {
            showHint(getApplicationContext(), getResources().getString(R.string.String_114));
            return;
        }

        mEmail = editEMail.getText().toString();
        mPhone = editPhone.getText().toString();

        //email
        if (mEmail.equals(SGSDK.getInstance().getEmail()) == true) {
            mEmail = "";
        }
        else {
            mEMailCode  = editEMailCode.getText().toString();
            if (mEMailCode.equals("") == true) {
                showHint(getApplicationContext(), getResources().getString(R.string.String_071));
                return;
            }
        }

        //phone
        if (mPhone.equals(SGSDK.getInstance().getPhone()) == true) {
            mPhone = "";
        }
        else {
            mPhoneCode  = editPhoneCode.getText().toString();
            if (mPhoneCode.equals("") == true) {
                showHint(getApplicationContext(), getResources().getString(R.string.String_042));
                return;
            }
        }

        // nothing new to bind
        if (mEmail.equals("") == true && mPhone.equals("") == true){
            return;
        }

        // The dialog's message and button texts are string resource ids looked up by name.
        int sid = getIdByName(getApplication(), "string", "String_053");
        int okid = getIdByName(getApplication(), "string", "String_044");
        int cid = getIdByName(getApplication(), "string", "String_045");

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(sid)
                .setNegativeButton(cid,null)
                .setPositiveButton(okid,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs when OK is tapped, so the area code is read from the spinner at
                        // that moment, not when submit was pressed.
                        SGSDK.getInstance().sendMyAccount(SGSDK.getInstance().ActivityMyAccount, mEmail, mEMailCode, mPhone, mPhoneCode, getAreaCode(spinnerPhone), mPassword);
                    }
                });
        builder.show();
    }

    /**
     * Starts a 180-second countdown, ticking once per second; removing any pending tick first
     * keeps a restart from running two chains at once.
     */
    private void countdownPhoneTime() {
        timePhoneSec = 180;

        labelPhoneCodeCD.setText(Integer.toString(timePhoneSec));
        timerPhone.removeCallbacks(timerRunPhone);
        timerPhone.postDelayed(timerRunPhone, 1000);
    }
    /**
     * Each tick lowers the seconds and shows them; on reaching 0, the flag is cleared so a new
     * code can be requested, the label becomes String_030 and String_031 is shown. From 180 this
     * takes 180 ticks, about three minutes.
     */
    private final Runnable timerRunPhone = new Runnable() {
        @Override
        public void run() {
            if(isSendPhoneCode == true) {
                timePhoneSec--;
                labelPhoneCodeCD.setText(Integer.toString(timePhoneSec));
                // The runnable is posted again even on the final tick. That extra run does nothing
                // because the flag has already been cleared, and a new countdown removes it.
                timerPhone.postDelayed(this, 1000);

                if (timePhoneSec <= 0) {
                    isSendPhoneCode = false;
                    labelPhoneCodeCD.setText(R.string.String_030);

                    showHint(SGSDK.getInstance().ActivityMyAccount, getResources().getString(R.string.String_031));
                }
            }
        }
    };

    /**
     * Same countdown as the phone one, but for the email code.
     */
    private void countdownEMailTime() {
        timeEMailSec = 180;

        labelEMailCodeCD.setText(Integer.toString(timeEMailSec));
        timerEMail.removeCallbacks(timerRunEMail);
        timerEMail.postDelayed(timerRunEMail, 1000);
    }
    /**
     * Mirrors timerRunPhone for the email code, ending with String_070 on the label; it also posts
     * itself again on the final tick, and that run does nothing because the flag is cleared.
     */
    private final Runnable timerRunEMail = new Runnable() {
        @Override
        public void run() {
            if(isSendEMailCode == true) {
                timeEMailSec--;
                labelEMailCodeCD.setText(Integer.toString(timeEMailSec));
                timerEMail.postDelayed(this, 1000);

                if (timeEMailSec <= 0) {
                    isSendEMailCode = false;
                    labelEMailCodeCD.setText(R.string.String_070);

                    showHint(SGSDK.getInstance().ActivityMyAccount, getResources().getString(R.string.String_031));
                }
            }
        }
    };

}
