/*
 * Holds the broadcast action and the permission shared by the sending plugin and the receiver
 * registered in WXPayment.
 */
package com.garrera.sdk.wechat;

public class WXConstants {
    //微信支付广播action
    public static final String ACTION_NAME = "com.garrera.action.broadcast";
    //只收持有此权限（插件的签名权限）的应用发来的广播
    public static final String PERMISSION_NAME = "com.garrera.permission.broadcast";
}
