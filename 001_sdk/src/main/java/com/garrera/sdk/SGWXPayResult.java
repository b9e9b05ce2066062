/*
 * Serializable holder for a pay result's order id, product and result text; each field has a plain
 * getter and setter and stays null until it is set.
 */
package com.garrera.sdk;

import java.io.Serializable;

public class SGWXPayResult implements Serializable {
	private String orderID;
	private String product;
	private String result;

	public final void setOrderID(String value)
	{
		this.orderID = value;
	}

	public final String getOrderID()
	{
		return this.orderID;
	}

	public final void setProduct(String value)
	{
		this.product = value;
	}

	public final String getProduct()
	{
		return this.product;
	}

	public final void setResult(String value)
	{
		this.result = value;
	}

	public final String getResult()
	{
		return this.result;
	}
}
