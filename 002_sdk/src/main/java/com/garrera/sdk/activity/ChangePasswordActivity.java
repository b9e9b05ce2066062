/*
 * Collects the current password, a new password and its confirmation, checks them in a fixed
 * order, and passes the current and new passwords to SGSDK.sendChangePassword. From onCreate to
 * onDestroy the instance is held in the SGSDK singleton's ActivityChangePassword field.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

public class ChangePasswordActivity extends SGActivity {

	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_change_password);  
        
        initResoulation();        
        initUI();
        // Registered after initUI so SGSDK can reach a fully wired screen. onDestroy clears the
        // field so the singleton does not keep a finished activity.
        SGSDK.getInstance().ActivityChangePassword = this; 
    }

	@Override
	protected void onDestroy() {
		SGSDK.getInstance().ActivityChangePassword=null;
		super.onDestroy();
	}
	

	private void initUI()
	{
	//Close
		int rid = getIdByName(getApplication(), "id", "btn_close");
		ImageButton aBtn = (ImageButton)findViewById(rid);
		aBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChangePasswordActivity.this.finish();
			}
		});	
			
	//Submit		
		rid = getIdByName(getApplication(), "id", "btn_submit");
		aBtn = (ImageButton)findViewById(rid);
		aBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSubmit();
			}
		});						
	}
	
	
	/**
	 * Checks stop at the first failure, each showing one hint and returning without sending: empty
	 * current password, empty new password, a new password that is too short, then a confirmation
	 * mismatch.
	 */
	private void onSubmit()
	{
	//current password
		int rid = getIdByName(getApplication(), "id", "edit_password");
		EditText edit = (EditText)findViewById(rid);
		String password = edit.getText().toString();
		
		if(password==null || password.equals("")) {
			showHint(this, getResources().getString(R.string.String_119));
			return;
		}
		
	//new password
		rid = getIdByName(getApplication(), "id", "edit_new_password");
		edit = (EditText)findViewById(rid);
		String newPassword = edit.getText().toString();
		
		if(newPassword==null || newPassword.equals("")) {
			showHint(this, getResources().getString(R.string.String_112));
			return;
		}
		
		// A length of 5 or less is rejected, so "abcde" fails and "abcdef" passes, the same
		// more-than-5 rule CreateActivity uses for its password icon.
		if(newPassword.length()<=5) {
			showHint(this, getResources().getString(R.string.String_095));
			return;
		}
		
		rid = getIdByName(getApplication(), "id", "edit_confirm");
		edit = (EditText)findViewById(rid);
		String confirm = edit.getText().toString();
		
		// Exact equals comparison. Because newPassword is already known to be non-empty, an empty
		// confirmation also fails here.
		if(!newPassword.equals(confirm)) {
			showHint(this, getResources().getString(R.string.String_115));
			return;
		}
		
	//send change passowrd	
		SGSDK.getInstance().sendChangePassword(this, password, newPassword);
	}
	
}
