/*
 * Shows a gate that the user passes by tapping three randomly chosen digits in order. randomLock
 * shuffles 0 to 9 into randomNumbers and spells out the first three as words. Each tap disables
 * and tints its button, and 200 ms later timerRun compares it with the next expected digit. A
 * wrong digit reshuffles and re-enables every button. The third correct digit closes the activity
 * and either opens the kid screen or reports success through SGSDK.
 */
package com.garrera.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

import java.util.Random;

public class ParentalLockActivity extends SGActivity{
	
	/**
	 * Word for each digit, indexed by digit value.
	 */
	private String[] mNumbers; 
	private TextView textLock;
	private ImageButton[] buttonNumbers;
	
	/**
	 * Shuffled digits; only positions 0 to 2 form the code, and numIndex counts how many of them
	 * have been matched.
	 */
	private int[] randomNumbers;
	private int numIndex;
	/**
	 * Button position of the latest tap, which equals its digit because Btn0 to Btn9 are stored in
	 * order.
	 */
	private int selectedIndex;
	
	private int colorNumberNormal = getColor(129, 179, 212); // #81b3d4
	private int colorNumberSelect = getColor(48, 63, 159); // #303f9f

	/**
	 * Created while the activity is constructed on the UI thread, so the posted checks run on that
	 * thread.
	 */
	private Handler timer = new Handler();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_lock);

        mNumbers = getResources().getStringArray(R.array.Numbers);
        
        initResoulation();
        initUI();
        
        SGSDK.getInstance().ActivityParentalLock = this;
    }
	
	protected void onDestroy() {
		SGSDK.getInstance().ActivityParentalLock = null;
	 	super.onDestroy();
	}
	
	private void initUI() {
		try {
		    int rid = this.getIdByName(this.getApplication(), "id", "text_lock");
            textLock = (TextView)this.findViewById(rid);
			
			rid = this.getIdByName(this.getApplication(), "id", "ButtonClose");
            ImageButton abtn = (ImageButton)this.findViewById(rid);
            abtn.setOnClickListener(new View.OnClickListener() {
                public 	void onClick(View view) {
                	finish();
                }
            });
            
            randomNumbers = new int[10];
			buttonNumbers = new ImageButton[10];
			for(int i = 0; i < buttonNumbers.length; i++) {
				rid = this.getIdByName(this.getApplication(), "id", "Btn" + Integer.toString(i));
				buttonNumbers[i] = (ImageButton)this.findViewById(rid);
				buttonNumbers[i].setColorFilter(colorNumberNormal);
				buttonNumbers[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
        	            onNumber(view);
                    }
                });
			}
			
			randomLock();
		} catch (Exception ex) {
			this.showHint(this, ex.toString());
		}
	}
	
	private void onNumber(View v) {
		ImageButton btn = (ImageButton)v;
		// Disabling stops the same digit from being entered twice before the next reshuffle.
		btn.setEnabled(false);
		btn.setColorFilter(colorNumberSelect);
		
		for(int i = 0; i < buttonNumbers.length; i++) {
			if(buttonNumbers[i].getId() == v.getId()) {
				selectedIndex = i;
				break;
			}
		}
		
		// The check runs 200 ms later on this thread, so the selected tint shows first. It checks
		// this tap's digit, even when another tap comes in between.
		final int tapped = selectedIndex;
		timer.postDelayed(new Runnable() {
			public void run() {
				selectedIndex = tapped;
				timerRun.run();
			}
		}, 200);
	}
	
	private void randomLock() {
		numIndex = 0;
		
		for(int i = 0; i < randomNumbers.length; i++) {
			randomNumbers[i] = i;
		}
		
		// Swaps each position with a random one; the same loop resets each button to enabled and
		// untinted.
		Random rand = new Random();
		for(int i = 0; i < randomNumbers.length; i++) {
			int temp = randomNumbers[i];
			int j = rand.nextInt(randomNumbers.length);
			randomNumbers[i] = randomNumbers[j];
			randomNumbers[j] = temp;
			
			buttonNumbers[i].setEnabled(true);
			buttonNumbers[i].setColorFilter(colorNumberNormal);
		}
		
		// If the shuffle starts 7, 2, 9, the text is the words for seven and two joined by a
		// comma, then String_080, then the word for nine.
		textLock.setText(mNumbers[randomNumbers[0]] + ", " + mNumbers[randomNumbers[1]] + " " + getResources().getString(R.string.String_080) + " " + mNumbers[randomNumbers[2]]);
	}
	
	private final Runnable timerRun = new Runnable() {
	    @Override
	    public void run() {
	    	// A match moves on to the next code digit; any miss starts over with a new code, so
	    	// partial progress is lost.
	    	if(randomNumbers[numIndex] == selectedIndex) {
	    		numIndex++;
	    		if(numIndex >= 3) {
	    			finish();
	    			// SGSDK decides whether unlocking leads on to the kid screen or only reports
	    			// success.
	    			if(SGSDK.getInstance().isOpenMyKidAfterUnlock()) {
	    				SGSDK.getInstance().myKid();
	    			} else { 
	    				SGSDK.getInstance().sendParentalLockOK();
	    			}
	    		}
	    	} else {
	    		randomLock();
	    	}
	    }
	};
}
