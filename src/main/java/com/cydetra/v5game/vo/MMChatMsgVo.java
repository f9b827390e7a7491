/*
 * Holds one chat message: sender code, message type, text, time, send state and direction.
 */
package com.cydetra.v5game.vo;

public class MMChatMsgVo {
	public static class ChatType{
		public static final String FROM = "0";
		public static final String TO = "1";
	}
	
	public String code;//发送者标识
	public String type;//消息类型
	public String msg;
	public String time;
	/**
	 * "-1" is the starting send state before any result is recorded.
	 */
	public String sendState="-1";//发送状态
	public String state;//聊天的类型，见ChatType
}
