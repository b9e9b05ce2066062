/*
 * Result object passed to SGListener.onCallBack, holding a code, a message, an optional data
 * object and a string value.
 */
package com.garrera.sdk;

public class SGListenerResult {
    public int Code;        //响应代码

    public String Message;  //响应Message

    public Object Data;     //响应Data对象

    public String Value;    //响应Value对象

    /**
     * Leaves Code at 0 and all reference fields null.
     */
    public SGListenerResult(){};

    /**
     * Sets Data to null and Value to the empty string, so Value is never null from this
     * constructor.
     */
    public SGListenerResult(int iCode, String sMsg){
        this.Code = iCode;
        this.Message = sMsg;
        this.Data = null;
        this.Value = "";
    }

    public SGListenerResult(int iCode, String sMsg, Object oData, String sValue){
        this.Code = iCode;
        this.Message = sMsg;
        this.Data = oData;
        this.Value = sValue;
    }

    /**
     * Omits Data and Value; for example, Code 201 with Message "ok" gives "Code= 201 , Message=
     * ok".
     */
    public String toString() {
        return "Code= " + this.Code + " , Message= " + this.Message ;
    }
}
