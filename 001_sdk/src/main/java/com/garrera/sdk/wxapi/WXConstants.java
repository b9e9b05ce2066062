/*
 * Collects the WeChat app, merchant-payment and server settings as constants; APP_ID is the value
 * both entry activities pass to WXAPIFactory.createWXAPI.
 */
package com.garrera.sdk.wxapi;

public class WXConstants {

	/**
	 * 联系Server端的认证信息
	 */

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	public static final String ACTION_NAME = "com.garrera.action.broadcast";

	// 微信支付平台申请时的商户号
	public static final String MCH_ID = "YOUR_MCH_ID";

	/**
	 * 商户的支付密钥
	 */
	public static final String PAY_KEY = "YOUR_PAY_KEY";

	// 微信支付统一下单接口
	public static final String PAY_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	// 获得AccessToken的本地Server端URL列表:
	// 微信开放平台
	public static final String AccessToken_URL = "https://www.studio.example/oauth/wechat/sdk/get_token.php";
	/**
	 * WeChat's public OAuth endpoint that exchanges a login code for an access token, kept beside
	 * the server-side token URL above.
	 */
	public static final String AccessToken_URL2 = "https://api.weixin.qq.com/sns/oauth2/access_token";

	/*
	 * 签名服务器地址
	 */
	public static final String SG_AIMSERVER = "https://gameapi.games.example/wechat-sign";
}
