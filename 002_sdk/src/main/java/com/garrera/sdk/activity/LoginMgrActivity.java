/*
 * Shows either an account-name form or a phone-number form, chosen by the loginKind value that
 * LoginActivity sets before calling openLogin. The entered credentials go to SGSDK.sendLogin.
 * initUI finds views by resource name, hides the layout of the unused form and sets the title, and
 * only the phone form sets up the area code spinner. Sign-up and password recovery are handed to
 * SGSDK, and the back button closes the screen. The activity is registered as
 * SGSDK.ActivityLoginMgr while it exists.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

public class LoginMgrActivity extends SGActivity {
    protected EditText accText;
    protected EditText passText;
    protected EditText phoneNumText;
    /**
     * Set up only in the phone form. phoneLogin and checkPhone read its selected area code from
     * it.
     */
    protected Spinner phoneSpinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mgr);
        initResoulation();
        initUI();
        SGSDK.getInstance().ActivityLoginMgr = this;
    }

    @Override
    protected void onDestroy() {

        SGSDK.getInstance().ActivityLoginMgr = null;
        super.onDestroy();
    }
    protected void initUI(){
        int rid = getIdByName(getApplication(), "id", "Loginmgr_btn");
        ImageButton btn = (ImageButton)findViewById(rid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginMgrActivity.this.finish();
            }
        });

        rid = getIdByName(getApplication(), "id", "Edit_login001");
        accText = (EditText)findViewById(rid);
        rid = getIdByName(getApplication(), "id", "Edit_login002");
        passText = (EditText)findViewById(rid);
        rid = getIdByName(getApplication(), "id", "Edit_login003");
        phoneNumText = (EditText)findViewById(rid);
        // Returning false leaves the key event unconsumed, so the field still handles typing as
        // usual.
        phoneNumText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                checkPhone();
                return false;
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_Signup");
        btn = (ImageButton)findViewById(rid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoCreate(v);
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login002");
        btn = (ImageButton)findViewById(rid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoLogin(v);
            }
        });

        rid = getIdByName(getApplication(), "id", "Btn_login003");
        TextView aText = (TextView)findViewById(rid);
        aText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoFind(v);
            }
        });

        rid = getIdByName(getApplication(), "id", "layout_login001");
        RelativeLayout Acclayout = (RelativeLayout)findViewById(rid);
        rid = getIdByName(getApplication(), "id", "layout_login002");
        RelativeLayout Phonelayout = (RelativeLayout)findViewById(rid);
        rid = getIdByName(getApplication(), "id", "title_Loginmgr");
        TextView aView = (TextView)findViewById(rid);

        // INVISIBLE hides a form but keeps its space in the layout. Both forms share passText, so
        // the password field is used in either mode.
        if(loginKind == ELoginKind.Phone)
        {
            Acclayout.setVisibility(View.INVISIBLE);
            phoneSpinner = (Spinner)findViewById(getIdByName(getApplication(), "id", "spinner_aLoginmgr"));
            initSpinner(phoneSpinner);

            rid = getIdByName(getApplication(), "string", "String_055");

            aView.setText(rid);

        }
        else{
            Phonelayout.setVisibility(View.INVISIBLE);
            rid = getIdByName(getApplication(), "string", "String_054");

            aView.setText(rid);
        }

    }
    /**
     * Runs on every key event from the phone field, and only when the field already has text.
     */
    private void checkPhone()
    {
        String account = phoneNumText.getText().toString();
        if(!account.equals("")) {
            checkPhoneNumber(phoneSpinner, account, null, 0, 0);
        }
    }
    /**
     * loginKind Phone sends the phone number with its area code. Any other value sends the account
     * name with an empty area code.
     */
    private void DoLogin(View v){
        if(loginKind == ELoginKind.Phone)
        {
            phoneLogin();
        }
        else{
            accountLogin();
        }
    }
    /**
     * Reports only the first problem found. An empty number shows String_110 before the password
     * is checked, and an empty password shows String_114.
     */
    protected void phoneLogin()
    {
        String account = phoneNumText.getText().toString();
        String password = passText.getText().toString();
        if(!account.equals("")) {
            if(!password.equals("")) {
                SGSDK.getInstance().sendLogin(this, account, password, getAreaCode(phoneSpinner));
            }else
            {
                showHint(this, getResources().getString(R.string.String_114));
            }
        }else
        {
            showHint(this, getResources().getString(R.string.String_110));
        }
    }
    /**
     * Checks in the same order as phoneLogin, but an empty account name gets its own hint,
     * String_111.
     */
    protected void accountLogin()
    {
        String account = accText.getText().toString();
        String password = passText.getText().toString();
        if(!account.equals("")) {
            if(!password.equals("")) {
                SGSDK.getInstance().sendLogin(this, account, password, "");
            }else
            {
                showHint(this, getResources().getString(R.string.String_114));
            }
        }else
        {
            showHint(this, getResources().getString(R.string.String_111));
        }
    }
    /**
     * Sign-up, like password recovery in DoFind, is passed to SGSDK without calling finish on this
     * screen.
     */
    protected void DoCreate(View v){
        SGSDK.getInstance().signUp();
    }
    private void DoFind(View v){
        SGSDK.getInstance().forgetPassword();
    }

}
