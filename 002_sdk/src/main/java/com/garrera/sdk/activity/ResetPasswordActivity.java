/*
 * Collects a new password twice and passes it to SGSDK.sendResetPassword once it is non-empty, at
 * least six characters long and matched by the confirmation field. While alive the activity is
 * registered as SGSDK.ActivityResetPassword; the close button clears that reference before
 * finishing.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

public class ResetPasswordActivity extends SGActivity{

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initResoulation();
        initUI();
        
        SGSDK.getInstance().ActivityResetPassword = this;
    }
	
	protected void onDestroy() {
		SGSDK.getInstance().ActivityResetPassword = null;
	 	super.onDestroy();
	}
	
	private void initUI() {
		ImageButton aBtn;
		aBtn = (ImageButton)this.findViewById(getIdByName(getApplication(), "id", "btn_close"));
		aBtn.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
           		SGSDK.getInstance().ActivityResetPassword = null;
           		finish();
           	}
        });
		
		aBtn = (ImageButton)this.findViewById(getIdByName(getApplication(), "id", "btn_submit"));
		aBtn.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
           		onSubmit();
           	}
        });
	}
	
	private void onSubmit() {
		EditText edit;
		edit = (EditText)this.findViewById(getIdByName(getApplication(), "id", "edit_new_password"));
		String newPassword = edit.getText().toString();
		// An empty entry shows String_120 and one to five characters show String_095, so "abcde"
		// is refused and "abcdef" passes.
		if((newPassword == null) || (newPassword.equals(""))) {
			this.showHint(this, getResources().getString(R.string.String_120));
			return;
		} else if(newPassword.length() <= 5) {
			this.showHint(this, getResources().getString(R.string.String_095));
			return;
		}
		
		edit = (EditText)this.findViewById(getIdByName(getApplication(), "id", "edit_confirm"));
		String confirm = edit.getText().toString();
		// The comparison is exact and case-sensitive; on a mismatch only a hint is shown and
		// nothing is sent.
		if(newPassword.equals(confirm)) {
			SGSDK.getInstance().sendResetPassword(this, newPassword);
		} else {
			this.showHint(this, getResources().getString(R.string.String_115));
		}
	}
}
