/*
 * Serves as a base Activity for the SDK's screens, giving them shared window sizing, phone-number
 * entry helpers and resource lookups. Each instance adds its toString() value to a static list on
 * create and removes it on destroy, and SGSDK is told the SDK UI closed when that list empties.
 * The phone helpers share one index order: getCountryIndex and getCountryByArea produce it,
 * initSpinner preselects it, and checkPhoneNumber and getAreaCode read the spinner position
 * against it.
 */
package com.garrera.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrera.sdk.R;
import com.garrera.sdk.SGSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SGActivity extends Activity {

    /**
     * Integer constants rather than an enum; loginKind holds one of them and starts at None (0).
     */
    public interface ELoginKind{
            int None = 0;
            int Fast = 1;
            int Phone = 2;
            int Mail = 3;
            int Account = 4;
            int FB = 5;
            int WeChat = 6;
    }
    public static int loginKind = ELoginKind.None;

    /**
     * One Toast shared by every showHint call, created on first use and reused afterwards.
     */
    private static Toast mToast = null;   

    /**
     * Static, so it spans every live instance of this class and its subclasses; entries are
     * toString() values, not the activities themselves.
     */
    private static List<String> activityStack = new ArrayList<String>();
    private void registerActivity() {
        final String cls = this.toString();
        activityStack.add(cls);
    }
    private void unregisterActivity() {
        final String cls = this.toString();
        // indexOf then remove(int) drops one matching entry; an instance that was never registered
        // is ignored and cannot trigger the close callback.
        int i = activityStack.indexOf(cls);
        if (i >= 0){
            activityStack.remove(i);

            if (activityStack.size() == 0) {
                SGSDK.getInstance().onSDKUIClosed();
            }
        }
    }

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Keeps the soft keyboard hidden when the window first gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        registerActivity();
        
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterActivity();
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes only this activity and returns false; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		    return false;
		}else{
			return  super.onKeyDown(keyCode, event);
		}
	}   

    /**
     * Sizes the window to three quarters of the display in each dimension, e.g. 1080x1920 gives
     * 810x1440, keeps it fully opaque and, with dimAmount 0, leaves what is behind it undimmed.
     */
    public void initResoulation(){
		Display display = getWindowManager().getDefaultDisplay();
        int width;
        int height;
		
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
		
        //宽度和高度设定為螢幕的3/4
		WindowManager.LayoutParams p = getWindow().getAttributes(); 
        p.height = (int) (height * 0.75); 	 
        p.width = (int) (width * 0.75);
        //设定透明度
        p.alpha = 1.0f;     // 设置本身透明度
        p.dimAmount = 0.0f; // 设置黑暗度
        
		getWindow().setAttributes(p);     //设置生效
	}
    
	/**
	 * Fills the spinner from one of two string-array resources depending on isChinaVersion, then
	 * selects the locale-based index; getCountryIndex returns 0 in the China case, so the first
	 * entry is chosen there.
	 */
	public void initSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> listAdapter;
        if (SGSDK.getInstance().isChinaVersion()) {
            listAdapter = ArrayAdapter.createFromResource(this, R.array.ChinaPhoneTitleStr, R.layout.ui_spinner);
        }else{
            listAdapter = ArrayAdapter.createFromResource(this, R.array.PhoneTitleStr, R.layout.ui_spinner);
        }
        spinner.setAdapter(listAdapter);
        // 自動依據系統語言選取預定值
        spinner.setSelection(getCountryIndex());
    }
    /**
     * Maps the selected position into a parallel string array that must keep the spinner list's
     * order; a position at or past the array's end yields an empty string.
     */
    public String getAreaCode(Spinner spinner) {
        int index = spinner.getSelectedItemPosition();
        String[] ss;
        if (SGSDK.getInstance().isChinaVersion()) {
            ss = getResources().getStringArray(R.array.ChinaPhoneTitle);
        }else{
            ss = getResources().getStringArray(R.array.PhoneTitle);
        }
        if (index<ss.length)
            return ss[index];
        else
            return "";
    }
    
    /**
     * Returns true only when the length fits the selected country; an exact fit sets imgOK, a
     * too-long number sets imgError, and a shorter one returns false and leaves the image
     * untouched. img may be null, and then only the result is computed.
     */
    public boolean checkPhoneNumber(Spinner spinner, String phone, ImageView img, int imgOK, int imgError) {
        boolean rst = false;
        
        int index = spinner.getSelectedItemPosition();
        // The China version ignores the spinner index and requires 11 characters, e.g. a
        // 12-character entry returns false and shows imgError.
        if (SGSDK.getInstance().isChinaVersion()) {
            if( phone.length() == 11 ){
                rst =  true;
                if (img!=null) img.setImageResource(imgOK);
            }else if( phone.length() > 11 && img!=null){
                img.setImageResource(imgError);
            }
        }else{
            switch (index) {
                case 0:// TW
                    // A leading 0 is rejected with a hint before any length test, so 0912345678
                    // fails, while 912345678 (9 characters) returns true.
                    if (!phone.isEmpty() && phone.charAt(0)=='0') {
                        showHint(this,getResources().getString(R.string.String_076));
                        if (img!=null) img.setImageResource(imgError);
                    } else if(phone.length() == 9 ){
                                rst = true;
                                if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 9 && img!=null ){
                        img.setImageResource(imgError);
                    }
                    break;
                case 1:// HK
                    // Both 8 and 9 characters pass; only 10 or more shows imgError.
                    if( phone.length() == 8  || phone.length() == 9){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 9 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                case 2:// MO
                    if( phone.length() == 7 ){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 7 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                case 3:// MY
                    // These three cases accept any input, even an empty string, without touching
                    // the image.
                    rst = true; 
                    break;
                case 4:// AU
                    rst = true; 
                    break;
                case 5:// SG
                    rst = true; 
                    break;
                case 6:// JP
                    if( phone.length() == 11 ){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 11 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                case 7:// KR
                    if( phone.length() == 11 ){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 11 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                case 8:// CN
                    if( phone.length() == 11 ){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 11 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                case 9:// others
                    if( phone.length() == 10 ){
                        rst = true;
                        if (img!=null) img.setImageResource(imgOK);
                    }else if( phone.length() > 10 && img!=null){
                        img.setImageResource(imgError);
                    }
                    break;
                default:
                    rst = true;
                    break;
            }
        }
        
        return rst;
    }

    /**
     * 根據字串取得ID Array
     *
     * @param context
     * @param className
     * @param name
     */
    public static int[] getIdAyByName(Context context, String className, String name) {
        // Looks only in the "com.garrera.sdk" package. A name that is not found gives id 0,
        // which getIntArray cannot resolve.
        int rid = context.getResources().getIdentifier(name, className, "com.garrera.sdk");
        return context.getResources().getIntArray(rid);
    }
	
	/**
	 * Tries the fixed package's resource table first; getIdentifier returns 0 when nothing
	 * matches, and only then does the reflective lookup run.
	 */
	public static int getIdByName(Context context, String className, String name){
		
		int rid = 0;
		
		rid = context.getResources().getIdentifier(name, className, "com.garrera.sdk");
		if(rid == 0){
			rid = getIdByName_2(context, className, name);
		}
		
		return rid;
	}
	
	public static int getIdByName_2(Context context, String className, String name){  		
		
           // Uses the running app's package name, which can differ from the fixed package used by
           // getIdByName.
           String packageName = context.getPackageName();  
           Class<?> r = null;  
           int id = 0;  
           try {  
               r = Class.forName(packageName + ".R");  
               
               Class<?>[] classes = r.getClasses();  
               Class<?> desireClass = null;  
               
                for (int i = 0; i < classes.length; ++i) {  
                    // Nested R classes are named like pkg.R$string, so the part after $ is
                    // compared with className, e.g. "drawable".
                    if (classes[i].getName().split("\\$")[1].equals(className)) {  
                        desireClass = classes[i];  
                        break;  
                    }  
                }
                
               // Reads a static field, for which getInt ignores its argument; any lookup failure
               // is printed and leaves id at 0.
               if(desireClass != null)  id = desireClass.getField(name).getInt(desireClass);  
               
           } catch (ClassNotFoundException e) {  
               e.printStackTrace();  
           } catch (NoSuchFieldException e) {  
               e.printStackTrace();  
           } catch (IllegalAccessException e) {  
               e.printStackTrace();  
           }  
           
           return id;  
       }
 
	/**
	 * 根據API版本，呼叫getDrawable方法（下包不用再去處理版本相容問題）
	 * @param	context	Current from use the method
	 * @param 	id		Read the resource of the id value
	 * @return	object	return Drawable object
	 */
	@SuppressWarnings("deprecation")
    public static Drawable getDrable(Context context, int id){
		// API 21 and later use the theme-aware overload; earlier versions use the single-argument
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(id, context.getTheme());
		} else {
			return context.getResources().getDrawable(id);
		}
		
	}
	
    /**
     * 提示訊息
     * @param con - 要顯示訊息的 Activity 環境
     * @param str - 要顯示的字串訊息
     */
    public static void showHint(Context con, String str) {
    	// A new hint replaces the text of the shared Toast instead of queueing another; gravity
    	// and the 50 px top offset are set only at creation, with the first caller's context.
    	if (mToast == null) {    
    		mToast = Toast.makeText(con, str, Toast.LENGTH_SHORT);
    		mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
    	} else {            
    		mToast.setText(str);
    		mToast.setDuration(Toast.LENGTH_SHORT);
    	}
    	mToast.show();
    }


    /**
     * 取得顏色。
     * @param r 0~255
     * @param g 0~255
     * @param b 0~255
     */
    @SuppressWarnings("unused")
    public static int getColor(int r, int g, int b){
        // Starts with full alpha and packs each channel masked to its low 8 bits, e.g. (255, 128,
        // 0) gives 0xFFFF8000, and 256 for a channel becomes 0.
        int c=0xff000000;
        c|=(r&0xff)<<16;
        c|=(g&0xff)<<8;
        c|=(b&0xff)<<0;
        return c;
    }
    
	/**
	 * 
	 * 每個國家編號的順序索引
	 */
	public static int getCountryIndex() {
		String country = null;
		int rst = 0;
        if (SGSDK.getInstance().isChinaVersion()) {
            return 0;
        }else{
            // getCountry() gives a region code such as "JP", mapping to 6; an empty or unlisted
            // region, such as "US", falls to 9.
            country = Locale.getDefault().getCountry();
        }
		
		switch(country) {
		case "TW": 
			rst = 0;
			break;
		case "HK":
			rst = 1;
			break;
		case "MO":
			rst = 2;
			break;
		case "MY":
			rst = 3;
			break;
		case "AU":
			rst = 4;
			break;
		case "SG":
			rst = 5;
			break;
		case "JP":
			rst = 6;
			break;
		case "KR":
			rst = 7;
			break;
		case "CN":
			rst = 8;
			break;
		default:
			rst = 9;
			break;
		}
		
		return rst;
	}
    
	/**
	 * 
	 * 透過手機編號用來取得國家的顯示順序
	 */
	public static int getCountryByArea(String area) {
		int rst = 0;
        // Same index order as getCountryIndex, keyed by dialling prefix, e.g. "+81" gives 6 and
        // "+1" gives 9.
        if (SGSDK.getInstance().isChinaVersion()) {
            return 0;
        }
		
		switch(area) {
		case "+886": 
			rst = 0;
			break;
		case "+852":
			rst = 1;
			break;
		case "+853":
			rst = 2;
			break;
		case "+60":
			rst = 3;
			break;
		case "+61":
			rst = 4;
			break;
		case "+65":
			rst = 5;
			break;
		case "+81":
			rst = 6;
			break;
		case "+82":
			rst = 7;
			break;
		case "+86":
			rst = 8;
			break;
		default:
			rst = 9;
			break;
		}
		
		return rst;
	}
}
