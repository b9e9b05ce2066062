/*
 * Receives WeChat SDK callback intents and forwards each response to the app-wide SGHandler.
 * handleIntent, called from onCreate or onNewIntent, calls onResp. onResp maps the error code to a
 * Chinese status text, packs the response into m_wxResult and adds the login code on a successful
 * SendAuth, then posts SHOW_UI. The local handler shows the text, and onGotResult sends the Bundle
 * on as GOT_RESULT.
 */
package com.garrera.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrera.sdk.MainActivity;
import com.garrera.sdk.R;
import com.garrera.sdk.SGApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private SGApp myApp;
    /**
     * Latest response, written by onResp and read by onGotResult; it is null until a response
     * arrives, so an early OK press sends null.
     */
    private Bundle m_wxResult;

    private TextView tv_info;
    private Button btn_ok;
    private LinearLayout rootll;
    private MainActivity.SGHandler myHandler;

    private static final String TAG = "WXPayEntryActivity";
    private static final int GOT_LOGIN_CODE = 88;
    private static final int EXIT_APP = 100;
    private static final int GOT_RESULT = 102;
    private static final int SHOW_UI = 66;
    private static final int HIDE_UI = 95;

    /**
     * Created on the main thread during construction, so its messages run on the UI looper only
     * after the current callback returns.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_UI) {
                tv_info.setText((String)msg.obj);
                onGotResult();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID);
        // handleIntent may call onResp before tv_info is looked up below; this works only because
        // onResp posts SHOW_UI instead of setting the text directly.
        api.handleIntent(getIntent(), this);
        tv_info = (TextView)findViewById(R.id.tv_info);
        tv_info.setText("Hello");
        btn_ok = (Button)findViewById(R.id.btn_ok);

        Display display = getWindowManager().getDefaultDisplay();
        Point sz = new Point();
        display.getSize(sz);

        rootll = (LinearLayout)findViewById(R.id.resultLayoutMain);
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams)rootll.getLayoutParams();
        // Integer sizing gives a panel a third of the height and three quarters of the width, then
        // centres it; on 1080x1920 that is 810x640, leftMargin +135, topMargin +640.
        rootParams.height = sz.y*1/3;
        rootParams.width = sz.x*3/4;
        rootParams.topMargin += (sz.y - rootParams.height)/2;
        rootParams.leftMargin += (sz.x - rootParams.width)/2;
        rootll.setLayoutParams(rootParams);
        // The panel stays hidden; no code in this class makes it visible again.
        rootll.setVisibility(View.INVISIBLE);

        // The cast requires the Application to be SGApp; its handler is the channel for GOT_RESULT
        // and EXIT_APP.
        myApp = (SGApp)this.getApplication();
        myHandler = myApp.getHandler();

        btn_ok.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onGotResult();
                }
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onBackPressed() {

		// super.onBackPressed is not called, so this activity does not finish itself; it only
		// sends EXIT_APP to the outer handler.
		Message msg = new Message();
		msg.what = EXIT_APP;
		myHandler.sendMessage(msg);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.d(TAG, "onResp,err = "+resp.errCode);
        String result = "";

		switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "用户已取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "认证失败";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                result = "失败,通讯错误";
                break;
            default:
                result = "未知错误";
                break;
		}

		m_wxResult = new Bundle();
		resp.toBundle(m_wxResult);

		String errStr = resp.errStr;
		// When WeChat sent no error text, the local status text is stored under the error-text key
		// so the receiver gets readable text.
		if (errStr==null || errStr.length()==0) {
            m_wxResult.putString("_wxapi_baseresp_errstr", result);
		}

		// Only a successful login carries a code; the type check makes the SendAuth.Resp cast
		// valid.
		if ((resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
            && (resp.errCode == BaseResp.ErrCode.ERR_OK)) {

            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            String code = authResp.code;
            m_wxResult.putString("_wx_access_code", code);
		}

		Message msg = new Message();
		msg.what = SHOW_UI;
		msg.obj = result;
		handler.sendMessage(msg);
    }

    /**
     * Runs both right after SHOW_UI and from the OK button, so the outer handler can receive the
     * same Bundle twice.
     */
    private void onGotResult(){

		// 把微信返回的结果交给外层Activity处理
		Message msg1 = new Message();
		msg1.what = GOT_RESULT;
		msg1.obj = m_wxResult;
		myHandler.sendMessage(msg1);    	
    }
}
