/*
 * Runs a one-to-one customer-service chat screen over an XMPP connection obtained from XmppTool,
 * with local history kept in a content provider. On create, a background thread loads the stored
 * user and their saved messages and then starts ConnectThread, which logs in, stores any offline
 * messages, opens a ChatManager and starts MMChatService. Every list change is funnelled through
 * the main-thread handler, so background threads only post work or send message codes. Outgoing
 * messages are appended at once with a pending state and later marked sent or failed. Incoming
 * messages arrive as a broadcast that makes the handler reload unread rows (state "0") from the
 * provider.
 */
package com.cydetra.v5game;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.service.MMChatService;
import com.cydetra.v5game.utils.MMContentProviderTool;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.XmppTool;
import com.cydetra.v5game.vo.MMChatMsgVo;
import com.cydetra.v5game.vo.user.AccountVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;

/**
 * Activity holding the message list, its adapter, the XMPP chat objects and the handler that all
 * threads report to; it also caps the input at 50 characters through its TextWatcher callbacks.
 */
public class CustomServiceChatActivity extends BaseActivity implements View.OnClickListener,TextWatcher{

	private static final String TAG="CustomServiceChatActivity";
	/**
	 * Backing list for the adapter, built in the constructor so it exists before any thread
	 * touches it; items are added to it only on the main thread, either directly or through
	 * handler.post.
	 */
	private List<MMChatMsgVo> mChatDatas;
	private ListView mChat;
	private EditText mMsg;
	private Button mSend;
	private ProgressBar mProgress;
	private TextView mTip;
	private MMChatListAdapter mChatListAdapter;
	
	/**
	 * Stays null until ConnectThread has logged in, so a send before that point leaves newchat
	 * null.
	 */
	private ChatManager cm;
	private Chat newchat;
	private MMChatBroadRecevier mmChatBroadRecevier;
	public static final String MM_CHAT_BROAD="com.cydetra.v5game.mmchat.broad";
	public static final String MM_CHAT_SERVICE="com.cydetra.v5game.mm.service";
	private String userCode;
	private String userName;
	private View loading;
	
	
	public CustomServiceChatActivity() {
		super();
		mChatDatas=new ArrayList<MMChatMsgVo>();
	}

	private Uri uri=Uri.parse("content://com.cydetra.v5gameprovider/chat/message");

	/**
	 * Peer account; it is both the address part of the chat created on first send and the code
	 * stamped on outgoing list items.
	 */
	private String account="10086";
	private String name="小舞";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_chat);

		mChat=(ListView) findViewById(R.id.chat_list);
		mMsg=(EditText) findViewById(R.id.chat_msg);
		mSend=(Button) findViewById(R.id.send);
		mSend.setOnClickListener(this);
		mMsg.addTextChangedListener(this);
		loading=findViewById(R.id.loading);
		// Provider queries and the connection run off the main thread, and results return only
		// through handler.
		new Thread() {
			@Override
			public void run() {
				try {
					AccountVo queryUser = MMContentProviderTool.queryUser(getContentResolver());
					userName = queryUser.name;
					userCode = queryUser.code;
					//查询数据库中的该用户所有聊天记录
					final List<MMChatMsgVo> saved = MMContentProviderTool.queryChatMsgs(getContentResolver(), userCode);
					// The post is queued before REFRESH_DATAS on the same handler, so the history
					// is in the list before the refresh runs; addAll at index 0 keeps any item
					// already appended ahead of the saved history.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mChatDatas.addAll(0, saved);
						}
					});
					handler.sendEmptyMessage(REFRESH_DATAS);
					
					//连接服务器
					new ConnectThread(account).start();
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure here, including a null user from queryUser, counts as one login
					// failure toward the three-attempt limit in the handler.
					handler.sendEmptyMessage(XMPP_LOGIN_FAIL);
				}
			};
		}.start();

			//init chat adappter
			mChatListAdapter=new MMChatListAdapter(this, R.layout.mm_chat_from, R.layout.mm_chat_to);
			// The handler runs on the main thread, so messages queued by the thread above are
			// handled only after onCreate returns and the adapter is set.
			mChat.setAdapter(mChatListAdapter);
			
			//开启广播,实时更新界面
			mmChatBroadRecevier=new MMChatBroadRecevier();
			IntentFilter intentFilter=new IntentFilter(MM_CHAT_BROAD);
			registerReceiver(mmChatBroadRecevier, intentFilter);
		
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call and stores it in the shared static field before
	 * formatting the current time.
	 */
	public static class TimeRender {
		private static SimpleDateFormat formatBuilder;

		public static String getDate(String format) {
			formatBuilder = new SimpleDateFormat(format);
			return formatBuilder.format(new Date());
		}
		
		public static String getDate() {
			// The default pattern gives month-day hour:minute text such as "03-15 14:07".
			return getDate("MM-dd HH:mm");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:	
			final String msg=mMsg.getText().toString();
			if (!TextUtils.isEmpty(msg)) {
				// isConnected is true at start and after every SEND_MESSAGE_ERROR; it goes false
				// only while a reconnect is running or after an exception in the network check.
				if (isConnected) {
					// Made on the first send, once MMChatService listens for new chats: Smack hands every message from 10086 to this chat.
					if (newchat == null && cm != null)
						newchat = cm.createChat(account+"@chat.example", null);
					final ContentValues values=new ContentValues();
					final MMChatMsgVo info=new MMChatMsgVo();
					info.msg=msg;
					info.type="0";
					info.time=TimeRender.getDate();
					info.code=account;
					// "-1" makes getItemViewType return VIEW_TYPE_0 until a handler message sets
					// it to "0" (sent) or "1" (failed).
					info.sendState="-1";
					mChatDatas.add(info);
					mChatListAdapter.notifyDataSetChanged();
					mMsg.setText("");
					mChat.requestFocusFromTouch();
					// Scrolls to the newly appended row, then gives focus back to the input.
					mChat.setSelection(mChatListAdapter.getCount() - 1);
					mMsg.requestFocus();
					values.put("time", TimeRender.getDate());
					values.put("code", userCode);
					values.put("msg", msg);
					// Own messages are stored already read (state "1"), so REFRESH_BROADCAST_DATA,
					// which only loads state "0" rows, never adds them to the list a second time.
					values.put("state", "1");
					values.put("type", "0");
					new Thread() {
						@Override
						public void run() {
								try {
									// Every branch below stores the message row with sendState "0"
									// on success or "1" on failure, so each send leaves exactly
									// one stored row.
									if(XmppTool.getConnection()==null){
										Message message=new Message();
										// arg1 is the index of the last item when this line runs,
										// normally the one just appended; the handler marks that
										// index as failed.
										message.arg1=mChatDatas.size()-1;
										message.what=SEND_MESSAGE_ERROR;
										handler.sendMessage(message);
										values.put("sendState", "1");
										getContentResolver().insert(uri, values);
									}else if(XmppTool.getConnection().isConnected()){
										// Only on API levels above 10 is the active network
										// checked before sending.
										if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
											try {
												if(isConnectInternet()){
												isConnected=true;
												// The send itself runs on a further thread; on
												// success SEND_MESSAGE_SUCCESS updates the last list
												// item.
												new Thread(){
													@Override
													public void run() {
														try {
															newchat.sendMessage(msg);
															values.put("sendState", "0");
															getContentResolver().insert(uri, values);
															handler.sendEmptyMessage(SEND_MESSAGE_SUCCESS);
														} catch (Exception e) {
															Message message=new Message();
															message.arg1=mChatDatas.size()-1;
															message.what=SEND_MESSAGE_ERROR;
															handler.sendMessage(message);
															values.put("sendState", "1");
															getContentResolver().insert(uri, values);
															e.printStackTrace();
														}
													}}.start();
												}
												else{
												Message message=new Message();
												message.arg1=mChatDatas.size()-1;
												message.what=SEND_MESSAGE_ERROR;
												handler.sendMessage(message);
												values.put("sendState", "1");
												getContentResolver().insert(uri, values);}
											} catch (Exception e) {
												// Only a failure inside the network check lands
												// here; no handler message is sent, so the row stays
												// in the pending state.
												isConnected=false;
												e.printStackTrace();
											}
										}else{
											isConnected=true;

											new Thread(){
												@Override
												public void run() {
													try {
														newchat.sendMessage(msg);
														values.put("sendState", "0");
														getContentResolver().insert(uri, values);
														handler.sendEmptyMessage(SEND_MESSAGE_SUCCESS);
														} catch (Exception e) {
															Message message=new Message();
															message.arg1=mChatDatas.size()-1;
															message.what=SEND_MESSAGE_ERROR;
															handler.sendMessage(message);
															values.put("sendState", "1");
															getContentResolver().insert(uri, values);
															handler.sendEmptyMessage(NO_CONNECTED_TIP);
															e.printStackTrace();
												}
											}}.start();
									}}else{
										// Connection exists but is down: reconnect, announce
										// available presence, then send.
										new Thread() {
											@Override
											public void run() {
												try {
													// isConnected is false for the length of the
													// reconnect, so taps on send during it only show the
													// toast.
													if(!XmppTool.getConnection().isConnected()){
														isConnected=false;
														XmppTool.getConnection().connect();
														Presence presence = new Presence(Presence.Type.available);
														XmppTool.getConnection().sendPacket(presence); 
														// If newchat is still null, this throws and the
														// catch below records the message as failed.
														newchat.sendMessage(msg);
														// The item's state is set directly here, so
														// RE_CONNECTION_SUCCESS only needs to redraw the
														// list.
														info.sendState="0";
														isConnected=true;
														handler.sendEmptyMessage(RE_CONNECTION_SUCCESS);
														values.put("sendState", "0");
														getContentResolver().insert(uri, values);
													}
												} catch (Exception e) {
													e.printStackTrace();
													Message message=new Message();
													message.arg1=mChatDatas.size()-1;
													message.what=SEND_MESSAGE_ERROR;
													handler.sendMessage(message);
													values.put("sendState", "1");
													getContentResolver().insert(uri, values);
												}
											}
										}.start();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

						}
					}.start();
				}else
					Toast.makeText(this, "网络已经连接不上!", Toast.LENGTH_SHORT).show();				
			}else
				Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}
	
	
	/**
	 * Logs the stored user in on an already connected XMPPConnection, drains offline messages into
	 * the provider and the list, then sets cm and reports success; any other outcome sends
	 * XMPP_LOGIN_FAIL, which retries.
	 */
	class ConnectThread extends Thread{
		String account;
		public ConnectThread() {
			super();
		}
		public ConnectThread(String account) {
			this.account = account;
		}
		@Override
		public void run() {
			XMPPConnection xm;
			try {
				xm = XmppTool.getConnection();
					if(xm!=null&&xm.isConnected()){
						//登录
						AccountVo queryUser = MMContentProviderTool.queryUser(getContentResolver());
						if(queryUser!=null){
							// If queryUser returns null, login is skipped and the offline fetch
							// still runs on the connection.
							xm.login(queryUser.code, "1");}
						OfflineMessageManager mOfflineMessageManager = new OfflineMessageManager(xm);
						int offlinemsgs = mOfflineMessageManager.getMessageCount();
						Iterator<org.jivesoftware.smack.packet.Message> it = mOfflineMessageManager.getMessages();
						while (it.hasNext()) {
							org.jivesoftware.smack.packet.Message message = it.next();
							Mlog.i(TAG, "收到离线消息, Received from 【" + message.getFrom() + "】 message: " + message.getBody()); 
							//保存到本地数据库
							MMChatMsgVo mmChatMsgVo=new MMChatMsgVo();
							mmChatMsgVo.time=TimeRender.getDate();
							// The code is the local part of the recipient address, the text before
							// the first "@".
							mmChatMsgVo.code=message.getTo().split("@")[0];
							// Offline messages are stored as incoming (type "1") and already read
							// (state "1"), since they are added to the list here rather than
							// through the broadcast path.
							mmChatMsgVo.state="1";
							mmChatMsgVo.type="1";
							mmChatMsgVo.msg=message.getBody();
							MMContentProviderTool.insertOfflineMsg(getContentResolver(), mmChatMsgVo);
							handler.post(new Runnable() {
								@Override
								public void run() {
									mChatDatas.add(mmChatMsgVo);
								}
							});
						}
						// The server's offline store is cleared only after every message has been
						// saved; the refresh runs only when at least one arrived.
						if(offlinemsgs>0){
							mOfflineMessageManager.deleteMessages();
							handler.sendEmptyMessage(REFRESH_DATAS);
						}
						Presence presence = new Presence(Presence.Type.available);
						presence.setMode(Presence.Mode.available);
						XmppTool.getConnection().sendPacket(presence); 
						// cm is set only after presence is sent; the first send creates newchat
						// from it.
						cm=XmppTool.getConnection().getChatManager();
						//更新UI
						handler.sendEmptyMessage(XMPP_LOGIN_SUCCESS);
					}else{
						handler.sendEmptyMessage(XMPP_LOGIN_FAIL);
					}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(XMPP_LOGIN_FAIL);
			}
		}
	}
	
	/**
	 * Runs on the main thread; every list change and all toasts go through it.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_DATAS:
				mChatListAdapter.notifyDataSetChanged();
				mChat.requestFocusFromTouch();
				mChat.setSelection(mChatListAdapter.getCount() - 1);
				mMsg.requestFocus();
			break;
			case NO_CONNECTED_TIP:
				Toast.makeText(CustomServiceChatActivity.this, "暂时还未连上服务器", Toast.LENGTH_SHORT).show();
				break;
			case XMPP_LOGIN_SUCCESS:
				loading.setVisibility(View.GONE);
				loginFAilTimes=0;
				Intent intent=new Intent(CustomServiceChatActivity.this, MMChatService.class);
				startService(intent);
				break;
			case XMPP_LOGIN_FAIL:
				// Counter starts at 0: the first and second failures close the connection and
				// start a new ConnectThread, the third hides the loading view, resets the counter
				// to 0 and shows a toast.
				loginFAilTimes++;
				Mlog.i(TAG, "第"+loginFAilTimes+"次登录失败");
				if (loginFAilTimes==3) {
					loading.setVisibility(View.GONE);
					Mlog.i(TAG, "第"+loginFAilTimes+"次登录失败");
					loginFAilTimes=0;
					Toast.makeText(CustomServiceChatActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
				}else{
					XmppTool.closeConnection();
					new ConnectThread(account).start();
				}
				break;
			case REFRESH_BROADCAST_DATA:
				//取出未显示的消息,并更新状态
				new Thread() {
					@Override
					public void run() {
						// Unread rows for this user, in _id order, so messages are appended in the
						// order they were stored.
						Cursor cursor = getContentResolver().query(uri, null, "state = ? and code = ?", new String[]{"0",userCode}, "_id");
						String last="0";
						if(cursor!=null&&cursor.moveToFirst()){
							do{
								last=cursor.getString(cursor.getColumnIndex("_id"));
								MMChatMsgVo vo=new MMChatMsgVo();
								vo.code=cursor.getString(cursor.getColumnIndex("code"));
								vo.msg=cursor.getString(cursor.getColumnIndex("msg"));
								vo.state=cursor.getString(cursor.getColumnIndex("state"));
								vo.type=cursor.getString(cursor.getColumnIndex("type"));
								vo.time=cursor.getString(cursor.getColumnIndex("time"));
								vo.sendState=cursor.getString(cursor.getColumnIndex("sendState"));
								// Each row is posted to the main thread and followed by a refresh,
								// and posts run in order, so the list fills in stored order.
								handler.post(new Runnable() {
									@Override
									public void run() {
										mChatDatas.add(vo);
									}
								});
								handler.sendEmptyMessage(REFRESH_DATAS);
							}while(cursor.moveToNext());
						}
						if(cursor!=null){
							cursor.close();
						}
						ContentValues cValues=new ContentValues();
						cValues.put("state", "1");
						// Only rows up to the last _id read are marked read, so a row stored after
						// the query keeps state "0" for the next broadcast; with no rows, last
						// stays "0".
						getContentResolver().update(uri, cValues, "state = ? and code = ? and _id <= ?", new String[]{"0",userCode,last});
						
					};
				}.start();

				break;
			case SEND_MESSAGE_ERROR:
				Toast.makeText(CustomServiceChatActivity.this, "连接不上服务器,信息未发送成功!", Toast.LENGTH_SHORT).show();
				isConnected=true;
				// Marks the item at arg1 as failed ("1"), which the adapter draws as VIEW_TYPE_2.
				mChatDatas.get(msg.arg1).sendState="1";
				mChatListAdapter.notifyDataSetChanged();
				mChat.requestFocusFromTouch();
				mChat.setSelection(mChatListAdapter.getCount() - 1);
				mMsg.requestFocus();
				break;
			case RE_CONNECTION_SUCCESS:
				mChatListAdapter.notifyDataSetChanged();
				mChat.requestFocusFromTouch();
				mChat.setSelection(mChatListAdapter.getCount() - 1);
				mMsg.requestFocus();
				break;
			case SEND_MESSAGE_SUCCESS:
				// Marks whichever item is last in the list as sent.
				mChatDatas.get(mChatDatas.size()-1).sendState="0";
				mChatListAdapter.notifyDataSetChanged();
				mChat.requestFocusFromTouch();
				mChat.setSelection(mChatListAdapter.getCount() - 1);
				mMsg.requestFocus();
				break;
			default:
				break;
			}
		};
	};
	public static final int REFRESH_DATAS = 2;
	/**
	 * Read by onClick on the main thread and written from both the main and send threads.
	 */
	private boolean isConnected=true;
	public static final int NO_CONNECTED_TIP = 9;
	public static final int REFRESH_BROADCAST_DATA=3;
	public static final int SEND_MESSAGE_ERROR=4;
	public static final int RE_CONNECTION_SUCCESS=5;
	public static final int SEND_MESSAGE_SUCCESS=6;
	
	public static final int XMPP_LOGIN_SUCCESS=7;
	public static final int XMPP_LOGIN_FAIL=8;
	
	/**
	 * Login failures since the last success or since the limit of three was reached.
	 */
	private int loginFAilTimes;
	
	/**
	 * Closes the connection and stops MMChatService, which XMPP_LOGIN_SUCCESS started, then clears
	 * the list and unregisters the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Mlog.i(TAG, TAG+" ondestory");
			//断开链接				
		XmppTool.closeConnection();
		stopService(new Intent(CustomServiceChatActivity.this, MMChatService.class));
		mChatDatas.clear();
		unregisterReceiver(mmChatBroadRecevier);
	}
	
	//广播接受者
	class MMChatBroadRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// The broadcast carries no data; the handler reads unread rows from the provider
			// instead.
			if (MM_CHAT_BROAD.equals(action)) {
				//从数据库中取出未显示的消息并且更新到界面
				handler.sendEmptyMessage(REFRESH_BROADCAST_DATA);
			}
		}
	}
	
	/**
	 * Draws each message with one of four view types; the outgoing types use the fromChat layout
	 * and the incoming type uses toChat.
	 */
	class MMChatListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private int fromChat;
		private int toChat;

		public static final int VIEW_TYPE_0 = 0;
		public static final int VIEW_TYPE_1 = 1;
		public static final int VIEW_TYPE_2 = 2;
		public static final int VIEW_TYPE_3 = 3;
		
		public MMChatListAdapter(Context context, int fromChat, int toChat) {
			this.fromChat = fromChat;
			this.toChat = toChat;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mChatDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mChatDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Outgoing messages (type "0") map by sendState: "0" gives 1, "1" gives 2, "-1" or any
			// other value gives 0; incoming (type "1") gives 3, and an unknown type also gives 0.
			int viewType=VIEW_TYPE_0;
			
			MMChatMsgVo mmChatMsgVo = mChatDatas.get(position);
			String sendState = mmChatMsgVo.sendState;
			String type=null;
			if(mmChatMsgVo!=null){
				type = mmChatMsgVo.type;
				if ("0".equals(type)) {
					//自己发送的信息状态
					if (!"-1".equals(sendState)) {
						if("0".equals(sendState))
							viewType=VIEW_TYPE_1;
						else if("1".equals(sendState))
							viewType=VIEW_TYPE_2;
					}
				}else if("1".equals(type))
					viewType=VIEW_TYPE_3;
			}
			return viewType;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must equal the number of view types so ListView keeps a separate recycle pool per
			// type; getView relies on that when it casts the view tag to the holder class for that
			// type.
			return 4;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder0 holder0 = null;
			ChatHolder1 holder1=null;
			ChatHolder2 holder2=null;
			ChatHolder3 holder3 = null;
			MMChatMsgVo vo=mChatDatas.get(position);
			// A recycled convertView always comes from the same type's pool, so rows never need to
			// undo changes made by another type's case.
			switch (getItemViewType(position)) {
			case VIEW_TYPE_0:
				if (convertView == null) {
					convertView = inflater.inflate(fromChat, null);
					holder0 = new ChatHolder0();
					holder0.fromName = (TextView) convertView.findViewById(R.id.from_name);
					holder0.fromTime = (TextView) convertView.findViewById(R.id.from_time);
					holder0.content = (TextView) convertView.findViewById(R.id.chatting_content);
					holder0.progress=(ProgressBar) convertView.findViewById(R.id.send_progress);
					holder0.sendFail=(TextView) convertView.findViewById(R.id.send_fail);
					convertView.setTag(holder0);
				} else {
					holder0 = (ChatHolder0) convertView.getTag();
				}
				// Outgoing rows show the stored user's name, or their code when the name is empty.
				holder0.fromName.setText(TextUtils.isEmpty(userName)?userCode:userName);
				holder0.fromTime.setText(mChatDatas.get(position).time);
				holder0.content.setText(vo.msg);
				break;
			case VIEW_TYPE_1:
				if (convertView == null) {
					convertView = inflater.inflate(fromChat, null);
					holder1 = new ChatHolder1();
					holder1.fromName = (TextView) convertView.findViewById(R.id.from_name);
					holder1.fromTime = (TextView) convertView.findViewById(R.id.from_time);
					holder1.content = (TextView) convertView.findViewById(R.id.chatting_content);
					holder1.progress=(ProgressBar) convertView.findViewById(R.id.send_progress);
					holder1.sendFail=(TextView) convertView.findViewById(R.id.send_fail);
					convertView.setTag(holder1);
				} else {
					holder1 = (ChatHolder1) convertView.getTag();
				}
				holder1.fromName.setText(TextUtils.isEmpty(userName)?userCode:userName);
				holder1.fromTime.setText(mChatDatas.get(position).time);
				holder1.content.setText(vo.msg);
				// A sent row hides the progress bar.
				holder1.progress.setVisibility(View.INVISIBLE);
				break;
			case VIEW_TYPE_2:
				if (convertView == null) {
					convertView = inflater.inflate(fromChat, null);
					holder2 = new ChatHolder2();
					holder2.fromName = (TextView) convertView.findViewById(R.id.from_name);
					holder2.fromTime = (TextView) convertView.findViewById(R.id.from_time);
					holder2.content = (TextView) convertView.findViewById(R.id.chatting_content);
					holder2.progress=(ProgressBar) convertView.findViewById(R.id.send_progress);
					holder2.sendFail=(TextView) convertView.findViewById(R.id.send_fail);
					convertView.setTag(holder2);
				} else {
					holder2 = (ChatHolder2) convertView.getTag();
				}
				holder2.fromName.setText(TextUtils.isEmpty(userName)?userCode:userName);
				holder2.fromTime.setText(mChatDatas.get(position).time);
				holder2.content.setText(vo.msg);
				// A failed row hides progress and shows the failure marker.
				holder2.progress.setVisibility(View.INVISIBLE);
				holder2.sendFail.setVisibility(View.VISIBLE);
				break;
			case VIEW_TYPE_3:
				if (convertView == null) {
					convertView = inflater.inflate(toChat, null);
					holder3 = new ChatHolder3();
					holder3.toName = (TextView) convertView.findViewById(R.id.to_name);
					holder3.toTime = (TextView) convertView.findViewById(R.id.to_time);
					holder3.content = (TextView) convertView.findViewById(R.id.chatting_content);
					convertView.setTag(holder3);
				} else {
					holder3 = (ChatHolder3) convertView.getTag();
				}
				// Incoming rows use the name field, or the message's code when that field is
				// empty.
				holder3.toName.setText(TextUtils.isEmpty(name)?mChatDatas.get(position).code:name);
				holder3.toTime.setText(mChatDatas.get(position).time);
				holder3.content.setText(vo.msg);
				break;
			default:
				break;
			}
					
			return convertView;
		}
		
		class ChatHolder0 {
			TextView fromName;
			TextView fromTime;
			TextView content;
			ProgressBar progress;
			TextView sendFail;
		}
		
		class ChatHolder1{
			TextView fromName;
			TextView fromTime;
			TextView content;
			ProgressBar progress;
			TextView sendFail;
		}
		
		class ChatHolder2{
			TextView fromName;
			TextView fromTime;
			TextView content;
			ProgressBar progress;
			TextView sendFail;
		}

		class ChatHolder3 {
			TextView toName;
			TextView toTime;
			TextView content;
		}

	}

	//判断网络连接
	public boolean isConnectInternet() {
		// Returns true only when there is an active network and it reports available; no active
		// network gives false.
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	//限制输入内容在50字以内
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable mEditable=mMsg.getText();
		int length = mEditable.length();
        // Longer input is cut to its first 50 characters, for example a paste reaching 55
        // characters with the cursor at 55 leaves 50 characters with the cursor at 50; the setText
        // call fires this method again, but at 50 the check fails, so it does not loop.
        if (length>50) { 
            int selEndIndex = Selection.getSelectionEnd(mEditable); 
            String str = mEditable.toString(); 
            String newStr=str.substring(0,50); 
            mMsg.setText(newStr); 
            mEditable = mMsg.getText(); 
            int newLen = mEditable.length(); 
            // The old cursor position can lie past the shortened text, so it is clamped to the new
            // length.
            if(selEndIndex > newLen) 
            {  
               
                selEndIndex = mEditable.length(); 
            } 
            Selection.setSelection(mEditable, selEndIndex);
            Toast.makeText(this, "私信内容,50字以内！", Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
