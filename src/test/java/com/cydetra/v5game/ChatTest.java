/*
 * Exercises the in-app customer-service chat end to end. Once the app has registered an account, a
 * Smack client logs in as 10086 on the local XMPP server and sends a message before the app opens
 * the chat; the test then opens the chat from the help menu. Through reflection it swaps the
 * screen's message list for one that records any addition made off the main thread. It checks that
 * the offline message is shown and stored, that an empty send toasts, that a send with the chat
 * manager field nulled is stored as failed, and that a real send arrives at 10086 and is stored as
 * sent. Finally it checks that a reply is shown and stored.
 */
package com.cydetra.v5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cydetra.v5game.service.MMChatService;
import com.cydetra.v5game.utils.MMContentProviderTool;
import com.cydetra.v5game.utils.XmppTool;
import com.cydetra.v5game.vo.MMChatMsgVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 25: the customer-service chat with 10086, played here by a Smack client. */
public class ChatTest extends PhoneTest {

	@Test
	public void chatWithCustomerService() throws Exception {
		MainContainerActivityGroup group = openHall(null);
		final ContentResolver resolver = group.getContentResolver();
		// The stored account code is the local part of the app's chat address, used below both to
		// send to the app and to check the sender.
		waitFor("the registered account", 30000, () -> MMContentProviderTool.queryUser(resolver).code != null);
		String code = MMContentProviderTool.queryUser(resolver).code;
		// nanoTime makes each run's message texts unique, so rows and list entries from earlier
		// runs cannot match.
		String nonce = String.valueOf(System.nanoTime());
		XMPPConnection service = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.example"));
		try {
			service.connect();
			service.login("10086", "1");
			// Sent before the app opens the chat, so the app can only receive it once it logs in.
			Message away = new Message(code + "@chat.example", Message.Type.chat);
			away.setBody("离线 " + nonce);
			service.sendPacket(away);
			// The collector is created after the send and gathers the chat messages that reach
			// 10086 from then on.
			PacketCollector inbox = service.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

			menu(R.id.mene_item_help);
			top().findViewById(R.id.help_online).performClick();
			CustomServiceChatActivity chat = (CustomServiceChatActivity) top();
			// the shown list is the screen's own, and only the main thread adds to it
			List<String> offMain = new CopyOnWriteArrayList<String>();
			// add covers single messages and addAll(int, …) a batch inserted at an index; both
			// still add, and watch only records the thread.
			List<MMChatMsgVo> shown = new ArrayList<MMChatMsgVo>() {
				@Override
				public boolean add(MMChatMsgVo m) {
					return watch(m.msg) && super.add(m);
				}

				@Override
				public boolean addAll(int at, Collection<? extends MMChatMsgVo> c) {
					return watch("history") && super.addAll(at, c);
				}

				private boolean watch(String what) {
					if (Looper.myLooper() != Looper.getMainLooper()) {
						offMain.add(what);
					}
					return true;
				}
			};
			// The list is replaced right after the screen opens, and the assertSame near the end
			// confirms the screen kept this instance.
			ReflectionHelpers.setField(chat, "mChatDatas", shown);
			View list = chat.findViewById(R.id.chat_list);
			waitFor("the offline message", 30000, () -> findText(list, "离线 " + nonce) != null);
			waitFor("the chat login", 30000, () -> chat.findViewById(R.id.loading).getVisibility() == View.GONE);
			// Both incoming messages, this one and the reply, are asserted to be stored with type
			// 1.
			assertEquals("1", row(resolver, "离线 " + nonce, "type"));
			Intent started = null;
			// Keeps the last recorded start of MMChatService and runs a fresh instance with it,
			// because Robolectric records service starts without running them.
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
				started = MMChatService.class.getName().equals(i.getComponent().getClassName()) ? i : started;
			}
			assertNotNull(started);
			Robolectric.buildService(MMChatService.class, started).create().startCommand(0, 1);

			EditText input = (EditText) chat.findViewById(R.id.chat_msg);
			chat.findViewById(R.id.send).performClick();
			// An empty field is rejected with a toast before anything is sent.
			assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());
			// a message sent before the login has set up the chat manager fails, and is stored as failed
			Object cm = ReflectionHelpers.getField(chat, "cm");
			// Nulling cm makes the next send fail; the saved value is put back right after, so the
			// following send works.
			ReflectionHelpers.setField(chat, "cm", null);
			input.setText("早 " + nonce);
			chat.findViewById(R.id.send).performClick();
			// sendState 1 marks the failed send, and 0, checked below, the delivered one.
			waitFor("the failed message stored", 20000, () -> "1".equals(row(resolver, "早 " + nonce, "sendState")));
			ReflectionHelpers.setField(chat, "cm", cm);
			input.setText("你好 " + nonce);
			chat.findViewById(R.id.send).performClick();
			Message[] got = new Message[1];
			// pollResult returns null while nothing has arrived; other chat messages are skipped
			// until the one with this text turns up, and got[0] keeps it across polls.
			waitFor("the message at 10086", 20000, () -> {
				Message m = (Message) inbox.pollResult();
				got[0] = m != null && ("你好 " + nonce).equals(m.getBody()) ? m : got[0];
				return got[0] != null;
			});
			// The resource after the slash is dropped, so only the bare address of the sender is
			// compared.
			assertEquals(code + "@chat.example", got[0].getFrom().split("/")[0]);
			waitFor("the sent message stored", 20000, () -> "0".equals(row(resolver, "你好 " + nonce, "sendState")));

			// The reply uses the received message's thread id.
			service.getChatManager().createChat(code + "@chat.example", got[0].getThread(), null).sendMessage("回复 " + nonce);
			waitFor("the reply shown", 20000, () -> findText(list, "回复 " + nonce) != null);
			assertEquals("1", row(resolver, "回复 " + nonce, "type"));
			assertNotNull(findText(list, "小舞"));
			assertSame(shown, ReflectionHelpers.getField(chat, "mChatDatas"));
			// An empty list shows that every change to the displayed messages came from the main
			// thread.
			assertEquals("[]", offMain.toString());
		} finally {
			// Both the test's connection and the app's shared XmppTool connection are closed even
			// when an assertion fails.
			service.disconnect();
			XmppTool.closeConnection();
		}
	}

	/** A column of the stored chat message with the given text, or null. */
	private static String row(ContentResolver resolver, String msg, String column) {
		// Looks rows up by exact msg text; since every text carries the nonce, the first row is
		// the one this run stored.
		Cursor c = resolver.query(Uri.parse("content://com.cydetra.v5gameprovider/chat/message"), null, "msg = ?", new String[] {msg}, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}
}
