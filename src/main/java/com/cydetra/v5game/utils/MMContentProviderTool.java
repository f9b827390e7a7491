/*
 * Reads and writes chat messages and one account record through a content provider, addressed by
 * two fixed URIs: one for message rows and one for the user row. The methods hold no state, take
 * the caller's ContentResolver, and close each cursor they open. Messages are grouped by a code
 * column: insertOfflineMsg adds a row, queryChatMsgs and queryInMsgCount read rows filtered by
 * code, and deleteMsg removes every row for a code.
 */
package com.cydetra.v5game.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cydetra.v5game.vo.MMChatMsgVo;
import com.cydetra.v5game.vo.user.AccountVo;

import java.util.ArrayList;

public class MMContentProviderTool {

	private static final String TAG = "MMContentProviderTool";
	public static Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/chat/message");
	public static Uri userUri = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
	
	/**
	 * 查询用户信息
	 */
	public static AccountVo queryUser(ContentResolver contentResolver){
		// The method always returns a non-null AccountVo. If query returns null or finds no rows,
		// code and name keep their defaults.
		AccountVo vo = new AccountVo();
		Cursor cursor = contentResolver.query(userUri, null, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				// Each row overwrites the same vo, so with several rows the last one read wins.
				do{
					vo.code = cursor.getString(cursor.getColumnIndex("code"));
					vo.name = cursor.getString(cursor.getColumnIndex("name"));
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return vo;
	}
	
	/**
	 * 保存离线消息
	 * 
	 * @param contentResolver
	 * @param vo
	 */
	public static void insertOfflineMsg(ContentResolver contentResolver,MMChatMsgVo vo) {
		ContentValues contentValues = new ContentValues();
		// No sendState value is put here, although queryChatMsgs reads that column back.
		contentValues.put("time", vo.time);
		contentValues.put("code", vo.code);
		contentValues.put("msg", vo.msg);
		contentValues.put("state", vo.state);
		contentValues.put("type", vo.type);
		contentResolver.insert(uri, contentValues);
	}
	
	/**
	 * 查询聊天信息
	 */
	public static ArrayList<MMChatMsgVo> queryChatMsgs(ContentResolver contentResolver,String code){
		ArrayList<MMChatMsgVo> chatDatas = new ArrayList<MMChatMsgVo>();
		// The sort string orders by _id first, so time only orders rows that share an _id. The
		// result is an empty list when nothing matches or the cursor is null.
		Cursor cursor = contentResolver.query(uri, null, "code = ?", new String[]{code}, "_id,time asc");
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					MMChatMsgVo vo = new MMChatMsgVo();
					vo.code = cursor.getString(cursor.getColumnIndex("code"));
					vo.msg = cursor.getString(cursor.getColumnIndex("msg"));
					vo.state = cursor.getString(cursor.getColumnIndex("state"));
					vo.type = cursor.getString(cursor.getColumnIndex("type"));
					vo.time = cursor.getString(cursor.getColumnIndex("time"));
					vo.sendState = cursor.getString(cursor.getColumnIndex("sendState"));
					// These logs go through Mlog and are dropped while its debug flag is off.
					Mlog.i(TAG, "time:"+cursor.getString(cursor.getColumnIndex("time")));
					Mlog.i(TAG, "code:"+cursor.getString(cursor.getColumnIndex("code")));
					Mlog.i(TAG, "msg:"+cursor.getString(cursor.getColumnIndex("msg")));
					Mlog.i(TAG, "state:"+cursor.getString(cursor.getColumnIndex("state")));
					Mlog.i(TAG, "type:"+cursor.getString(cursor.getColumnIndex("type")));
					Mlog.i(TAG, "sendState:"+cursor.getString(cursor.getColumnIndex("sendState")));
					chatDatas.add(vo);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return chatDatas;
	}
	
	/**
	 * 查询未读消息数
	 * @param contentResolver
	 * @param code
	 * @return
	 */
	public static int queryInMsgCount(ContentResolver contentResolver,String code){
		int count = 0;
		// The arguments bind to the ? marks in order, so this counts rows with state "0" and the
		// given code. Counting uses getCount, so no row data is read.
		Cursor cursor = contentResolver.query(uri, null, "state = ? and code = ?", new String[]{"0",code}, null);
		if(cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * 删除聊天记录
	 * @param code
	 */
	public static int deleteMsg(ContentResolver contentResolver,String code){
		// Returns the number of rows the provider reports as deleted for that code.
		return contentResolver.delete(uri, "code = ?", new String[]{code});
	}
}
