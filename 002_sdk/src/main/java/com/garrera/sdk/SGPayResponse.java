/*
 * Payment result holding Code, Message, Sign and rawJson, then the same product, role and order
 * fields as SGPayRequest, plus return_code, return_msg, appid and result_code. It has no methods,
 * so any consistency between these fields is up to whoever fills them in.
 */
package com.garrera.sdk;

public class SGPayResponse {
    public int Code;
    public String Message;
    public String Sign;
    /**
     * Raw JSON text kept alongside the parsed fields.
     */
    public String rawJson;

    public String ProductID;        //购买道具编码
    public String ProductName;      //购买道具名称
    public String ProductDesc;      //购买道具描述
    public String PaymentMethod;    //支付方式
    public String PaymentChannel;   //支付类型
    public float Price;             //购买价格
    public String Currency;         //购买货币

    public String ServerID;         //角色所在服
    public String ServerName;       //角色所在服
    public String RoleID;           //购买角色编码
    public String RoleName;         //购买角色名称
    public int RoleLevel;           //购买角色等级

    public String OrderID;          //订单ID
    public String Receipt;          //支付凭证


    public String nonce_str;
    public String spbill_create_ip;
    public String trade_type;
    public String prepay_id;

    /**
     * Present only on the response side; SGPayRequest has no counterparts for these four.
     */
    public String return_code;
    public String return_msg;
    public String appid;
    public String result_code;



}
