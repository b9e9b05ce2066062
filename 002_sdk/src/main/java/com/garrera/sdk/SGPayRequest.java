/*
 * Input for a purchase, with public fields filled in by the caller: product and price, the buying
 * role and its server, a notify URL, order ID and receipt, plus four lowercase WeChat-style
 * fields.
 */
package com.garrera.sdk;

public class SGPayRequest {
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

    public String U8NotifyUrl;      //支付回调地址

    public String OrderID;          //订单ID
    public String Receipt;          //支付凭证

    /**
     * Unlike the fields above, these four use lowercase names with underscores.
     */
    public String nonce_str;
    public String spbill_create_ip;
    public String trade_type;
    public String prepay_id;


}
