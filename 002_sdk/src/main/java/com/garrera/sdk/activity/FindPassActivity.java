/*
 * Password-recovery screen that sends one account identifier to SGSDK.sendForgotPassword: either a
 * phone number with the spinner's area code or an email address. initUI wires the close and submit
 * buttons and picks the visible form, and onSend reads only that form's field. The instance is
 * held in SGSDK's ActivityForgotPassword field from onCreate to onDestroy.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

/**
 * Password-recovery screen. loginKind Phone shows the phone form; any other value shows the email
 * form.
 */
public class FindPassActivity extends SGActivity {
	private RelativeLayout acclayout;
	private RelativeLayout phonelayout;
	
	
	private EditText accText;
	private EditText phoneNumText;
	/**
	 * Assigned only when loginKind is Phone. onSend reads it only in that same branch.
	 */
	private Spinner phoneSpinner;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
        
        initResoulation();
        initUI();
        
        SGSDK.getInstance().ActivityForgotPassword = this;
	}

	@Override
	protected void onDestroy() {
		SGSDK.getInstance().ActivityForgotPassword = null;
		super.onDestroy();
	}

	
	private void initUI() {
		//Close
		int rid = getIdByName(getApplication(), "id", "findPass_btn");
		ImageButton aBtn = (ImageButton)findViewById(rid);
		aBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FindPassActivity.this.finish();
			}
		});		
		
	//email account Layout 
		rid = getIdByName(getApplication(), "id", "layout_findpass_004");
		acclayout = (RelativeLayout)findViewById(rid);
		
	//Phone account Layout
		rid = getIdByName(getApplication(), "id", "layout_findpass_003");
		phonelayout = (RelativeLayout)findViewById(rid);	
		
	//submit
		rid = getIdByName(getApplication(), "id", "Btn_findpass_002");
		aBtn = (ImageButton)findViewById(rid);
		aBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSend(v);
			}
		});
		
	//Email Edit
		rid = getIdByName(getApplication(), "id", "eText_findpass_001");
		accText = (EditText)findViewById(rid);	
		
	//phone	account edit Text
		rid = getIdByName(getApplication(), "id", "eText_findpass_003");
		phoneNumText = (EditText)findViewById(rid);			
		
		if(loginKind == ELoginKind.Phone) {
			// INVISIBLE rather than GONE keeps the hidden form's space in the layout.
			acclayout.setVisibility(View.INVISIBLE);
			phonelayout.setVisibility(View.VISIBLE);
			
	//phone spinner
			phoneSpinner = (Spinner)findViewById(getIdByName(getApplication(), "id", "spinner_findpass"));	
			// Prepared with SGActivity's initSpinner before onSend reads the area code from it
			// through getAreaCode.
			initSpinner(phoneSpinner);				
		}
		else {
			acclayout.setVisibility(View.VISIBLE);
			phonelayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private void onSend(View v)
	{
	//phone
		if(loginKind == ELoginKind.Phone) {
			String account = phoneNumText.getText().toString();			
			// Only emptiness is checked here. Unlike the signup screen, no phone-number check runs
			// before sending.
			if(!account.equals("")) {
					SGSDK.getInstance().sendForgotPassword(this, account, getAreaCode(phoneSpinner));
			}
			else {
				showHint(this, getResources().getString(R.string.String_110));
			}
		}
	//email	
		else {
			String account = accText.getText().toString();			
			// The email branch passes an empty area code and sends any non-empty text without
			// looking for "@" or ".".
			if(!account.equals("")) {
					SGSDK.getInstance().sendForgotPassword(this, account, "");
			}
			else {
				showHint(this, getResources().getString(R.string.String_111));
			}
		}
	}

}
