/*
 * Signup screen that validates input as keys are pressed, requests a confirmation code and submits
 * the account with SGSDK.sendSignup. Key listeners call the check methods, which only update the
 * shared status icons. The code buttons call onEmailCode or onPhoneCode, which set isSendCheckCode
 * and start a countdown driven by timerRun on a Handler. The submit buttons call onEmail or
 * onPhone, which validate again and show one hint per failure. Both submit paths require isCheck,
 * which either agreement checkbox toggles, and the instance is kept in SGSDK.ActivityCreate
 * between onCreate and onDestroy.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

/**
 * Signup screen with an email form and a phone form. loginKind Phone shows the phone form; any other
 * value shows the email form. Both forms share the four status icons, iconAccount to iconConfirm.
 */
public class CreateActivity extends SGActivity {
	
	/**
	 * Agreement state, true at start. Both checkboxes toggle this one flag, and onEmail and
	 * onPhone refuse to submit while it is false.
	 */
	private boolean isCheck = true;
	/**
	 * True from a successful code request until the countdown reaches zero. While it is set,
	 * further code requests show a hint instead of sending, and focusing a code field shows no
	 * hint.
	 */
	private boolean isSendCheckCode = false;
	
	private EditText editEmail;
	private EditText editEmailCode;
	private EditText editEmailPassword;
	private EditText editEmailConfirm;

	private EditText editPhone;
	private EditText editPhoneCode;
	private EditText editPhonePassword;
	private EditText editPhoneConfirm;
	
	private ImageView iconAccount;
	private ImageView iconCode;
	private ImageView iconPassword;
	private ImageView iconConfirm;
	
	/**
	 * Points at either the phone or the email countdown label, chosen by loginKind at the end of
	 * initUI.
	 */
	private TextView labelCodeCD;
	
	/**
	 * Created during construction with the constructing thread's looper, which is the main thread
	 * for an activity, so timerRun can update views directly.
	 */
	private Handler timer = new Handler();
	/**
	 * Seconds left in the current countdown. countdowntime sets it to 180 and each tick lowers it
	 * by one.
	 */
	private int time_sec;
	

	
	protected Spinner spinnerPhone;
	
    /**
     * Drawable ids resolved once in initUI. Elsewhere, passing 0 to setImageResource clears an
     * icon instead of using either image.
     */
    private int  imgOK;
    private int  imgError;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_create);
        initResoulation();
        initUI();
        
        SGSDK.getInstance().ActivityCreate = this;
    }

	@Override
	protected void onDestroy() {
		SGSDK.getInstance().ActivityCreate = null;
		// Removing the pending tick stops timerRun from updating views or showing a hint after
		// this activity is destroyed.
		timer.removeCallbacks(timerRun);
		
		super.onDestroy();
	}    
	
	
	private void initUI()
	{
		imgOK = getIdByName(getApplication(), "drawable", "input_ok");
		imgError = getIdByName(getApplication(), "drawable", "input_alert");
		
	//account icon
		int rid = getIdByName(getApplication(), "id", "iView_Create010");
		iconAccount = (ImageView)findViewById(rid);
	//code icon
		rid = getIdByName(getApplication(), "id", "iView_Create011");
		iconCode = (ImageView)findViewById(rid);
	//password icon
		rid = getIdByName(getApplication(), "id", "iView_Create012");
		iconPassword = (ImageView)findViewById(rid);
	//confirmation icon
		rid = getIdByName(getApplication(), "id", "iView_Create013");
		iconConfirm = (ImageView)findViewById(rid);
				
	//email account Edit 
		rid = getIdByName(getApplication(), "id", "Edit_Create001");
		editEmail = (EditText)findViewById(rid);
		// Each key listener returns false, so the key is not consumed and the EditText still
		// handles it. The check runs on every key event delivered to the listener.
		editEmail.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkEmail();
				return false;
			}
		});			
		
	//email code
		rid = getIdByName(getApplication(), "id", "edit_email_code");
		editEmailCode = (EditText)findViewById(rid);
		editEmailCode.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkEmailCode();
				return false;
			}
		});
		// Focusing either code field runs codeHint, which only shows something before a code has
		// been requested.
		editEmailCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					codeHint();
				}
			}
		});
		
	//email Password
		rid = getIdByName(getApplication(), "id", "Edit_Create002");
		editEmailPassword = (EditText)findViewById(rid);
		editEmailPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkEmailPassword();
				return false;
			}
		});	
		
	//email comfirm
		rid = getIdByName(getApplication(), "id", "Edit_Create007");
		editEmailConfirm = (EditText)findViewById(rid);
		// The confirm field reuses checkEmailPassword, so editing either password field refreshes
		// both the password icon and the confirmation icon.
		editEmailConfirm.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkEmailPassword();
				return false;
			}
		});			
			
	//phone account edit
		rid = getIdByName(getApplication(), "id", "Edit_Create003");
		editPhone = (EditText)findViewById(rid);
		editPhone.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkPhone();
				return false;
			}
		});		
		
	//phone code
		rid = getIdByName(getApplication(), "id", "Edit_Create004");
		editPhoneCode = (EditText)findViewById(rid);
		editPhoneCode.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkPhoneCode();
				return false;
			}
		});		
		editPhoneCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					codeHint();
				}
			}
		});			
		
	//phone password	
		rid = getIdByName(getApplication(), "id", "Edit_Create005");
		editPhonePassword = (EditText)findViewById(rid);
		editPhonePassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkPhonePassword();
				return false;
			}
		});	
		
	//phone confirm	
		rid = getIdByName(getApplication(), "id", "Edit_Create006");
		editPhoneConfirm = (EditText)findViewById(rid);
		editPhoneConfirm.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkPhonePassword();
				return false;
			}
		});			
		
	//Close	
		rid = getIdByName(getApplication(), "id", "create_btn");
		ImageButton abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CreateActivity.this.finish();
			}
		});
		
	//Email Create
		rid = getIdByName(getApplication(), "id", "Btn_Create001");
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEmail();
			}
		});
		
	//phone Create
		rid = getIdByName(getApplication(), "id", "Btn_Create003");
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPhone();		
			}
		});
		
	//send email coede
		rid = getIdByName(getApplication(), "id", "btn_email_code");
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onEmailCode();
				}
		});
		
	//send phone code	
		rid = getIdByName(getApplication(), "id", "btn_phone_code");
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onPhoneCode();
				}
		});		
		
	//checkBox 
		rid = getIdByName(getApplication(), "id", "cbx_create");
		// Both checkboxes call onAgree with the clicked button. Each toggles the same isCheck flag
		// but only changes its own image.
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onAgree(v);
				}
		});	
		
	//checkBox2
		rid = getIdByName(getApplication(), "id", "cbx_create2");
		abtn = (ImageButton)findViewById(rid);
		abtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onAgree(v);
				}
		});			
		
	//terms of service
		rid = getIdByName(getApplication(), "id", "textView2");
		TextView aview = (TextView)findViewById(rid);
		aview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DoSeeWeb();
				}
		});			

		// A second terms label opens the same page through DoSeeWeb.
		rid = getIdByName(getApplication(), "id", "textView12");
		aview = (TextView)findViewById(rid);
		aview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					DoSeeWeb();						
				}
		});				
			
	//email account Layout 
		rid = getIdByName(getApplication(), "id", "layout_create001");
		LinearLayout acclayout = (LinearLayout)findViewById(rid);
		
	//Phone account Layout
		rid = getIdByName(getApplication(), "id", "layout_create002");
		LinearLayout phonelayout = (LinearLayout)findViewById(rid);
		
		rid = getIdByName(getApplication(), "id", "title_create");
		TextView bview = (TextView)findViewById(rid);
		
		// spinnerPhone is assigned only in this branch, together with its selection listener and
		// the phone countdown label.
		if(loginKind == ELoginKind.Phone) {
	//phone spinner
			rid = getIdByName(getApplication(), "id", "spinner_Create");
			spinnerPhone = (Spinner)findViewById(rid);
			initSpinner(spinnerPhone);	
			
			// Changing the area code runs checkPhone again so the account icon reflects the number
			// under the new code.
			spinnerPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					checkPhone();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});			
	
	//count down time label
			rid = getIdByName(getApplication(), "id", "text_phone_code_cd");
			labelCodeCD = (TextView)findViewById(rid);
			
			// The int overload of setText treats the value as a string resource id.
			bview.setText(getIdByName(getApplication(), "string", "String_059"));
			
			phonelayout.setVisibility(View.VISIBLE);
			acclayout.setVisibility(View.INVISIBLE);
		}
		else {
	//count down time label
			rid = getIdByName(getApplication(), "id", "text_email_code_cd");
			labelCodeCD = (TextView)findViewById(rid);		
			
			bview.setText(getIdByName(getApplication(), "string", "String_058"));
			
			phonelayout.setVisibility(View.INVISIBLE);
			acclayout.setVisibility(View.VISIBLE);
		}			
	}
	
	/**
	 * The hint depends on the active form and is skipped once isSendCheckCode is set.
	 */
	private void codeHint()
	{
		if(!isSendCheckCode) {
			if(loginKind == ELoginKind.Phone) {
				showHint(this, getResources().getString(R.string.String_034));
			}
			else {
				showHint(this, getResources().getString(R.string.String_035));
			}
		}
	}
	
	private void DoSeeWeb()
	{	
		// Opens the terms page by appending "/termsofservice" to SGSDK's AppWebSite.
		SGSDK.getInstance().startOutsideWeb(this, SGSDK.getInstance().AppWebSite + "/termsofservice");
	}
	
	private void checkEmail()
	{
		String account = editEmail.getText().toString();
		if(!account.equals("") &&
				account.contains("@") &&
				account.contains(".")
				) 
		{ iconAccount.setImageResource(imgOK); }
		else
		{ iconAccount.setImageResource(0); }			
	}
	
	/**
	 * Clears the icon first. For an empty number it leaves the icon blank and returns false;
	 * otherwise checkPhoneNumber sets the icon and supplies the result. onPhoneCode uses that
	 * result to decide whether to send.
	 */
	private boolean checkPhone()
	{
		boolean flag = false;
		String account = editPhone.getText().toString();		
		iconAccount.setImageResource(0);
		if(account.equals("")) {  }
		else {
			flag = checkPhoneNumber(spinnerPhone, account,
					iconAccount, imgOK, imgError);
		}
		return flag;
	}	
	
	
	private void checkEmailCode()
	{
		String code = editEmailCode.getText().toString();
		// Only exactly six characters earns the OK image. Five or seven characters clear the icon,
		// and the error image is never used here.
		if(code.length()==6)
		{ iconCode.setImageResource(imgOK); }
		else
		{ iconCode.setImageResource(0); }		
	}
	
	private void checkPhoneCode()
	{
		String code = editPhoneCode.getText().toString();
		if(code.length()==6)
		{ iconCode.setImageResource(imgOK); }
		else
		{ iconCode.setImageResource(0); }
	}
		
	private void checkEmailPassword()
	{
		String password_1 = editEmailPassword.getText().toString();
		String password_2 = editEmailConfirm.getText().toString();		
		// The password is OK only at more than five characters: length 6 passes, length 5 clears
		// the icon. The confirm icon is blank while empty, shows the error image on any mismatch
		// and the OK image on an exact match.
		if(password_1.length()>5)
		{ iconPassword.setImageResource(imgOK); }
		else
		{ iconPassword.setImageResource(0); }
		
		if(password_2.equals(""))
		{ iconConfirm.setImageResource(0); }
		else
		{ 
			if(!password_2.equals(password_1)) {
				iconConfirm.setImageResource(imgError);
			}
			else {
				iconConfirm.setImageResource(imgOK);
			}
		}			
	}	
	
	/**
	 * Same rules as checkEmailPassword, applied to the phone form's two fields.
	 */
	private void checkPhonePassword()
	{
		String password_1 = editPhonePassword.getText().toString();
		String password_2 = editPhoneConfirm.getText().toString();		
		if(password_1.length()>5)
		{ iconPassword.setImageResource(imgOK); }
		else
		{ iconPassword.setImageResource(0); }
		
		if(password_2.equals(""))
		{ iconConfirm.setImageResource(0); }
		else
		{ 
			if(!password_2.equals(password_1)) {
				iconConfirm.setImageResource(imgError);
			}
			else {
				iconConfirm.setImageResource(imgOK);
			}
		}			
	}	
	
	/**
	 * Toggles isCheck and switches the clicked button between the checkbox_normal and
	 * checkbox_active images.
	 */
	private void onAgree(View v)
	{	
		ImageButton btn = (ImageButton)v;
		if(isCheck)
		{	
			isCheck = false;
			btn.setImageResource(getIdByName(getApplication(), "drawable", "checkbox_normal"));
		}
		else
		{
			isCheck = true;
			btn.setImageResource(getIdByName(getApplication(), "drawable", "checkbox_active"));
		}			
	}
		
	private void onEmailCode()
	{	
		// isSendCheckCode blocks a second request until timerRun clears it at zero.
		if(!isSendCheckCode) {
			String account = editEmail.getText().toString();
			if(!account.equals("")) 
			{
				if(!account.contains("@") ||
					!account.contains(".")) 
				{
					showHint(this, getResources().getString(R.string.String_111));
				}
				else 
				{
					// The flag is set and the countdown started right after sendConfirmCode is
					// called. The email request passes an empty area code.
					isSendCheckCode = true;
					SGSDK.getInstance().sendConfirmCode(this, account, "");
					countdowntime();
				}
			}
			else {
				showHint(this, getResources().getString(R.string.String_111));
			}
		}
		else {
			 showHint(this, getResources().getString(R.string.String_064));
		}		
	}
	
	private void onPhoneCode()
	{	
		if(!isSendCheckCode) {
			String account = editPhone.getText().toString();
			if(!account.equals(""))
			{
				// checkPhone both validates the number and refreshes the account icon. A failing
				// number shows the String_033 hint and sends nothing.
				if(checkPhone()) {
					isSendCheckCode = true;
					SGSDK.getInstance().sendConfirmCode(this, account, getAreaCode(spinnerPhone));
					countdowntime();
				}
				else 
				{
					showHint(this, getResources().getString(R.string.String_033));
				}
				
			}
			else {
				showHint(this, getResources().getString(R.string.String_110));
			}
		}
		else {
			 showHint(this, getResources().getString(R.string.String_064));
		}		
	}
	
	/**
	 * Submits the email form only after checks in this order, stopping at the first failure:
	 * agreement, empty account, missing "@" or ".", empty code, empty password, then confirmation
	 * mismatch.
	 */
	protected void onEmail()
	{
		if(isCheck)
		{
			String account = editEmail.getText().toString();
			String code = editEmailCode.getText().toString();
			String password_1 = editEmailPassword.getText().toString();
			String password_2 = editEmailConfirm.getText().toString();
			
			if(account.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_111));
			}
			else if(!account.contains("@") ||
					!account.contains(".")) 
			{
				showHint(this, getResources().getString(R.string.String_111));
			}
			else if(code.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_098));
			}
			else if(password_1.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_114));
			}
			else if(!password_1.equals(password_2))
			{
				showHint(this, getResources().getString(R.string.String_115));
			}
			else
			{
				SGSDK.getInstance().sendSignup(this, account, password_1, code, "");
			}
		}
		else {
			showHint(this, getResources().getString(R.string.String_139));
		}
	}
	
	/**
	 * Same order as onEmail, but only emptiness is checked for the number. The spinner's area code
	 * is passed with the signup.
	 */
	protected void onPhone()
	{
		if(isCheck)
		{
			String account = editPhone.getText().toString();
			String code = editPhoneCode.getText().toString();
			String password_1 = editPhonePassword.getText().toString();
			String password_2 = editPhoneConfirm.getText().toString();
			
			if(account.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_110));
			}
			else if(code.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_117));
			}
			else if(password_1.equals(""))
			{
				showHint(this, getResources().getString(R.string.String_114));
			}
			else if(!password_1.equals(password_2))
			{
				showHint(this, getResources().getString(R.string.String_115));
			}
			else
			{
				SGSDK.getInstance().sendSignup(this, account, password_1, code, getAreaCode(spinnerPhone));
			}
		}
		else {
			showHint(this, getResources().getString(R.string.String_139));
		}		
	}
	
	/**
	 * Starts 180 one-second ticks, about three minutes. Removing any pending tick first keeps a
	 * restart from running two tick chains at once.
	 */
	private void countdowntime()
	{
		time_sec = 180;
		labelCodeCD.setText(Integer.toString(time_sec));
		timer.removeCallbacks(timerRun);
		timer.postDelayed(timerRun, 1000);	
	}
	
	/**
	 * Each tick lowers and shows time_sec while a code is pending. For example, 180 shows 179
	 * after one second. After 180 ticks it shows 0, clears isSendCheckCode, replaces the number
	 * with the resend label for the active form and shows a hint.
	 */
	private final Runnable timerRun = new Runnable() {
	    public void run() {
	    	if(isSendCheckCode) {
	    		time_sec--;
	    		labelCodeCD.setText(Integer.toString(time_sec));
	    		// The next tick is posted before the zero check. At 0 the flag is cleared, so that
	    		// last posted tick does nothing, and a new countdown removes it.
	    		timer.postDelayed(this, 1000);
	    		if(time_sec<=0) {
	    			isSendCheckCode = false;
	    			if(loginKind == ELoginKind.Phone) {
	    				labelCodeCD.setText(R.string.String_030);
	    			}
	    			else {
	    				labelCodeCD.setText(R.string.String_070);
	    			}
	    			// The hint goes to the activity stored in SGSDK.ActivityCreate. That is this
	    			// instance while it is alive, because onDestroy removes pending ticks before
	    			// the field is cleared.
	    			showHint(SGSDK.getInstance().ActivityCreate, 
	    					getResources().getString(R.string.String_031));
	    		}
        	}
       }         
    };	

}
