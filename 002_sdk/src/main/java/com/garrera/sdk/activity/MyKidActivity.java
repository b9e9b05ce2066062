/*
 * Edits one child's profile (name, birthday, sex and face picture) across four child slots and
 * hands the result to SGSDK.sendMyKid. onCreate resolves resources and views, then pulls the child
 * list and selected index from SGSDK. setKidData copies the selected child into mKid and the index
 * fields, resetSexUI repaints the theme chosen by mSex, and setKidUI fills the form. Tapping a
 * slot, a sex or a face updates these fields and repaints. onSave checks the form and sends it,
 * asking for confirmation first when children already exist.
 */
package com.garrera.sdk.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrera.sdk.R;
import com.garrera.sdk.SGChild;
import com.garrera.sdk.SGSDK;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyKidActivity extends SGActivity{

	private RelativeLayout uiTitleBar;
	
	/**
	 * Six face choices; button i stands for face number i + 1, which becomes mSelectFaceIndex and
	 * the "kid<n>" drawable name.
	 */
	private ImageButton[] buttonFaces = new ImageButton[6];
	/**
	 * Four child slots; slot i shows drawable "n<i+1>" when a child exists at that list position,
	 * otherwise the add picture.
	 */
	private ImageButton[] buttonKids = new ImageButton[4];
	
	private LinearLayout uiOpenFace;
	private LinearLayout uiSelectFace;
	
	private LinearLayout uiBG;
	private ImageView imgEdit;
	private ImageView imgDateDown;
	
	private TextView textName;
	private TextView textBirthday;
	private ImageButton buttonBirthday;
	private ImageButton buttonSelectFace;
	
	private RadioGroup radioGroupSex;
	private RadioButton[] buttonSex = new RadioButton[2];
	
	private DatePickerDialog.OnDateSetListener dateListener;
	private Calendar myCalendar = Calendar.getInstance();
	
	/**
	 * 0 or 1, used as the index into every two-element theme array below; 1 corresponds to the Sex
	 * code "2" both when loading and when sending.
	 */
	private int mSex = 0;
	/**
	 * Chosen face number 1 to 6, or 0 when none is chosen; onSave refuses to send while it is 0.
	 */
	private int mSelectFaceIndex = 0;
	/**
	 * Position of the edited child in mChildren and in buttonKids; a value equal to the list size
	 * means a new child in the next free slot.
	 */
	private int mSelectKidIndex = -1;
	
	/**
	 * Filled by onSave so the confirmation dialog's callback sends the values that passed the
	 * checks when Save was tapped; -1 means no existing child is targeted.
	 */
	private int mSendIndex = -1;
	private String mSendSex = "";
	private String mSendName = "";
	private String mSendBirthday = "";
	
	/**
	 * Working copy of the selected child; setKidData overwrites its fields instead of replacing
	 * the object.
	 */
	private SGChild mKid = new SGChild();
	private List<SGChild> mChildren;
	
	/**
	 * Resource ids and colours resolved once in initUI; in each pair, index 0 holds the "_b" or
	 * first entry and index 1 the "_g" or second, picked by mSex.
	 */
	private int imgAdd;
	private Drawable[] imgBG = new Drawable[2];
	private int[] xmlRadio = new int[2];
	private int[] imgFrame = new int[2];
	private int[] imgSelectFace = new int[2];
	private int[] colorTitle = new int[2];
	private int[] colorDateDown = new int[2];
	private int[] colorKidBtnNormal = new int[2];
	private int[] colorKidBtnSelect = new int[2];
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_kid);

        // Resources and views must be resolved before setChildren, because resetSexUI paints them
        // straight away.
        initResoulation();
        initUI();
        
        setChildren(SGSDK.getInstance().getChildren(), SGSDK.getInstance().getKidIndex());
        // setChildren does not touch the text fields or face picture, so setKidUI is needed
        // afterwards to fill them.
        setKidUI();

        // Registered so SDK code can reach this screen; onDestroy clears it again.
        SGSDK.getInstance().ActivityMyKid = this;
    }
	
	protected void onDestroy() {
		SGSDK.getInstance().ActivityMyKid = null;
	 	super.onDestroy();
	}
	
	/**
	 * Looks up every drawable, id and colour by name through getIdByName and attaches the click
	 * handlers; each named view must exist in the layout, since listeners are set on the lookup
	 * result directly.
	 */
	private void initUI() {
		imgAdd = getIdByName(getApplication(), "drawable", "na");
		imgBG[0] = getDrable(this, getIdByName(getApplication(), "drawable", "data_bg_b"));
		imgBG[1] = getDrable(this, getIdByName(getApplication(), "drawable", "data_bg_g"));
    	imgFrame[0] = getIdByName(getApplication(), "drawable", "input_bg_b");
    	imgFrame[1] = getIdByName(getApplication(), "drawable", "input_bg_g");
    	xmlRadio[0] = getIdByName(getApplication(), "drawable", "ui_radio_b");
    	xmlRadio[1] = getIdByName(getApplication(), "drawable", "ui_radio_g");
    	imgSelectFace[0] = getIdByName(getApplication(), "drawable", "kid_add_b");
    	imgSelectFace[1] = getIdByName(getApplication(), "drawable", "kid_add_g");
    	colorTitle[0] = getColor(129, 179, 211);
    	colorTitle[1] = getColor(218, 136, 213);
    	colorDateDown[0] = getColor(129, 179, 211);
    	colorDateDown[1] = getColor(180, 119, 203);
    	
    	colorKidBtnNormal[0] = getColor(195, 219, 234);
    	colorKidBtnNormal[1] = getColor(229, 207, 237);
    	colorKidBtnSelect[0] = getColor(93, 154, 192);
    	colorKidBtnSelect[1] = getColor(180, 119, 203);

    	ImageButton abtn;
    	int rid = getIdByName(getApplication(), "id", "btn_close");
        abtn = (ImageButton)findViewById(rid);
        abtn.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
           		finish();
           	}
        });

        rid = getIdByName(getApplication(), "id", "btn_account");
        abtn = (ImageButton)findViewById(rid);
        abtn.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
        		SGSDK.getInstance().myAccount();
           	}
        });
        
        rid = getIdByName(getApplication(), "id", "btn_select_date");
        buttonBirthday = (ImageButton)findViewById(rid);
        buttonBirthday.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
        		onOpenDate();
           	}
        });

        rid = getIdByName(getApplication(), "id", "btn_open_face");
        buttonSelectFace = (ImageButton)findViewById(rid);
        buttonSelectFace.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
        		onOpenFace();
           	}
        });

        rid = getIdByName(getApplication(), "id", "btn_save");
        abtn = (ImageButton)findViewById(rid);
        abtn.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View view) {
        		onSave();
           	}
        });
        
        buttonSex[0] = (RadioButton)findViewById(getIdByName(getApplication(), "id", "btn_sex1"));
        buttonSex[1] = (RadioButton)findViewById(getIdByName(getApplication(), "id", "btn_sex2"));
        
        rid = getIdByName(getApplication(), "id", "group_sex");
        radioGroupSex = (RadioGroup)findViewById(rid);
        radioGroupSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int id) {
        		onSex(id);
			}
        });
        
		uiTitleBar = (RelativeLayout)findViewById(getIdByName(getApplication(), "id", "toolbar_my_kid"));
        uiBG = (LinearLayout)findViewById(getIdByName(getApplication(), "id", "my_kid_bg"));
        imgEdit = (ImageView)findViewById(getIdByName(getApplication(), "id", "img_my_kid_edit1"));
        imgDateDown = (ImageView)findViewById(getIdByName(getApplication(), "id", "img_my_kid_date_down"));
        
        rid = getIdByName(getApplication(), "id", "ui_open_face");
        uiOpenFace = (LinearLayout)findViewById(rid);
        // The form starts with the face button shown and the six-face picker hidden; onOpenFace
        // and onSelectFace swap the two.
        uiOpenFace.setVisibility(View.VISIBLE);
        rid = getIdByName(getApplication(), "id", "ui_select_face");
        uiSelectFace = (LinearLayout)findViewById(rid);
        uiSelectFace.setVisibility(View.INVISIBLE);
        
        textName = (TextView)findViewById(getIdByName(getApplication(), "id", "text_kid_name"));
        textBirthday = (TextView)findViewById(getIdByName(getApplication(), "id", "text_birthday"));
        
        for(int i = 0; i < buttonFaces.length; i++) {
        	// Button ids run btn_face_1 to btn_face_6, one-based while the array is zero-based.
        	rid = getIdByName(getApplication(), "id", "btn_face_" + Integer.toString(i + 1));
        	buttonFaces[i] = (ImageButton)findViewById(rid);
        	buttonFaces[i].setOnClickListener(new View.OnClickListener() {
	           	public void onClick(View view) {
	        		onSelectFace(view);
	           	}
	        });
        }
        
        for(int i = 0; i < buttonKids.length; i++) {
        	buttonKids[i] = (ImageButton)findViewById(getIdByName(getApplication(), "id", "btn_kid" + Integer.toString(i + 1)));
        	buttonKids[i].setOnClickListener(new View.OnClickListener() {
	           	public void onClick(View view) {
	        		onSelectKid(view);
	           	}
	        });
        }

        // monthOfYear is zero-based like Calendar.MONTH, so it is passed straight to onSelectDate.
        dateListener = new DatePickerDialog.OnDateSetListener() {
	          @Override
	          public void onDateSet(DatePicker view, int year, int monthOfYear,
	              int dayOfMonth) {
	        	  onSelectDate(year, monthOfYear, dayOfMonth);
	          }
	    };
	}
	
	/**
	 * Replaces the child list and the selected index, then reloads mKid and repaints the theme.
	 * The name, birthday and face views are left as they are, so a caller that needs them
	 * refreshed also calls setKidUI, as onCreate does.
	 */
	public void setChildren(List<SGChild> children, int index) {
		mSex = 0;
		mChildren = children;
		mSelectKidIndex = index;
		// With a null or empty list the account button is hidden.
		if((children == null) || (children.size() == 0)) {
			ImageButton btn;
			btn = (ImageButton)findViewById(getIdByName(getApplication(), "id", "btn_account"));
			if(btn != null) btn.setVisibility(View.INVISIBLE);
		}
		
		setKidData();
		resetSexUI();
	}
	
	/**
	 * Clears mKid and resets sex and face to defaults, then copies the child at mSelectKidIndex
	 * when that index is inside the list. With three children, index 2 copies child 2, while index
	 * 3 (a new slot) keeps the cleared values. mKid.Sex is not cleared, so it keeps its previous
	 * value in that case.
	 */
	private void setKidData() {
		try {
			mKid.Name = "";
			mKid.Birthday = "";
			mKid.Face = "";
			mSex = 0;
			mSelectFaceIndex = 0;
			if((mChildren != null) && (mSelectKidIndex >= 0) && (mSelectKidIndex < mChildren.size())) {
				SGChild kid = mChildren.get(mSelectKidIndex);
				mKid.Name = kid.Name;
				mKid.Sex = kid.Sex;
				mKid.Birthday = kid.Birthday;
				mKid.Face = kid.Face;
				// Face is held as a number string such as "4". If it is not numeric, parseInt
				// throws, the catch ends the copy, and mSex stays 0 even when Sex is "2".
				mSelectFaceIndex = Integer.parseInt(mKid.Face);
						
				if(mKid.Sex.equals("2")) mSex = 1;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Applies the mSex theme to the title bar, background, input frames, date arrow and radio
	 * drawables, then re-tints the four slot buttons.
	 */
	private void resetSexUI() {
		uiTitleBar.setBackgroundColor(colorTitle[mSex]);
		uiBG.setBackground(imgBG[mSex]);
		imgEdit.setImageResource(imgFrame[mSex]);
		buttonBirthday.setImageResource(imgFrame[mSex]);
		imgDateDown.setColorFilter(colorDateDown[mSex]);
		
		for(int i = 0; i < buttonSex.length; i++) {
			buttonSex[i].setButtonDrawable(xmlRadio[mSex]);
		}
		// Checks the radio matching mSex; if that changes the checked button, the group listener
		// runs onSex, which sets the same mSex and repaints once more.
		buttonSex[mSex].toggle();
		
		// Only a form with no face chosen shows the add-face picture, redrawn in the new theme.
		if(mKid.Face.equals("") && (mSelectFaceIndex == 0)) {
			buttonSelectFace.setImageResource(imgSelectFace[mSex]);
		}
		
		// Filled slots are tinted by their own child's Sex and empty slots by the current theme.
		// With two children, slots 0 and 1 show n1 and n2, and slots 2 and 3 show the add picture.
		int num = 0;
		if(mChildren != null) num = mChildren.size();
		for(int i = 0; i < buttonKids.length; i++) {
			buttonKids[i].setColorFilter(colorKidBtnNormal[mSex]);
			if(i >= num) {
				buttonKids[i].setImageResource(imgAdd);
			} else {
				buttonKids[i].setImageResource(getIdByName(getApplication(), "drawable", "n" + Integer.toString(i + 1)));
				int sex = 0;
				if(mChildren.get(i).Sex.equals("2")) sex = 1;
				buttonKids[i].setColorFilter(colorKidBtnNormal[sex]);
			}
		}
		// An index of -1, or one past the four slots, falls back to highlighting slot 0.
		if((mSelectKidIndex >= 0) && (mSelectKidIndex < buttonKids.length)) {
			buttonKids[mSelectKidIndex].setColorFilter(colorKidBtnSelect[mSex]);
		} else {
			buttonKids[0].setColorFilter(colorKidBtnSelect[mSex]);
		}
	}
	
	/**
	 * Copies mKid into the form: the face picture "kid<Face>" (or the add picture when Face is
	 * empty), then the name, the birthday and the sex radio.
	 */
	private void setKidUI() {
		if(mKid.Face.equals("")) {
			buttonSelectFace.setImageResource(imgSelectFace[mSex]);
		} else {
			int rid = getIdByName(getApplication(), "drawable", "kid" + mKid.Face);
			// Only a positive id is applied, so a face name with no matching drawable leaves the
			// previous picture.
			if(rid > 0) buttonSelectFace.setImageResource(rid);
		}
		textName.setText(mKid.Name);
		textBirthday.setText(mKid.Birthday);
		buttonSex[mSex].toggle();
	}
	
	/**
	 * Writes the date as two-digit month/day/year, so 7 March 2015 becomes 03/07/15; onSave later
	 * reads this label text as the birthday.
	 */
	private void setBirthdayToEdit() {
	    String myFormat = "MM/dd/yy";
	    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
	    String str = sdf.format(myCalendar.getTime());

	    textBirthday.setText(str);
	}
	
	private void onSelectDate(int year, int monthOfYear, int dayOfMonth) {
		myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        
        setBirthdayToEdit();
	}
	
	private void onSex(int id) {
		mSex = 0;
		// The second radio gives 1; any other checked id gives 0.
		if(buttonSex[1].getId() == id) mSex = 1;
		resetSexUI();
	}
	
	/**
	 * The picker starts at myCalendar, which holds the current date until a date is picked; it is
	 * not parsed from a loaded birthday.
	 */
	private void onOpenDate() {
		new DatePickerDialog(this, dateListener, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	private void onOpenFace() {
		uiOpenFace.setVisibility(View.INVISIBLE);
		uiSelectFace.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Finds which of the six buttons was tapped (btn_face_3 gives 3), shows drawable kid3 on the
	 * face button and closes the picker.
	 */
	private void onSelectFace(View v) {
		mSelectFaceIndex = 0;
		for(int i = 0; i < buttonFaces.length; i++) {
			if(buttonFaces[i].getId() == v.getId()) {
				mSelectFaceIndex = i + 1;
				break;
			}
		}
		
		int rid = getIdByName(getApplication(), "drawable", "kid" + Integer.toString(mSelectFaceIndex));
		buttonSelectFace.setImageResource(rid);
		
		uiOpenFace.setVisibility(View.VISIBLE);
		uiSelectFace.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Tapping the already-selected slot does nothing. A slot beyond the first free one shows a
	 * hint: with two children, slots 0 to 2 can be chosen (2 starts a new child), while slot 3 is
	 * refused.
	 */
	private void onSelectKid(View v) {
		int index = -1;
		for(int i = 0; i < buttonKids.length; i++) {
			if(buttonKids[i].getId() == v.getId()) {
				index = i;
				break;
			}
		}
		
		if(mSelectKidIndex != index) {
			int num = 0;
			if(mChildren != null) num = mChildren.size();
			
			if(index > num) {
				showHint(this, getResources().getString(R.string.String_089));
			} else {
				mSelectKidIndex = index;
				// Order matters: setKidData loads the child and mSex, setKidUI fills the form from
				// mKid, and resetSexUI repaints for that sex.
				setKidData();
				setKidUI();
				resetSexUI();
			}
		}
	}
	
	/**
	 * Checks the name, then the face, then the birthday, showing the hint for the first that is
	 * empty. Only when all pass does it work out the slot and sex code to send.
	 */
	private void onSave() {
		mSendName = textName.getText().toString();
		if(!mSendName.equals("")) {
			if(mSelectFaceIndex > 0) {
				mSendBirthday = textBirthday.getText().toString();
				if(!mSendBirthday.equals("")) {
					mSendIndex = -1;
					// With three children, index 1 sends 1, and index 3 (a new slot) sends -1.
					if((mChildren != null) && (mChildren.size() > mSelectKidIndex)) {
						mSendIndex = mSelectKidIndex;
					}
					
					// Sex goes out as "1" or "2", the same codes setKidData and resetSexUI read.
					mSendSex = "1";
					if(mSex == 1) mSendSex = "2";

                    // When children already exist, sending waits for the dialog's positive button;
                    // with none stored it sends at once.
                    if((mChildren != null) && (mChildren.size() > 0)) {
                        int sid = getIdByName(getApplication(), "string", "String_032");
                        int okid = getIdByName(getApplication(), "string", "String_044");
                        int cid = getIdByName(getApplication(), "string", "String_045");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("")
                                .setMessage(sid)
                                .setNegativeButton(cid, null)
                                .setPositiveButton(okid, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The callback passes the activity registered in SGSDK and
                                        // reads mSelectFaceIndex at the moment of the tap.
                                        SGSDK.getInstance().sendMyKid(SGSDK.getInstance().ActivityMyKid, mSendName, mSendSex, mSendBirthday, Integer.toString(mSelectFaceIndex), mSendIndex);
                                    }
                                });
                        builder.show();
                    } else SGSDK.getInstance().sendMyKid(this, mSendName, mSendSex, mSendBirthday, Integer.toString(mSelectFaceIndex), mSendIndex);
				} else showHint(this, getResources().getString(R.string.String_090));
			} else showHint(this, getResources().getString(R.string.String_087));
		} else showHint(this, getResources().getString(R.string.String_083));
	}
}
