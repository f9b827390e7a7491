/*
 * Fields only; obj is typed Object, so its concrete class depends on the request that was parsed.
 */
package com.cydetra.v5game.vo;

/** Common response header and the object parsed for the request url (see JsonParse). */
public class ResponseResultVO {
	public Object obj;
	public String msg;
	public boolean isSuccess;
	public int totalCnt;
	public String LKEY;
	public String errCode;
}
