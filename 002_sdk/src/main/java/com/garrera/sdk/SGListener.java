/*
 * Single-method callback that receives an SGListenerResult.
 */
package com.garrera.sdk;

public interface SGListener {
    void onCallBack(SGListenerResult response);
}
