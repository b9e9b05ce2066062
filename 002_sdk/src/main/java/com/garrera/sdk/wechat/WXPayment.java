/*
 * Drives payment and login through a separately installed plugin app rather than in this process.
 * getInstance picks one of two plugin package/asset name sets, depending on whether the bundled
 * assets include the RD plugin APK. checkWeChatPluginPackage then compares the bundled APK's
 * version code with the installed package's. If the plugin needs installing or updating, it copies
 * the APK to external storage and startInstallPlugin prompts the user. If the plugin is ready,
 * startWeChatPay or startWeChatLogin launches the plugin's MainActivity, and the result comes back
 * as a permission-protected broadcast to the receiver registered in the constructor, which calls
 * the pending callback once and clears it. getInstance must run before any other call, because the
 * constructor and all methods use the static activity and names it sets.
 */
package com.garrera.sdk.wechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garrera.sdk.R;
import com.garrera.sdk.SGConst;

import fr.xgouchet.axml.CompressedXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WXPayment {

    /**
     * Package name, asset file name and file-name stem of the plugin. getInstance fills all three
     * from either the RD set or the SDK set below, so they always belong to the same set.
     */
    private static String WECHAT_PLUGIN_PACKAGE;
    private static String WECHAT_PLUGIN_FILE;
    private static String WECHAT_PLUGIN_FILE_BASE;
    private static final String WECHAT_PLUGIN_FILE_RD = "wx_sgpf.apk";
    private static final String WECHAT_PLUGIN_FILE_SDK = "wx_sgpf_sdk.apk";
    private static final String WECHAT_PLUGIN_FILE_BASE_RD = "wx_sgpf";
    private static final String WECHAT_PLUGIN_FILE_BASE_SDK = "wx_sgpf_sdk";
    private static final String WECHAT_PLUGIN_PACKAGE_RD = "com.garrera.rd";
    private static final String WECHAT_PLUGIN_PACKAGE_SDK = "com.garrera.sdk";

    /**
     * Results of checkWeChatPluginPackage: the start methods launch the plugin only on READY, and
     * INSTALL versus UPDATE only changes the dialog wording.
     */
    private static final int WECHAT_PLUGIN_ERROR = -1;
    private static final int WECHAT_PLUGIN_READY = 0;
    private static final int WECHAT_PLUGIN_INSTALL = 1;
    private static final int WECHAT_PLUGIN_UPDATE = 2;

    /**
     * Static so getInstance can set it before the constructor registers the result receiver on it.
     */
    private static Activity    mOwnerActivity = null;
    private static WXPayment   mInstance = null;
    /**
     * Pending callbacks, each called at most once by the receiver and then cleared; a new request
     * overwrites an older pending one, which is then never called.
     */
    private LoginCallback      mLoginCallback;
    private PayCallback        mPayCallback;
    /**
     * Version code of the bundled plugin APK as given to getInstance; a negative value makes
     * checkWeChatPluginPackage read it once from the APK's manifest and keep it here.
     */
    private static int         mEmbeddedVerCode;
    /**
     * -1 means the plugin package is not installed.
     */
    private int                mInstalledVerCode = -1;
    private String             mInstallDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/garrera/plugins";       //"/mnt/sdcard/garrera/plugins"
    /**
     * Written by checkWeChatPluginPackage and read later when the user taps the install dialog
     * button, so the check must run before the dialog is shown.
     */
    private String             mInstallPath;
    /**
     * Kept so showHint changes the text of one toast instead of stacking new ones.
     */
    private Toast              mToast;

    public interface LoginCallback {
        public void onLoginByWechat(String openId, String unionId, String access_token, int errCode);
    }

    public interface PayCallback {
        public void onPayFinished(String result, int tradeStatus);
    }

    /**
     * Turns result broadcasts into callback calls: wxType 5 is a pay result, 1 is a login result,
     * and any other type is ignored.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if( action.equals(WXConstants.ACTION_NAME) ){

                Bundle mb = intent.getExtras();
                mb.getString("_wxapi_baseresp_transaction");
                int type = mb.getInt("wxType");
                // Pay result: wxresult and wxcode are passed on unchanged as result text and trade
                // status.
                if( type == 5 ) {
                    mb.getString("_wxapi_baseresp_openId");
                    String result   = mb.getString("wxresult");
                    int wxcode      = mb.getInt("wxcode");
                    if( mPayCallback != null ) {
                        mPayCallback.onPayFinished(result, wxcode);
                        mPayCallback = null;
                    }
                }else
                if( type == 1 ) {
                    mb.getString("wxresult");
                    int wxcode      = mb.getInt("wxcode");
                    String openid   = mb.getString("wxopenid");
                    String unionid  = mb.getString("wxunionid");
                    String access_token   = mb.getString("wxtoken");
                    // An empty openid or token counts as a failed login whatever wxcode says; code
                    // -404 is mapped to the SDK's not-installed constant before it is reported.
                    if( openid.length() == 0 || access_token.length() == 0){
                        Log.e("wxPayment", "Get wxlogin error : code = " + wxcode);
                        if( wxcode == -404 ) {
                            Log.e("wxPayment", "error: pls install Wechat!!!");
                            wxcode = SGConst.SGSDK_NOT_INSTALL_WECHAT;
                        }
                        if (mLoginCallback != null) {
                            mLoginCallback.onLoginByWechat(openid, unionid, access_token, wxcode );	//错误
                            mLoginCallback = null;
                        }
                    }else {
                        // On success the code passed is always 0, not the received wxcode.
                        if (mLoginCallback != null) {	//登录成功
                            mLoginCallback.onLoginByWechat(openid, unionid, access_token, 0);
                            mLoginCallback = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * Only the first call's activity and version code take effect; later calls return the same
     * instance until cleanUp clears it, after which the next call rebuilds everything.
     */
    public static WXPayment getInstance(Activity ownerActivity, int pluginVerCode){
        if (mInstance == null) {
            mOwnerActivity   = ownerActivity;
            mEmbeddedVerCode = pluginVerCode;

            boolean found_rd = false;
            try {
                // Searches only the top level of assets for the RD APK name; a listing error
                // leaves found_rd false, so the SDK names are used.
                String[] files = mOwnerActivity.getAssets().list("");
                if( files.length > 0 ) {
                    for(String f : files) {
                        if( f.equals(WECHAT_PLUGIN_FILE_RD) ) {
                            found_rd = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if( found_rd ) {
                //发布版本
                WECHAT_PLUGIN_PACKAGE = WECHAT_PLUGIN_PACKAGE_RD;
                WECHAT_PLUGIN_FILE    = WECHAT_PLUGIN_FILE_RD;
                WECHAT_PLUGIN_FILE_BASE = WECHAT_PLUGIN_FILE_BASE_RD;
            } else {
                //sdk版本
                WECHAT_PLUGIN_PACKAGE = WECHAT_PLUGIN_PACKAGE_SDK;
                WECHAT_PLUGIN_FILE    = WECHAT_PLUGIN_FILE_SDK;
                WECHAT_PLUGIN_FILE_BASE = WECHAT_PLUGIN_FILE_BASE_SDK;
            }

            // Must come after the static fields are set, since the constructor registers the
            // receiver on mOwnerActivity.
            mInstance = new WXPayment();
        }
        return mInstance;
    }

    public WXPayment(){
        installResultReceiver();
    }

    /**
     * Unregisters the receiver so the activity does not keep it; the next getInstance call
     * re-reads assets and registers a new receiver.
     */
    public void cleanUp() {
        uninstallResultReceiver();
        mInstance = null;
    }

    private void installResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WXConstants.ACTION_NAME);
        mBroadcastReceiver = new MyBroadcastReciver();
        // The permission argument limits delivery to senders holding it; the null handler runs
        // onReceive on the main thread.
        mOwnerActivity.registerReceiver(mBroadcastReceiver, filter, WXConstants.PERMISSION_NAME, null);
    }

    private void uninstallResultReceiver() {
        // The null check makes a repeated call harmless, since the field is cleared after the
        // first one.
        if (mBroadcastReceiver != null)
            mOwnerActivity.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
    }

    /**
     * assets文件夹里的插件拷贝到sdcard中
     * */
    public boolean copyApkFromAssets(String path) {
        boolean copyIsFinish = false;
        try {
            // Parent directory is the text before the last '/', e.g. "<dir>/wx_sgpf-12.apk" gives
            // "<dir>", so the path must contain a slash.
            File file = new File(path.substring(0, path.lastIndexOf("/") ));
            if( file.exists() || file.mkdirs() ) {      //没有目录，先创建目录
                InputStream is = mOwnerActivity.getAssets().open(WECHAT_PLUGIN_FILE);
                try {
                    file = new File(path);
                    // If the file already exists, the stream below still truncates it, so stale
                    // contents are overwritten.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] temp = new byte[1024];
                        int i = 0;
                        while ((i = is.read(temp)) > 0) {
                            fos.write(temp, 0, i);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
                // Reached only if copying and both closes finish without IOException; after a
                // failure a partial file may remain and false is returned.
                copyIsFinish = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copyIsFinish;
    }

    /**
     * Opens the bundled APK as a zip, takes the bytes of AndroidManifest.xml, parses that binary
     * XML into a DOM and reads the android:versionCode attribute; any exception, or a missing
     * manifest, gives -1.
     */
    private int getEmbeddedVerCode() {
        int verCode = -1;
        try {
            byte[]  buf = null;

            AssetManager am = mOwnerActivity.getAssets();
            InputStream is = am.open(WECHAT_PLUGIN_FILE);
            ZipInputStream zis = new ZipInputStream(is);
            try {
                ZipEntry ze;
                while((ze = zis.getNextEntry()) !=null){
                    if (ze.isDirectory()) {
                        zis.closeEntry();
                        continue;
                    }
                    String filename = ze.getName();

                    if(filename.equals("AndroidManifest.xml")){
                        // The buffer is sized from the entry's declared size, and the loop keeps
                        // reading until it is full or the entry ends.
                        int len = (int)ze.getSize();
                        buf = new byte[len];
                        int count = 0;
                        int nread;
                        while((nread = zis.read(buf, count, buf.length-count)) != -1){
                            count += nread;
                            if(count>=len){
                                break;
                            }
                        }
                        zis.closeEntry();
                        // Stops scanning once the manifest is read, so the remaining entries are
                        // not touched.
                        break;
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
                is.close();
            }
            if( null != buf ) {
                CompressedXmlParser parser = new CompressedXmlParser();
                Document doc = parser.parseDOM(buf);
                Element mf = doc.getDocumentElement();
                if(null!=mf){
                    String ns = "http://schemas.android.com/apk/res/android";
                    String ver = mf.getAttributeNS(ns,"versionCode");
                    // An absent attribute yields an empty string, which makes parseInt throw; the
                    // catch below then leaves -1.
                    verCode = Integer.parseInt(ver);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return verCode;
    }


    private int checkWeChatPluginPackage() {
        mInstalledVerCode = getInstalledVerCode();
        // The embedded code is read from the APK only while still negative, so the zip is parsed
        // at most once while it succeeds.
        if( mEmbeddedVerCode < 0 ) {
            mEmbeddedVerCode = getEmbeddedVerCode();
            if( mEmbeddedVerCode < 0 )
                return WECHAT_PLUGIN_ERROR;
        }
        //installed version >= embedded version; use installed version
        if( mEmbeddedVerCode <= mInstalledVerCode ) {
            return WECHAT_PLUGIN_READY;
        }
        // File name carries the embedded version, e.g. "<dir>/wx_sgpf-12.apk", so each version
        // gets its own path.
        mInstallPath = mInstallDir + "/" + WECHAT_PLUGIN_FILE_BASE + "-" + mEmbeddedVerCode + ".apk";
        //sdcard中已有的插件可能是别的应用放的或未拷完的，先删掉，再从assets重新拷贝
        File f = new File(mInstallPath);
        // Copying runs only if no file was there or the delete succeeded; either failure reports
        // ERROR.
        if( (f.exists() && !f.delete()) || !copyApkFromAssets(mInstallPath) ) {
            return WECHAT_PLUGIN_ERROR;
        }
        return (mInstalledVerCode < 0) ? WECHAT_PLUGIN_INSTALL : WECHAT_PLUGIN_UPDATE;
    }

    private int getInstalledVerCode() {
        int verCode = -1;
        try {
            // NameNotFoundException means the package is not installed, and -1 is returned.
            PackageInfo packInfo = mOwnerActivity.getPackageManager().getPackageInfo(WECHAT_PLUGIN_PACKAGE, 0);
            if( packInfo != null) verCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Get version error", e.getMessage());
            return verCode;
        }
        return verCode;
    }

    private MyBroadcastReciver mBroadcastReceiver;

    /**
     * Reads a string meta-data entry from this app's manifest, falling back to defaultValue when
     * there is no meta-data, no such key, or the lookup throws.
     */
    private String getMetaValue(Activity activity, String metaName, String defaultValue) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (null == ai.metaData) return defaultValue;
            String authorities = ai.metaData.getString(metaName);
            if (null == authorities) return defaultValue;
            return authorities;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Shows a non-blocking dialog and returns its message at once, so callers can report that text
     * before the user acts. The button opens the APK at mInstallPath in the system installer.
     */
    public String startInstallPlugin(int action) {
        String info;
        String btn_str;
        if( action == WECHAT_PLUGIN_UPDATE ) {
            info = mOwnerActivity.getString(R.string.PleaseUpdate);
            btn_str = mOwnerActivity.getString(R.string.Update);
        } else {
            info = mOwnerActivity.getString(R.string.PleaseInstall);
            btn_str = mOwnerActivity.getString(R.string.Install);
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(mOwnerActivity)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(info)
                .setPositiveButton(btn_str,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File f = new File(mInstallPath);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // From API 24, file URIs cannot be given to other apps, so a
                            // FileProvider content URI with a read grant is used instead. The
                            // authority comes from meta-data and must match a provider declared by
                            // the app.
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                String authorities = getMetaValue(mOwnerActivity, "SG_WECHAT_PROVIDER_AUTHORITIES", "com.garrera.sdk.sgfileprovider");
                                Uri contentUri = FileProvider.getUriForFile(mOwnerActivity, authorities, f);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            } else {
                                // Before API 24 a plain file URI is accepted.
                                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            mOwnerActivity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dlg.show();
        return info;
    }

    /**
     * Returns true only when the plugin activity was started; the result then arrives later
     * through the receiver, and every false return has already called the callback with -100.
     */
    public boolean startWeChatPay(String prepayID, String host, PayCallback callback) {
        int action = checkWeChatPluginPackage();
        if( action == WECHAT_PLUGIN_READY ) {
            // Stored before launching so the broadcast result finds it; on
            // ActivityNotFoundException the callback is called directly instead.
            mPayCallback = callback;
            try {
                Intent intent = new Intent();
                // Targets "<plugin package>.MainActivity" explicitly, so the plugin package chosen
                // in getInstance must contain that activity.
                ComponentName componentName = new ComponentName(WECHAT_PLUGIN_PACKAGE, WECHAT_PLUGIN_PACKAGE + ".MainActivity");
                intent.setComponent(componentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Pay requests carry the caller's package name in "from", plus the prepay id and
                // server host.
                intent.putExtra("from", mOwnerActivity.getPackageName());
                intent.putExtra("prepay_id", prepayID);
                intent.putExtra("server", host);
                mOwnerActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (callback != null) {
                    callback.onPayFinished(mOwnerActivity.getString(R.string.PleaseInstall), -100);
                }
                return false;
            }
            return true;
        } else if( action == WECHAT_PLUGIN_ERROR ) {
            if (callback != null) {
                callback.onPayFinished(mOwnerActivity.getString(R.string.PleaseInstall), -100);
            }
            return false;
        }

        // For INSTALL or UPDATE, the dialog is shown and the callback gets its message with -100
        // straight away; the user must call again after installing.
        String info = startInstallPlugin(action);
        if (callback != null) {
            callback.onPayFinished(info, -100);
        }
        return false;
    }

    public boolean startWeChatLogin(LoginCallback callback) {
        int action = checkWeChatPluginPackage();
        if( action == WECHAT_PLUGIN_READY ) {
            mLoginCallback = callback;
            try {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(WECHAT_PLUGIN_PACKAGE, WECHAT_PLUGIN_PACKAGE + ".MainActivity");
                intent.setComponent(componentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Here "from" holds the fixed text "wxlogin" instead of the caller's package name
                // used for pay.
                intent.putExtra("from", "wxlogin");
                mOwnerActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (callback != null) {
                    callback.onLoginByWechat("", "", "", SGConst.SGSDK_SGPLUGIN_ERROR);
                }
                return false;
            }
            return true;
        } else if( action == WECHAT_PLUGIN_ERROR ) {
            if (callback != null) {
                callback.onLoginByWechat("", "", "", SGConst.SGSDK_SGPLUGIN_ERROR);
            }
            return false;
        }
        // The dialog text is not passed on; the callback gets the not-installed-plugin code with
        // empty strings.
        startInstallPlugin(action);
        if (callback != null) {
            callback.onLoginByWechat("", "", "", SGConst.SGSDK_NOT_INSTALL_SGPLUGIN);
        }
        return false;
    }

    /**
     * An empty string shows nothing. The first call's Context and top-centre position stay with
     * the reused toast, and later calls only swap its text.
     */
    public void showHint(Context con, String str){
        if (!str.equals("")) {
            if (mToast == null) {
                mToast = Toast.makeText(con, str, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            }else{
                mToast.setText(str);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    }

}
