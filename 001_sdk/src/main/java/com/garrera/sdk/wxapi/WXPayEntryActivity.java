/*
 * Receives WeChat Pay callback intents and passes the payment outcome to the app-wide SGHandler,
 * which is also sent HIDE_UI from onCreate. Intents go to IWXAPI.handleIntent, which calls onResp.
 * A payment response is turned into a Chinese status text and a Bundle in m_wxResult; SHOW_UI on
 * the local handler then displays the text, and onGotResult forwards the Bundle as GOT_RESULT.
 * Responses of any other type are dropped without a message.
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private SGApp myApp;
    /**
     * Set only by payment responses; it stays null until one arrives, so an early OK press
     * forwards null.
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
     * Bound to the main looper at construction, so SHOW_UI is handled after onCreate or
     * onNewIntent has returned and tv_info is set.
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
        // May call onResp at once, before tv_info is found below; onResp only posts a message, so
        // the view is touched later.
        api.handleIntent(getIntent(), this);
        tv_info = (TextView)findViewById(R.id.tv_info);
        tv_info.setText("Hello");
        btn_ok = (Button)findViewById(R.id.btn_ok);

        Display display = getWindowManager().getDefaultDisplay();
        Point sz = new Point();
        display.getSize(sz);

        rootll = (LinearLayout)findViewById(R.id.resultLayoutMain);
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams)rootll.getLayoutParams();
        // Integer arithmetic: on 720x1280 the panel is 540x426 (1280/3 truncated), with leftMargin
        // +90 and topMargin +427, which centres it.
        rootParams.height = sz.y*1/3;
        rootParams.width = sz.x*3/4;
        rootParams.topMargin += (sz.y - rootParams.height)/2;
        rootParams.leftMargin += (sz.x - rootParams.width)/2;
        rootll.setLayoutParams(rootParams);
        // Kept hidden; nothing in this class makes it visible.
        rootll.setVisibility(View.INVISIBLE);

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

        // 通知外层Activity隐藏界面
        Message msg = new Message();
        // Sent after handleIntent, so it goes out even when onResp already ran for the launching
        // intent.
        msg.what = HIDE_UI;
        myHandler.sendMessage(msg);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onBackPressed() {

		// Does not call super.onBackPressed; the activity stays open until the outer handler acts
		// on EXIT_APP.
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

        // Non-payment responses fall through, with no text and no message, and m_wxResult keeps
        // its previous value.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "支付成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "用户已取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "认证失败";
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    result = "支付失败,通讯错误";
                    break;
                default:
                    result = "支付未知错误";
                    break;
            }

            m_wxResult = new Bundle();
            resp.toBundle(m_wxResult);

            String errStr = resp.errStr;
            // Only fills the error-text key when WeChat supplied none, so its own text wins when
            // present.
            if (errStr==null || errStr.length()==0) {
                m_wxResult.putString("_wxapi_baseresp_errstr", result);
            }

            Message msg = new Message();
            msg.what = SHOW_UI;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    /**
     * Called after SHOW_UI and again on each OK press, so the same payment Bundle may reach the
     * outer handler more than once.
     */
    private void onGotResult(){

        // 把微信支付的结果交给外层Activity处理
        Message msg1 = new Message();
        msg1.what = GOT_RESULT;
        msg1.obj = m_wxResult;
        myHandler.sendMessage(msg1);
    }
}
