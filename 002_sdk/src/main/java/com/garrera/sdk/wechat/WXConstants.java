package com.garrera.sdk.wechat;

public class WXConstants {
    //微信支付广播action
    public static final String ACTION_NAME = "com.garrera.action.broadcast";
}
