/*
 * Runs one WeChat pay or login exchange per launch, reports the outcome as a broadcast and then
 * ends the process. onCreate picks the mode from the "from" extra. In-house test orders are signed
 * locally and posted to the unified-order URL. Normal payments get a sign for a given prepay id
 * from a server. Login sends an auth request whose code is traded for a token over HTTPS. Worker
 * threads post messages to SGHandler, which is registered with SGApp and moves each step forward
 * on the main thread, while paramsOrder, onceStr, tm and sign carry state between steps.
 */
package com.garrera.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrera.sdk.wxapi.MD5;
import com.garrera.sdk.wxapi.WXConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * SGHandler is a non-static inner handler that holds the activity, and this suppresses the lint
 * warning about that.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	
	// 定义手动支付的请求参数
	Map<String, String> paramsOrder = new HashMap<String, String>();
	/**
	 * Charset passed to httpPostXML with the unified-order request.
	 */
	String xmlCharSet = "UTF-8";
	private BroadcastReceiver receiver;
	private LinearLayout rootLayout;
	private ProgressBar m_progress;
	private TextView tvInfo;
	/**
	 * Set when the "from" extra is "InternTest"; order data then comes from intent extras and is
	 * echoed back in the pay broadcast.
	 */
	private boolean internTestMode = false;
	/**
	 * When true, onCreate ignores the "from" extra and runs a local test with a generated order.
	 */
	private boolean selfTestMode = false;
	/**
	 * When true, a successful unified order is signed by the server through getPayParameters
	 * instead of locally inside WXPay.
	 */
	private boolean selfTestMode_use_sgsvr = false;
	private boolean wxloginMode = false;
	
	/**
	 * Message codes dispatched by SGHandler.handleMessage.
	 */
	private static final int UPDATE_UI = 90;
	private static final int HIDE_UI = 95;
	private static final int START_PAY = 99;
	private static final int EXIT_APP = 100;
	private static final int PREPARE_ORDER = 101;
	private static final int GOT_RESULT = 102;
	private static final int START_PAY_WITH_ORDER = 105;
	private static final int ACCESS_CODE_DONE = 107;
	private static final int START_WX_ERROR = 110;

	private String appID;
	private String payKey;
	private String mchID;
	/**
	 * Comes from the prepay_id extra, or from the unified-order reply in test modes.
	 */
	private String prepayID;
	/**
	 * Signing endpoint resolved in onCreate from the server extra.
	 */
	private String mServer;
	/**
	 * Nonce that must be the same in the signed parameters and in the PayReq sent by WXPay.
	 */
	private String onceStr;
	// 提交微信的订单信息
	private String tm;
	/**
	 * Upper-case MD5 hex signature, produced by the server reply or by makeMD5Sign.
	 */
	private String sign;
	private String sgAccount;
	private String sgPass;

	private String test_orderId;
	private String test_productId; // 商品ID
	private String test_productName;
	/**
	 * Sent as total_fee in the unified order.
	 */
	private int test_productPrice;
	private int test_buyNum;

	/**
	 * Login fields start as empty strings so the length checks in processLoginCode and
	 * notifyLoginResult never see null.
	 */
	private String access_code = "";
	private String access_token = "";
	private String openid = "";
	private String unionid = "";
	private int login_err_code;
	private String login_err_msg;
	
	/**
	 * Set only by START_WX_ERROR; makes both notify methods report -404 whatever the reply said.
	 */
	private boolean no_WeChat_installed = false;
	
	private SGApp myApp;
	private SGHandler myHandler;

	/**
	 * Created lazily by WXPay and wxLogin, always anew by WXPrepareOrder, and unregistered in
	 * onDestroy.
	 */
	private IWXAPI m_wxapi = null;

	/* 返回(Cancel)支付结果 */
	private void notifyPayResult(Bundle msg) {
		Intent intent = new Intent();
		intent.setAction(WXConstants.ACTION_NAME);
		int err_code = -100;
		String err_msg = "";
		if (msg != null) {
			err_code = msg.getInt("_wxapi_baseresp_errcode", -100);
			err_msg = msg.getString("_wxapi_baseresp_errstr", "");
		}
		if (no_WeChat_installed) {
			err_code = -404;
			err_msg = "请安装微信";
		}
		Bundle bundle = new Bundle();
		bundle.putInt("wxType", ConstantsAPI.COMMAND_PAY_BY_WX);
		bundle.putInt("wxcode", err_code);
		bundle.putString("wxresult", err_msg);
		if (internTestMode) {
			bundle.putString("pid", test_productId);
			bundle.putString("pname", test_productName);
			bundle.putString("order", test_orderId);
		}
		intent.putExtras(bundle);
		Log.e("SGWeChatPlugin", "notifyResult err_code=" + err_code
				+ ", err_msg=" + err_msg);
		sendBroadcast(intent);
		// doExit kills the process right after finish, so no later step in any caller runs.
		finish();
		doExit();
	}

	/* 返回Login结果 */
	private void notifyLoginResult() {
		Intent intent = new Intent();
		intent.setAction(WXConstants.ACTION_NAME);
		Bundle bundle = new Bundle();
		if (openid.length() == 0) {
			login_err_code = -201;
			login_err_msg = "信息取得错误";
		}
		// Runs after the openid check, so a missing WeChat overrides the -201 code.
		if (no_WeChat_installed) {
			login_err_code = -404;
			login_err_msg = "请安装微信";
		}
		bundle.putInt("wxType", ConstantsAPI.COMMAND_SENDAUTH);
		bundle.putInt("wxcode", login_err_code);
		bundle.putString("wxresult", login_err_msg);
		bundle.putString("wxopenid", openid);
		bundle.putString("wxtoken", access_token);
		bundle.putString("wxunionid", unionid);
		intent.putExtras(bundle);
		Log.e("SGWeChatPlugin", "notifyResult err_code=" + login_err_code
				+ ", err_msg=" + login_err_msg);
		sendBroadcast(intent);
		finish();
		doExit();
	}

	/**
	 * Reads the auth response. Without an access code (null msg, missing key or empty value) it
	 * reports at once; otherwise it starts the token exchange, whose reply arrives as
	 * ACCESS_CODE_DONE.
	 */
	private void processLoginCode(Bundle msg) {
		if (msg != null) {
			login_err_code = msg.getInt("_wxapi_baseresp_errcode", -200);
			login_err_msg = msg.getString("_wxapi_baseresp_errstr", "");
			access_code = msg.getString("_wx_access_code", "");
		} else {
			login_err_code = -200;
			login_err_msg = "";
		}

		if (access_code.length() == 0) {
			notifyLoginResult();
		} else {
			getAccessToken(access_code);
		}
	}

	/**
	 * Created in onCreate, so it is bound to the main looper and every UI and flow step runs
	 * there.
	 */
	public final class SGHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GOT_RESULT:
				// COMMAND_PAY_BY_WX: 支付结果, COMMAND_SENDAUTH: 登录授权结果
				int type = ((Bundle)msg.obj).getInt("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
				if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
					notifyPayResult((Bundle)msg.obj);
				} else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
					processLoginCode((Bundle)msg.obj);
				}
				break;
			case ACCESS_CODE_DONE:
				parseAccessToken((String)msg.obj);
				break;
			case UPDATE_UI:
				tvInfo.setText((String)msg.obj);
				break;
			case HIDE_UI:
				rootLayout.setVisibility(View.INVISIBLE);
				break;
			case START_PAY_WITH_ORDER:
				WXPay();
				break;
			case PREPARE_ORDER:
				WXPrepareOrder();
				break;
			case START_PAY:
				// Resets the progress bar before the unified-order XML reply is parsed.
				m_progress.setProgress(0);
				parseOrderResult((String)msg.obj);
				break;
			case START_WX_ERROR: 
				// arg1 carries the command type set by startWXError.
				type = msg.arg1;
				no_WeChat_installed = true;
				if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
					notifyPayResult(null);
				} else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
					notifyLoginResult();
				}
				break;
			case EXIT_APP:
				finish();
				break;
			}
		}
	}

	/**
	 * Terminates the whole process rather than only this activity; it runs after each result
	 * broadcast and on back press.
	 */
	public void doExit() {
		System.gc();
		System.exit(0);
	}
	
	/**
	 * Sizes the panel to 3/4 of screen width and 1/3 of height and centres it by adding margins.
	 * For example, 1080x1920 gives 810x640 with 135 added on the left and 640 on top. The panel's
	 * parent must use FrameLayout params or the cast fails.
	 */
	private void adjustUISize() {
		rootLayout = (LinearLayout)findViewById(R.id.mainLinear);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
		Point sz = new Point();
		getWindowManager().getDefaultDisplay().getSize(sz);
		params.height = sz.y * 1 / 3;
		params.width = sz.x * 3 / 4;
		params.topMargin += (sz.y - params.height)/2;
		params.leftMargin += (sz.x - params.width)/2;
		rootLayout.setLayoutParams(params);
	}
	
	/**
	 * A missing "from" extra ends the process. "InternTest" reads the order from extras and self
	 * test generates it, and both then post PREPARE_ORDER. "wxlogin" starts login. Any other value
	 * is a normal payment using the prepay_id and server extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String fromWho = intent.getStringExtra("from");
		if (selfTestMode) {
			fromWho = "selfTest";
		}
		if (fromWho == null) {
			doExit();
		} else {
			if (fromWho.equals("InternTest")) {
				internTestMode = true;
			} else if (fromWho.equals("wxlogin")) {
				wxloginMode = true;
			}
			setContentView(R.layout.activity_main);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			m_progress = (ProgressBar)findViewById(R.id.progressBar);
			tvInfo = (TextView)findViewById(R.id.tv_info);
			adjustUISize();
			myApp = (SGApp) getApplication();
			myHandler = new SGHandler();
			myApp.setHandler(myHandler);
			appID = "YOUR_WX_APP_ID";
			mchID = "YOUR_WX_MCH_ID";
			if (internTestMode || selfTestMode) {
				if (selfTestMode) {
					if (wxloginMode) {
						wxLogin();
						return;
					} else {
						// First 10 chars of "wx_" plus a random UUID, that is "wx_" followed by 7
						// hex digits.
						String MY_ID = ("wx_" + UUID.randomUUID().toString()).substring(0,10);
						test_orderId = MY_ID;
						test_productName = getString(R.string.pay_by_alipay);
						test_productPrice = 10;
						test_buyNum = 1;
					}
				} else {
					test_orderId = intent.getStringExtra("order");
					test_productId = intent.getStringExtra("pid");
					test_productName = intent.getStringExtra("pname");
					// Price 10 and quantity 1 are used when the extras are absent.
					test_productPrice = intent.getIntExtra("pprice", 10);
					test_buyNum = intent.getIntExtra("pnum", 1);
				}
				payKey = "YOUR_WX_PAY_KEY";
				// Queued rather than called directly, so the order request starts after onCreate
				// returns.
				Message msg = new Message();
				msg.what = PREPARE_ORDER;
				myHandler.sendMessage(msg);
			} else {
				if (wxloginMode) {
					wxLogin();
				} else {
					prepayID = intent.getStringExtra("prepay_id");
					mServer = intent.getStringExtra("server");
					if (mServer != null && !mServer.isEmpty()) {
						// 用传入的服务器替换签名地址中的主机名
						String regex = "://[^:/]+";
						// Swaps only the host part of the default URL (the text after "://" up to
						// ":" or "/") for the server extra, keeping scheme and path.
						mServer = "https://pay.example/wechat-sign".replaceFirst(regex, "://" + mServer);
					} else {
						mServer = "https://pay.example/wechat-sign";
					}
					// Normal payments are signed by the server, so no pay key is needed on this
					// path.
					getPayParameters();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (m_wxapi != null) {
			m_wxapi.unregisterApp();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		doExit();
	}

	// 取得时间戳
	private String getTimeStamp() {
		long timestamp_10 = System.currentTimeMillis() / 1000;
		return Long.toString(timestamp_10);
	}

	// 取得随机微信字符串
	private String getNonceStr() {
		Random random = new Random();
		// MD5 hex of a random number below 10000.
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}

	/**
	 * Lets worker threads change tvInfo by routing the text through UPDATE_UI on the main thread.
	 */
	private void showMsg2UI(String msg) {
		Message pm = new Message();
		pm.what = UPDATE_UI;
		pm.obj = msg;
		myHandler.sendMessage(pm);
	}
	
	private void startWXError(int type) {
		Message pm = new Message();
		pm.what = START_WX_ERROR;
		pm.arg1 = type;
		myHandler.sendMessage(pm);
	}
	
	/**
	 * Does nothing for an empty reply. Success needs both return_code and result_code to be
	 * SUCCESS; otherwise err_code_des (only the business result failed) or return_msg is shown and
	 * broadcast. A missing key throws JSONException, which reports a plain failure.
	 */
	private void parseOrderResult(String result) {
		if (result.length() > 0) {
            String doc = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            // Replaces the <xml> root with an XML declaration and strips CDATA markers, so
            // <return_code><![CDATA[SUCCESS]]></return_code> becomes
            // <return_code>SUCCESS</return_code> for org.json.XML.
            String rep = result.replace("<xml>", doc).replace("</xml>","").replace("<![CDATA[","").replace("]]>","");
            try {
                JSONObject xmlJSONObj = XML.toJSONObject(rep);
                if ((xmlJSONObj != null) && 
                	xmlJSONObj.getString("return_code").equals("SUCCESS") && 
                	xmlJSONObj.getString("result_code").equals("SUCCESS")) {
                    prepayID = xmlJSONObj.getString("prepay_id");
    				if (selfTestMode_use_sgsvr) {
    					getPayParameters();
    				} else {
    					WXPay();
    				}
                } else {
        			String resultStr = "微信返回错误: \n";			
            		if ((xmlJSONObj != null) && xmlJSONObj.getString("return_code").equals("SUCCESS")) {
                        resultStr += xmlJSONObj.getString("err_code_des");
            		} else {
            			resultStr += xmlJSONObj.getString("return_msg");
            		}
        			showMsg2UI(resultStr);
        			Bundle err = new Bundle();
        			err.putString("_wxapi_baseresp_errstr", resultStr);
        			notifyPayResult(err);
                }
            } catch (JSONException e) {
                Log.e("JSON exception", e.getMessage());
                e.printStackTrace();
                notifyPayResult(null);
            }
		}
	}

	/**
	 * Fills paramsOrder with the six fields that WeChat pay signs, posts them to mServer on a
	 * worker thread and keeps the reply as the sign. WXPay later puts the same onceStr and tm into
	 * the PayReq. A null or empty reply reports a pay failure from the worker thread.
	 */
	private void getPayParameters() {
		paramsOrder.clear();
		onceStr = UUID.randomUUID().toString().replace("-", "");

		paramsOrder.put("appid", appID);
		paramsOrder.put("partnerid", mchID);
		paramsOrder.put("prepayid", prepayID);
		paramsOrder.put("noncestr", onceStr);
		tm = getTimeStamp(); // 10位数字的时间戳, 1970 到现在的秒数
		paramsOrder.put("timestamp", tm);
		paramsOrder.put("package", "Sign=WXPay");
		new Thread() {
			public void run() {
				SGameHttpUtils sgHttp = SGameHttpUtils.getInstance();
				String result = sgHttp.httpPost(mServer, paramsOrder);
				if (result != null && result.length() > 0) {
					try {
						// The reply body itself becomes the signature, upper-cased to match the
						// MD5 hex form.
						sign = result.toUpperCase();
						if (sign.length() != 0) {
							Message pm = new Message();
							pm.what = START_PAY_WITH_ORDER;
							myHandler.sendMessage(pm);
						}
					} catch (Exception e) {
						Log.e("JSON exception", e.getMessage());
						e.printStackTrace();
					}
				} else {
					notifyPayResult(null);
				}
			}
		}.start();
	}

	// 调起微信支付
	private void WXPay() {
		if (m_wxapi == null) {
			m_wxapi = WXAPIFactory.createWXAPI(this, appID, false);
		}
		if (m_wxapi == null) {
			String resultStr = "微信接口生成失败!!!!!";
			showMsg2UI(resultStr);
			startWXError(ConstantsAPI.COMMAND_PAY_BY_WX);
		} else {
			boolean ret = m_wxapi.registerApp(appID);
			if (!ret) {
				String resultStr = "APPID无效，请安装微信";
				showMsg2UI(resultStr);
				startWXError(ConstantsAPI.COMMAND_PAY_BY_WX);
			} else {
				String resultStr = "正在下订单..";
				showMsg2UI(resultStr);

				if (internTestMode || selfTestMode) {
					onceStr = UUID.randomUUID().toString().replace("-", "");
					Map<String, String> payParams = new HashMap<String, String>();
					payParams.put("appid", appID);
					payParams.put("partnerid", mchID);
					payParams.put("prepayid", prepayID);
					payParams.put("noncestr", onceStr);
					tm = getTimeStamp();
					payParams.put("timestamp", tm);
					payParams.put("package", "Sign=WXPay");
					payKey = "YOUR_WX_PAY_KEY";
					sign = makeMD5Sign(payParams, "UTF-8", payKey);
				}
				
		        PayReq payReq = new PayReq();
		        payReq.appId = appID;
		        payReq.partnerId = mchID;
		        payReq.prepayId = prepayID;
		        payReq.nonceStr = onceStr;
		        payReq.timeStamp = tm;
		        // Must match the "package" value that was signed.
		        payReq.packageValue = "Sign=WXPay";
		        payReq.sign = sign;
		        
		        if (m_wxapi.sendReq(payReq)) {
		        	resultStr = "正常调起支付";
					showMsg2UI(resultStr);
		        } else {
		        	resultStr = "启动失败,\n请检查微信是否安装！";
					showMsg2UI(resultStr);
					startWXError(ConstantsAPI.COMMAND_PAY_BY_WX);
		        }
			}
		}
	}
	
	/**
	 * Builds and signs a unified-order request from the test order fields and posts it as XML to
	 * WXConstants.PAY_URL on a worker thread. A non-empty reply returns as START_PAY for
	 * parseOrderResult.
	 */
	public void WXPrepareOrder() {
		// 注册APP应用
		m_wxapi = WXAPIFactory.createWXAPI(this, appID, false);

		boolean ret = m_wxapi.registerApp(appID);
		if (!ret) {
			String resultStr = "APPID无效，请安装微信";
			showMsg2UI(resultStr);
			startWXError(ConstantsAPI.COMMAND_PAY_BY_WX);
		} else {
			String resultStr = "正在下订单..";
			showMsg2UI(resultStr);
			
			getApplicationInfo();
			String notify_url = "http://www.company.example:8080/user/getToken"; // 自行设置微信支付的返回地址
			try {

				// Decodes the UTF-8 bytes of the name as ISO8859-1 so that each byte becomes one
				// char; signing with ISO8859-1 below then hashes the original UTF-8 bytes.
				String body = new String(test_productName.getBytes("UTF-8") , "ISO8859-1"); 
				paramsOrder.clear();
				paramsOrder.put("appid", appID);
				paramsOrder.put("attach", "PayTest");
				paramsOrder.put("body", body); /* 支付描述 */
				paramsOrder.put("mch_id", mchID);
				String random_str = UUID.randomUUID().toString().replace("-", "");
				paramsOrder.put("nonce_str", random_str);
				paramsOrder.put("notify_url", notify_url);
				paramsOrder.put("out_trade_no", test_orderId);
				paramsOrder.put("spbill_create_ip", "203.0.113.1");
				paramsOrder.put("total_fee", Integer.toString(test_productPrice));
				paramsOrder.put("trade_type", "APP");
				// The sign is computed over all other fields and added last, so it is not part of
				// its own hash.
				String sign = makeMD5Sign(paramsOrder, "ISO8859-1", payKey);
				paramsOrder.put("sign", sign);

				new Thread() {
					public void run() {
						SGameHttpUtils sgHttp = SGameHttpUtils.getInstance();
						String result = sgHttp.httpPostXML(WXConstants.PAY_URL, paramsOrder, xmlCharSet);
						if (result != null && result.length() > 0) {
							Message msg = new Message();
							msg.what = START_PAY;
							msg.obj = result;
							myHandler.sendMessage(msg);
						} else {
							notifyPayResult(null);
						}
					}
				}.start();

			} catch (Exception e) {
				Log.e("PAY_GET", "异常：" + e.getMessage());
				showMsg2UI("异常：" + e.getMessage());
				notifyPayResult(null);
			}
		}
	}

	/**
	 * Sorts the entries by key with String.compareTo, joins them as key=value&, appends
	 * key=secretKey, hashes the bytes in signCharSet with MD5 and upper-cases the result. For
	 * example, {b=2, a=1} with secret k hashes "a=1&b=2&key=k". Empty values are kept and a null
	 * value becomes "null". An unsupported charset is rethrown as RuntimeException.
	 */
	public static String makeMD5Sign(Map<String, String> params, String signCharSet, String secretKey) {
		// 第一步：把字典按Key的字母顺序排序
		StringBuilder sb = new StringBuilder();
		List<Map.Entry<String, String>> infoIds = new ArrayList<Map.Entry<String, String>>(params.entrySet());

		// 对所有传入的参数按照字段名的ASCII码从小到大排序（字典序）
		Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		try {

			// 构造用于签名的字符串
			for (int i = 0; i < infoIds.size(); ++i) {
				Map.Entry<String, String> item = infoIds.get(i);
				String key = item.getKey();
				String val = item.getValue();
				sb.append(key + "=");
				sb.append(val);
				sb.append("&");
			}
			// 第二步：在stringSignTemp后面加上key
			String stringSignTemp = sb.toString() + "key=" + secretKey;
			// 第三步：MD5运算 .toUpperCase()
			String str = MD5.getMessageDigest(stringSignTemp.getBytes(signCharSet));
			return str.toUpperCase();
		} catch (Exception e) {
			throw new RuntimeException("string error!!");
		}
	}

	/**
	 * Registers the app and sends a SendAuth request for snsapi_userinfo; SGHandler routes a
	 * GOT_RESULT of the auth type to processLoginCode. If the API cannot be created or registered,
	 * -404 is reported through START_WX_ERROR.
	 */
	public void wxLogin() {
		if (m_wxapi == null) {
			m_wxapi = WXAPIFactory.createWXAPI(this, appID, true);
		}
		
		if (m_wxapi == null) {
			String resultStr = "微信接口生成失败!";
			showMsg2UI(resultStr);
			startWXError(ConstantsAPI.COMMAND_SENDAUTH);
		} else {
			boolean ret = m_wxapi.registerApp(appID);
			if (!ret) {
				String resultStr = "APPID无效，请安装微信";
				showMsg2UI(resultStr);
				startWXError(ConstantsAPI.COMMAND_SENDAUTH);
			} else {
				SendAuth.Req req = new SendAuth.Req();
		        req.scope = "snsapi_userinfo";
		        req.state = "wechat_sdk_demo_test";
		        m_wxapi.sendReq(req);
			}
		}
	}

	/**
	 * Does nothing for an empty code. Otherwise it posts the code over HTTPS on a worker thread; a
	 * reply goes to parseAccessToken through ACCESS_CODE_DONE, and an empty reply ends login with
	 * the current error fields.
	 */
	public void getAccessToken(String code) {
		if (code.length() != 0) {
			try {
				paramsOrder.clear();
				paramsOrder.put("code", code);
				new Thread() {
					public void run() {
						SGameHttpUtils sgHttp = SGameHttpUtils.getInstance();
						String url = "https://www.company.example/oauth/wechat/sdk/get_token.php";
						String result = sgHttp.httpPostSSL(url, paramsOrder);
						if (result != null && result.length() > 0) {
							Message msg = new Message();
							msg.what = ACCESS_CODE_DONE;
							msg.obj = result;
							myHandler.sendMessage(msg);
						} else {
							notifyLoginResult();
						}
					}
				}.start();
			} catch (Exception e) {
				Log.e("PAY_GET", "异常：" + e.getMessage());
				showMsg2UI("异常：" + e.getMessage());
			}
		}
	}

	/**
	 * Fields are read in order and the first missing key throws, so a reply lacking only unionid
	 * still sets token and openid. Login is then reported in every case, with -201 if openid
	 * stayed empty.
	 */
	public void parseAccessToken(String result) {

		if (result.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {

					access_token = jsonObject.getString("access_token");
					// The value is discarded, but a missing key still throws and skips openid and
					// unionid.
					jsonObject.getString("expires_in");
					openid = jsonObject.getString("openid");
					unionid = jsonObject.getString("unionid");
				}
			} catch (JSONException e) {
				Log.e("JSON exception", e.getMessage());
				e.printStackTrace();
			}
		}
		notifyLoginResult();
	}
}
