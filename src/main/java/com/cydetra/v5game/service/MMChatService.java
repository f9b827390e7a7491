/*
 * Listens for incoming XMPP chats on the connection from XmppTool and stores each message that has
 * a body in a content provider, then sends two broadcasts. A start call fetches the connection and
 * registers the service as a ChatManagerListener. chatCreated then attaches a message listener to
 * each new chat, and onDestroy removes the chat listener.
 */
package com.cydetra.v5game.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.XmppTool;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 聊天
 * 
 */
public class MMChatService extends Service implements ChatManagerListener {
	/** TAG */
	private static final String TAG = "MMChatService";
	private XMPPConnection conn;
	private ChatManager chatManager;
	/**
	 * The content provider URI that each received message is inserted into.
	 */
	private Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/chat/message");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Mlog.i(TAG, "onCreate");
	}

	public void onDestroy() {
		super.onDestroy();
		if (chatManager != null)
			chatManager.removeChatListener(this);
		Mlog.i(TAG, "onDestroy");

	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Mlog.i(TAG, "onStart");

		conn = XmppTool.getConnection();

		// With no connection, nothing is registered, so no messages are stored until the service
		// is started again.
		if (conn != null) {
			chatManager = conn.getChatManager();
			chatManager.addChatListener(this);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Mlog.i(TAG, "onStart");

		conn = XmppTool.getConnection();
		if (conn != null) {
			chatManager = conn.getChatManager();
			chatManager.addChatListener(this);
		}

		// If the process is killed, the service is not restarted until something starts it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat msgChat, Message message) {
				Mlog.i(TAG,
						"message.getBody():" + message.getBody() + "|"
								+ message.getFrom() + "|" + message.getTo());
				// Messages without a body are ignored.
				if (!TextUtils.isEmpty(message.getBody())) {
					final ContentValues values = new ContentValues();
					values.put("time",
							TimeRender.getDate());
					// Stores the recipient's local part, the text before "@"; for example
					// "user1@host/res" gives "user1".
					values.put("code",
							message.getTo().split("@")[0]);
					values.put("msg", message.getBody());
					values.put("state", "0");
					values.put("sendState", "2");
					values.put("type", "1");
					// The insert and both broadcasts run on a new thread instead of the thread
					// that delivers the message.
					new Thread() {

						@Override
						public void run() {
							getContentResolver().insert(uri, values);
							sendBroadcast(new Intent("com.cydetra.v5game.mm.broad"));
							sendBroadcast(new Intent(
									"com.cydetra.v5game.mmchat.broad"));
						}

					}.start();
				}
			}
		});

	}

	public static class TimeRender {
		private static SimpleDateFormat formatBuilder;

		public static String getDate(String dateFormat) {
			// A new SimpleDateFormat is made on every call and written into the shared static
			// field.
			formatBuilder = new SimpleDateFormat(dateFormat);
			return formatBuilder.format(new Date());
		}

		public static String getDate() {
			// Month, day, hour and minute, with no year.
			return getDate("MM-dd HH:mm");
		}
	}
}
