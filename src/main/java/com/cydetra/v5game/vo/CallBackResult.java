/*
 * Plain holder that carries a tag, a payload, a url and a param.
 */
package com.cydetra.v5game.vo;

/**
 * 回调结果
 *
 */
public class CallBackResult {
	public int tag;
	public Object obj;
	public String url;
	public String param;
}
