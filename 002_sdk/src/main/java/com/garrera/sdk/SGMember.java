package com.garrera.sdk;

import java.util.Date;
import java.util.List;

/**
 * Account data after login. All fields are public and stay null until set.
 */
public class SGMember {
    public int Code;                            //响应代码
    public String Message;                      //响应Message

    public String Account;                     //SG用户ID
    public String OpenID;                       //登陆成功返回openid
    public String FBID;                         //FacebookId
    public String WeChatID;                     //WeChatId
    public String Token;                        //登陆Token
    public String SessionID;                    //API调用SessionID
    public String Provider;                     //登录平台

    public String SocialID;                     // 第三方平台的 ID

    public Date CreateTime;                     //账号创建日期
    public Date LoginTime;                      //上次登陆时间

    public String Language;                     //本次登录语言
    public String Channel;                      //分发渠道
    public String Area;                         //最后一次登录地区
    public String Phone;                        //绑定的电话
    public String EMail;                        //绑定的邮箱

    /**
     * As an int, an unset index reads 0, which cannot be told apart from choosing index 0.
     */
    public int KidIndex;                       //选中Kid Index
    public String KidFace;                      //Kid Face
    /**
     * Stays null when unset, so check for null before iterating.
     */
    public List<SGChild> Children;    //KIdList

}
