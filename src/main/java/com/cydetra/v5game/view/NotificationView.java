/*
 * Drives a slide-out notification panel. It loads the user's messages into a ListView page by
 * page, polls the server in the background for new pushes, and flashes the top icon when a newer
 * notice arrives. It also lets the user expand, mark read and delete messages. A worker thread
 * posts message 1 to mHandler at each timer interval, and the handler sends the poll request.
 * Every request answers through the one shared callback, which routes on the CallBackResult tag.
 * ulists is the one list shared by the view and its adapter: newer-item fetches are prepended to
 * it and older pages appended. Last-seen push times are kept in shared preferences under usercode.
 * The owner calls onPanelOpened and onPanelClosed as the Panel moves, and onDestroy to release the
 * receiver registered in the constructor.
 */
package com.cydetra.v5game.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.v5game.GameActivity;
import com.cydetra.v5game.MainContainerActivityGroup;
import com.cydetra.v5game.NewsDetailActivity;
import com.cydetra.v5game.R;
import com.cydetra.v5game.net.HttpUtil;
import com.cydetra.v5game.net.IUrlRequestCallBack;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.JsonRequestVo;
import com.cydetra.v5game.vo.NoticationVo;
import com.cydetra.v5game.vo.PushVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements View.OnClickListener for the delete toggle, the message icon and the delete-bar
 * buttons; the listeners are attached in the constructor, init and setDeleteViewVisible.
 */
public class NotificationView implements View.OnClickListener {

    private static final String TAG = "NotificationView";
    private Activity activity;
    private NoticationAdapter uAdapter;
    private ListView uListView;
    private CheckBox deleteBt;
    private LayoutInflater inflater;
    private View footer;
    private ImageView msg_icon, msg_arrow;
    Animation animation;
    private boolean isSelectedAll = false;
    /**
     * Latest createTime among items prepended by newer-item fetches; resetData clears it.
     */
    private String n_lasttime = null;
    /**
     * lastTime sent for newer-item fetches: the current time when the first page is requested,
     * then the head item's createTime whenever the list is non-empty.
     */
    private String base_time = "-1";
    /**
     * True until a page arrives carrying data; while true, or while the list is empty, opening the
     * panel reloads from scratch.
     */
    private boolean isFirest = true;
    /**
     * Controls the polling loop; startQueryThread checks and sets it, so only one loop is started
     * while it stays true.
     */
    public boolean isRunning = false;

    /**
     * The same list object is handed to the adapter as nlists, so removals made through the
     * adapter show up here too.
     */
    private ArrayList<NoticationVo> ulists = new ArrayList<NoticationVo>();

    /**
     * Whether row delete checkboxes are shown; set from the delete toggle checkbox.
     */
    private boolean user_delete_enable = false;
    /**
     * isLoading_U blocks duplicate older-page requests while one is in flight; isLast_U blocks
     * them once a page reports totalCnt 0.
     */
    private boolean isLoading_U = false;
    private boolean isLast_U = false;

    /**
     * Creation time of the newest news push handed on; loaded from preferences only while null.
     */
    private String push_time;
    /**
     * createTime of the last item appended by a page load, used as the lastTime cursor for the
     * next older page.
     */
    private String user_indextime;
    /**
     * Namespace for the per-user preference keys; replaced from the content provider on each login
     * broadcast.
     */
    private String usercode = "user";
    /**
     * Set when a row is marked read, so that closing the panel sends the msg_update broadcast
     * once.
     */
    private boolean isRead = false;

    private ArrayList<NoticationVo> newlists;
    /**
     * Set when a poll finds a newer notice; the next panel open then fetches newer items, and that
     * fetch's reply clears it.
     */
    private boolean isNewNotification;

    /**
     * Page size sent as ps in every list request.
     */
    private static final int pageSize = 15;

    /**
     * Request tags echoed back in CallBackResult.tag so the shared callback can tell replies
     * apart: TK_U first page, TK_N poll, TK_D delete, TK_UP newer items, TK_DOWN older page.
     */
    private static final int TK_U = 0;
    private static final int TK_N = 2;
    private static final int TK_D = 3;// 删除

    private static final int TK_UP = 5;// 消息更新
    private static final int TK_DOWN = 6;// 消息更新

    private Panel view;

    /**
     * Runs the work that the polling thread and the receiver ask for, on the looper of the thread
     * that built this view. Message 1 sends a poll, 2 starts polling, and 3 reloads the user code
     * after a login.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                String url = Constants.URL_PUSH;
                JsonRequestVo request = new JsonRequestVo();
                // The poll always sends -1; whether a result is new is decided locally by
                // comparing its createTime with the stored times.
                request.putString("lastTime", "-1");
                HttpUtil.getInstance().doPost(TK_N, url,
                        request.toJsonString(), callback);
            } else if (msg.what == 2) {
                Mlog.d(TAG, "--------->启动轮询线程");
                startQueryThread();
            } else if (msg.what == 3) {
                Uri uri = Uri
                        .parse("content://com.cydetra.v5gameprovider/user/act");
                Cursor cursor = activity.getContentResolver().query(uri, null,
                        null, null, null);
                // Stays "user" when the provider returns no row.
                String code = "user";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        code = cursor.getString(cursor.getColumnIndex("code"));
                    }
                    cursor.close();
                    // When the row's code and the previous usercode are both non-null, the old
                    // user's list and states are reset before usercode switches.
                    if (code != null && usercode != null) {
                        resetData();
                    }
                }
                // Assigned even when the cursor was null, so the preference namespace falls back
                // to "user".
                usercode = code;
                // Starts polling only if it is not already running.
                startQueryThread();
            }
        };
    };

    /**
     * Shared by every request in this view. urlRequestStart shows the progress bar or footer, and
     * urlRequestEnd routes each reply by its tag.
     */
    private IUrlRequestCallBack callback = new IUrlRequestCallBack() {

        @Override
        public void urlRequestStart(Object result) {
            // The spinner shows only for the first page and for deletes; an older-page load shows
            // the footer row instead.
            if (result != null && result instanceof CallBackResult) {
                CallBackResult r = (CallBackResult) result;
                if (r.tag == TK_U || TK_D == r.tag) {
                    view.findViewById(R.id.mprogress).setVisibility(
                            View.VISIBLE);
                } else if (r.tag == TK_DOWN) {
                    addFooter(0);
                }
            }

        }

        @Override
        public void urlRequestEnd(CallBackResult result) {
            if (result.tag == TK_U || TK_D == result.tag) {
                view.findViewById(R.id.mprogress).setVisibility(View.GONE);
            }
            // The read-state update is posted without a tag, so its reply is recognised by URL and
            // needs no UI work.
            if (Constants.URL_MESSAGE_UPDATESTATE.equals(result.url)) {
                Mlog.d(TAG, "已读状态修改成功");
            } else {

                // Cast once here and read by each tag branch below.
                ResponseResultVO obj = (ResponseResultVO) result.obj;
                if (TK_N == result.tag && obj != null && obj.obj != null) {// 轮询结果
                    PushVo push = (PushVo) obj.obj;
                    if (push.news != null) {// 新闻推送
                        // Read from preferences only while the field is null; afterwards the field
                        // alone is compared.
                        if (push_time == null) {
                            push_time = SharedPreferencesUtils.getValueByKey(
                                    activity, usercode, "push_lasttime");
                        }
                        // A newer news push is handed on to GameActivity, which raises its notification once.
                        if (push_time == null || Utils.compareTime(push.news.createTime, push_time) > 0) {
                            push_time = push.news.createTime;
                            SharedPreferencesUtils.setValueByKey(activity,
                                    usercode, "push_lasttime", push_time);
                            GameActivity.instance.urlRequestEnd(result);
                        }
                    }
                    if (push.notice != null) {// 消息推送
                        String lasttime = SharedPreferencesUtils.getValueByKey(
                                activity, usercode, "notice_lasttime");

                        // With no stored notice time, any notice counts as new, and its createTime
                        // becomes the stored time.
                        if (lasttime == null) {// 当前无消息显示
                            isNewNotification = true;
                            setTopMsg(true, push.notice.text);
                            SharedPreferencesUtils.setValueByKey(activity,
                                    usercode, "notice_lasttime",
                                    push.notice.createTime);
                        } else {
                            // Example: a stored time T1 and a notice created after T1 give j > 0,
                            // so the icon flashes and T1 is replaced. An equal or older notice is
                            // ignored, so each notice flashes at most once per usercode.
                            int j = Utils.compareTime(push.notice.createTime,
                                    lasttime);
                            if (j > 0) {
                                isNewNotification = true;
                                setTopMsg(true, push.notice.text);
                                SharedPreferencesUtils.setValueByKey(activity,
                                        usercode, "notice_lasttime",
                                        push.notice.createTime);
                            }
                        }
                    }
                } else if (0 == result.tag || TK_DOWN == result.tag
                        || TK_U == result.tag) {// 用户请求
                    if (obj.obj != null) {
                        // Cleared only when a page actually carries data, so an empty first load
                        // lets the next panel open try again.
                        if (isFirest) {
                            isFirest = false;
                        }
                        List<NoticationVo> list = (List<NoticationVo>) obj.obj;
                        classificationNotification(list);
                    }
                    // Runs even when obj.obj is null, so the adapter exists and the empty view
                    // matches the list.
                    resetUserAdapter();

                    if (TK_DOWN == result.tag) {
                        isLoading_U = false;
                        removeFooter(0);
                        // After this, onScroll stops asking for older pages.
                        if (obj.totalCnt == 0) {// 界面完全加载完毕
                            isLast_U = true;
                        }
                    }
                } else if (TK_D == result.tag) {// 删除结果
                    if (result.obj != null) {
                        try {
                            ResponseResultVO r = (ResponseResultVO) result.obj;
                            // Checked items are removed locally only on success; on failure they
                            // stay checked in the adapter's states.
                            if (r.isSuccess) {// 删除成功
                                if (TK_D == result.tag) {
                                    deleteNotificationVoi(0);
                                    uAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(activity,
                                        R.string.notification_delete_success,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity,
                                        R.string.notification_delete_err,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (TK_UP == result.tag) {// 上啦更新
                    // Cleared before parsing, so later opens do not refetch until a new poll sets
                    // it again.
                    isNewNotification = false;
                    if (obj.obj != null) {
                        List<NoticationVo> list = (List<NoticationVo>) obj.obj;
                        classificationNotification2(list);
                        resetUserAdapter();
                    }
                }
            }
        }

        @Override
        public void urlRequestException(Object result) {
            // A failure undoes the UI started in urlRequestStart. For an older-page load it also
            // clears isLoading_U, so scrolling can retry.
            CallBackResult r = (CallBackResult) result;
            if (r.tag == TK_U || TK_D == r.tag) {
                view.findViewById(R.id.mprogress).setVisibility(View.GONE);
            }
            if (TK_DOWN == r.tag) {
                isLoading_U = false;
                removeFooter(0);
            }
        }
    };

    NotificatinBroadcast receiver;

    /**
     * Only the icon and arrow are looked up here; the list and delete toggle wait for init on the
     * first panel open. The receiver registered here must be released by onDestroy.
     */
    public NotificationView(Activity activity, Panel view) {
        this.activity = activity;
        this.view = view;
        this.inflater = LayoutInflater.from(activity);
        msg_icon = (ImageView) view.findViewById(R.id.msg_icon);
        msg_icon.setOnClickListener(this);
        msg_arrow = (ImageView) view.findViewById(R.id.msg_arrow);
        receiver = new NotificatinBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificatinBroadcast.N_UPDATE);
        // A login broadcast leads to handler message 3, which reloads the user code and resets the
        // list.
        filter.addAction("com.cydetra.v5game.user_login_broadcast");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Called on each open while nothing is loaded. Finding the views again is harmless, and
     * setting the listener again replaces the old one.
     */
    private void init() {
        uListView = (ListView) view.findViewById(R.id.mlist);
        uListView.setSelector(R.drawable.callback_dialog_listview_selector);
        deleteBt = (CheckBox) view.findViewById(R.id.n_delete_bt);
        deleteBt.setOnClickListener(this);
    }

    /**
     * Dropping uAdapter makes the next resetUserAdapter build a new adapter, which also discards
     * the old expand and check states. The welcome string replaces the top text, and the icon
     * stops flashing.
     */
    private void resetData() {
        isFirest = true;
        uAdapter = null;
        ulists.clear();
        if (uListView != null) {
            resetUserAdapter();
        }
        msg_icon.clearAnimation();
        user_delete_enable = false;
        n_lasttime = null;
        base_time = null;
        setTopMsg(false, activity.getString(R.string.app_welcome));
    }

    /**
     * Posts message 1 at once and then every Constants.TIMER_TASK_INTERVAL milliseconds, so the
     * request itself is sent from the handler's thread, not from this worker. The loop ends after
     * its current sleep once isRunning is false.
     */
    private void startQueryThread() {
        if (!isRunning) {
            isRunning = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    while (isRunning) {
                        mHandler.sendEmptyMessage(1);
                        try {
                            Thread.sleep(Constants.TIMER_TASK_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Loads the first page from scratch when nothing has been loaded. Otherwise it asks for items
     * newer than the head, but only when a poll flagged a new notice. In both cases the arrow
     * flips and the icon stops flashing.
     */
    public void onPanelOpened(Panel panel) {
        if (isFirest || ulists.size() == 0) {
            init();
            String url = Constants.URL_MESSGAE_LIST;
            JsonRequestVo request = new JsonRequestVo();
            // Recorded before the request so a later newer-item fetch has a lower bound even if
            // the first page comes back empty.
            base_time = Utils.getCurrentTimeString();
            request.putInt("ps", pageSize);
            request.putString("type", "1");
            // lastTime -1 asks for the first page; later pages pass user_indextime.
            request.putString("lastTime", "-1");
            HttpUtil.getInstance().doPost(TK_U, url, request.toJsonString(),
                    callback);

            startQueryThread();
        } else {
            if (isNewNotification) {
                getNearestNotification();
            }
        }

        msg_arrow.setBackgroundResource(R.drawable.message_drop_up_bt);
        msg_icon.clearAnimation();
    }

    /**
     * Fetches items newer than the head of ulists, which the TK_UP reply prepends. With an empty
     * list the previous base_time is sent again.
     */
    private void getNearestNotification() {
        String url = Constants.URL_MESSGAE_NEWEST;
        if (ulists.size() > 0) {
            base_time = ulists.get(0).createTime;
        }
        JsonRequestVo request = new JsonRequestVo();
        request.putInt("ps", pageSize);
        request.putString("lastTime", base_time);
        HttpUtil.getInstance().doPost(TK_UP, url, request.toJsonString(),
                callback);
    }

    /**
     * The broadcast goes out once per close after at least one row was marked read, and isRead is
     * then cleared.
     */
    public void onPanelClosed(Panel panel) {
        msg_arrow.setBackgroundResource(R.drawable.message_drop_bt_selector);
        Mlog.d(TAG, "NotificationView isRead:" + isRead);
        if (isRead) {
            isRead = false;
            Intent mIntent = new Intent("com.cydetra.v5game.msg_update");
            activity.sendBroadcast(mIntent);
        }
    }

    /**
     * Keeps only type "1" items. Example: a page [A type 1, B type 2, C type 1] appends A and C
     * and leaves user_indextime at C's createTime, the cursor for the next older page.
     */
    private void classificationNotification(List<NoticationVo> list) {
        for (NoticationVo n : list) {
            if ("1".equals(n.type)) {
                ulists.add(n);
                user_indextime = n.createTime;
            }
        }
    }

    /**
     * Each kept item is inserted at index 0, so newer items come first but appear in reverse
     * response order. A response [A, B] gives [B, A, ...old items]. n_lasttime ends as the
     * latest createTime kept.
     */
    private void classificationNotification2(List<NoticationVo> list) {
        for (NoticationVo n : list) {
            if ("1".equals(n.type)) {
                ulists.add(0, n);
                if (TextUtils.isEmpty(n_lasttime)) {
                    n_lasttime = n.createTime;
                }
                if (!TextUtils.isEmpty(n_lasttime)
                        && !TextUtils.isEmpty(n.createTime)) {
                    if (Utils.compareTime(n.createTime, n_lasttime) > 0) {// 更新最大值
                        n_lasttime = n.createTime;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(n_lasttime)) {
            SharedPreferencesUtils.setValueByKey(activity, usercode,
                    "notice_lasttime", n_lasttime);
        }
    }

    /**
     * The flicker animation is built once and reused; clearing it before restarting keeps the
     * blink from stacking. An empty toptext leaves the current text in place.
     */
    private void setTopMsg(boolean hasNews, String toptext) {
        msg_icon = (ImageView) view.findViewById(R.id.msg_icon);
        if (animation == null) {
            animation = setFlickerAnimation();
        }
        if (hasNews) {
            msg_icon.clearAnimation();
            msg_icon.startAnimation(animation);
        } else {
            msg_icon.clearAnimation();
        }

        TextView msg_toptext = (TextView) view.findViewById(R.id.msg_text);
        if (!TextUtils.isEmpty(toptext)) {
            msg_toptext.setText(toptext);
        }
    }

    /**
     * Builds the adapter over ulists itself and also makes it the click and scroll listener; later
     * calls only refresh. init must have set uListView first.
     */
    private void resetUserAdapter() {
        if (uAdapter == null) {
            uAdapter = new NoticationAdapter(activity, ulists, 0);
            uListView.setAdapter(uAdapter);
            uListView.setOnItemClickListener(uAdapter);
            uListView.setOnScrollListener(uAdapter);
        }
        uAdapter.notifyDataSetChanged();
    }

    /**
     * Serves two modes chosen by flag: 0 shows NoticationVo rows from nlists, 1 shows NewsDataVo
     * rows from glists. Expand and check state lives in states and states_g, keyed by the item
     * objects, so it survives row recycling.
     */
    private class NoticationAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener, View.OnClickListener,
            AbsListView.OnScrollListener {
        List<NoticationVo> nlists;
        List<NewsDataVo> glists;

        private Context mContext;
        private LayoutInflater inflater;
        Map<NoticationVo, ViewState> states = new HashMap<NoticationVo, ViewState>();
        Map<NewsDataVo, ViewState> states_g = new HashMap<NewsDataVo, ViewState>();
        private int flag;

        public NoticationAdapter(Context context, List<NewsDataVo> glists) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            this.glists = glists;
            this.flag = 1;
        }

        public NoticationAdapter(Context context, List<NoticationVo> nlists,
                int flag) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            this.nlists = nlists;
            this.flag = flag;
        }

        @Override
        public int getCount() {
            if (flag == 0) {
                return nlists != null ? nlists.size() : 0;
            } else if (flag == 1) {
                return glists != null ? glists.size() : 0;
            }
            return 0;
        }

        /**
         * getItem and getItemId return placeholders; clicks reach their item through the row's
         * ViewHolder tag instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Shows or hides the panel's empty view before refreshing. In news mode nlists is null, so
         * the empty view stays hidden.
         */
        @Override
        public void notifyDataSetChanged() {
            if (nlists != null && nlists.size() == 0) {
                setEmptyView(flag, View.VISIBLE);
            } else {
                setEmptyView(flag, View.GONE);
            }
            super.notifyDataSetChanged();
        }

        /**
         * Reuses the row's ViewHolder when convertView is recycled. flag is copied into the holder
         * so onItemClick knows which list the row came from.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(
                        R.layout.notification_content_item, null);
                holder = new ViewHolder();
                holder.n_delete = (CheckBox) view.findViewById(R.id.n_delete);
                holder.n_state = (ImageView) view.findViewById(R.id.n_state);
                holder.n_time = (TextView) view.findViewById(R.id.n_time);
                holder.n_text = (TextView) view.findViewById(R.id.n_text);
                holder.n_more = (TextView) view.findViewById(R.id.n_more);
                holder.n_arrow = (ImageView) view.findViewById(R.id.n_arrow);
                holder.n_type = (TextView) view.findViewById(R.id.n_type);
                holder.n_buttom_ll = view.findViewById(R.id.n_buttom_ll);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.flag = flag;
            if (flag == 0) {
                setNotifiyView(position, holder);
            } else if (flag == 1) {
                setGlobalView(position, holder);
            }
            return view;
        }

        /**
         * State "1" shows the read icon and "0" the unread one; any other value leaves whatever
         * the recycled row showed. Any exception, such as a non-numeric childType, is printed and
         * leaves the row partly filled.
         */
        private void setNotifiyView(int position, ViewHolder holder) {
            try {
                NoticationVo vo = nlists.get(position);
                holder.vo = vo;
                if ("1".equals(vo.state)) {
                    holder.n_state
                            .setBackgroundResource(R.drawable.notice_readed);
                } else if ("0".equals(vo.state)) {
                    holder.n_state.setBackgroundResource(R.drawable.notice_new);
                }
                if (!TextUtils.isEmpty(vo.type)) {
                    holder.n_type.setText(getStringRidByType(Integer
                            .parseInt(vo.childType)));
                }
                holder.n_time.setText(Utils.formatDataString1(vo.createTime));
                holder.n_text.setText(vo.text);

                // Rows start collapsed; only an entry with isOpened true shows expanded.
                if (states.get(vo) == null || !states.get(vo).isOpened) {// 设置收缩状态
                    holder.n_text.setSingleLine(true);
                    holder.n_arrow
                            .setBackgroundResource(R.drawable.detail_close);
                } else {
                    holder.n_text.setSingleLine(false);
                    holder.n_arrow
                            .setBackgroundResource(R.drawable.detail_open);
                }

                if (flag == 0) {
                    setDeleteCheckboxVisible(user_delete_enable, holder);
                    // A stored check is shown only in delete mode; otherwise the box is unchecked
                    // on screen without changing the stored state.
                    if (user_delete_enable && states.containsKey(vo)) {
                        holder.n_delete.setChecked(states.get(vo).isChecked);
                    } else {
                        holder.n_delete.setChecked(false);
                    }
                }
                view.setTag(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Collapsed rows show the title and expanded rows the tips text. The position is stored on
         * n_more so its click can find the item in glists.
         */
        private void setGlobalView(int position, ViewHolder holder) {
            NewsDataVo vo = glists.get(position);
            holder.news = vo;
            holder.n_type.setText(getStringRidByType(vo.type));
            holder.n_time.setText(Utils.formatDataString1(vo.createTime));
            if (states_g.get(vo) == null || !states_g.get(vo).isOpened) {// 设置收缩状态
                holder.n_text.setText(vo.title);
                closeContentText(holder.n_text, holder);
            } else {
                holder.n_text.setText(vo.tips);
                openContentText(holder.n_text, holder);
            }
            holder.n_state.setVisibility(View.GONE);
            holder.n_more.setTag(position);
            view.setTag(holder);
        }

        /**
         * The listener is attached on every bind, with the holder as tag, so deleteToggle always
         * sees the row's current item.
         */
        private void setDeleteCheckboxVisible(boolean visible, ViewHolder holder) {
            holder.n_delete.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.n_delete.setOnClickListener(this);
            holder.n_delete.setTag(holder);
        }

        /**
         * Maps a type code to its label resource; codes not listed give 0.
         */
        private int getStringRidByType(int type) {
            int id = 0;
            switch (type) {
                case 101:
                    id = R.string.notication_msg;
                    break;
                case 102:
                    id = R.string.notication_user;
                    break;
                case 103:
                    id = R.string.notication_game;
                    break;
                case 104:
                    id = R.string.notication_pay;
                    break;
                case 3:
                    id = R.string.notication_exe;
                    break;
                case 4:
                    id = R.string.notication_str;
                    break;
                case 5:
                    id = R.string.notication_n;
                    break;
                case 7:
                    id = R.string.notication_all;
                    break;
            }

            return id;
        }

        /**
         * Maps codes 3, 4, 5 and 7 to 3, 2, 4 and 1; any other code gives 0.
         */
        private int getIndexByType(int type) {
            int id = 0;
            switch (type) {
                case 3:
                    id = 3;
                    break;
                case 4:
                    id = 2;
                    break;
                case 5:
                    id = 4;
                    break;
                case 7:
                    id = 1;
                    break;
            }
            return id;
        }

        /**
         * In notification mode, the first click on an unread row marks it read locally and on the
         * server, and each click toggles expansion. News rows toggle between title and tips.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                if (holder.flag == 0) {
                    if ("0".equals(holder.vo.state)) {
                        isRead = true;
                        holder.vo.state = "1";
                        holder.n_state
                                .setBackgroundResource(R.drawable.notice_readed);
                        String url = Constants.URL_MESSAGE_UPDATESTATE;
                        // The body is built by hand; for example, id 42 gives {"list":[42]}.
                        String params = "{\"list\":[" + holder.vo.id + "]}";
                        // Posted without a tag, so the callback recognises the reply by its URL.
                        HttpUtil.getInstance().doPost(url, params, callback);
                    }
                    ViewState vs = null;
                    vs = states.get(holder.vo);
                    // A row with no entry has never been opened or checked, so the first click
                    // opens it; an entry made only by checking has isOpened false and opens too.
                    if (vs == null) {// 设置展开状态
                        openContentText(holder.n_text, holder);
                        ViewState vs1 = new ViewState();
                        vs1.isOpened = true;
                        states.put(holder.vo, vs1);
                    } else {
                        if (vs.isOpened) {// 收缩
                            closeContentText(holder.n_text, holder);
                            vs.isOpened = false;
                        } else {
                            openContentText(holder.n_text, holder);
                            vs.isOpened = true;
                        }
                    }
                } else if (holder.flag == 1) {
                    ViewState vs = states_g.get(holder.news);
                    if (vs == null) {// 设置展开状态
                        openContentText(holder.n_text, holder);
                        holder.n_text.setText(holder.news.tips);
                        vs = new ViewState();
                        vs.isOpened = true;
                        states_g.put(holder.news, vs);
                    } else {
                        if (vs.isOpened) {// 收缩
                            holder.n_text.setText(holder.news.title);
                            closeContentText(holder.n_text, holder);
                            vs.isOpened = false;
                        } else {
                            openContentText(holder.n_text, holder);
                            holder.n_text.setText(holder.news.tips);
                            vs.isOpened = true;
                        }
                    }
                }

            }
        }

        /**
         * Notifications with a childType other than "103" expand up to 100 lines with the bottom
         * bar hidden. News rows and childType "103" show 3 lines plus the more link. In news mode
         * holder.vo is never read, because flag is tested first.
         */
        private void openContentText(TextView content, ViewHolder holder) {
            content.setSingleLine(false);
            content.setEllipsize(null);
            if (flag == 0 && !holder.vo.childType.equals("103")) {
                content.setMaxLines(100);
                holder.n_buttom_ll.setVisibility(View.GONE);
            } else {
                content.setMaxLines(3);
                holder.n_more.setVisibility(View.VISIBLE);
                holder.n_more.setOnClickListener(this);
                holder.n_buttom_ll.setVisibility(View.VISIBLE);
            }
            holder.n_arrow.setBackgroundResource(R.drawable.detail_open);
        }

        /**
         * Collapses to one line ending in an ellipsis and hides the more link and the bottom bar.
         */
        private void closeContentText(TextView content, ViewHolder holder) {
            content.setSingleLine(true);
            content.setEllipsize(TextUtils.TruncateAt.END);
            holder.n_arrow.setBackgroundResource(R.drawable.detail_close);
            holder.n_more.setVisibility(View.GONE);
            holder.n_buttom_ll.setVisibility(View.GONE);
        }

        /**
         * vo is filled in notification mode and news in news mode; flag tells which one applies.
         */
        private class ViewHolder {
            private CheckBox n_delete;
            private ImageView n_state;
            private TextView n_time;
            private NoticationVo vo;
            private TextView n_text;
            private ImageView n_arrow;
            private TextView n_more;
            private TextView n_type;
            private int flag = 0;
            private View n_buttom_ll;
            private NewsDataVo news;
        }

        /**
         * Builds the delete body from every checked entry in states, in map order, not list order.
         * Example: checked ids 7 and 9 give {"list":[7,9]} once the trailing comma is cut. With
         * none checked it returns null, which onClick turns into a prompt.
         */
        private String getSelectedItemIds() {
            Set<NoticationVo> set = states.keySet();
            StringBuffer sb = new StringBuffer();
            sb.append("{").append("\"list\"").append(":").append("[");
            int index = 0;
            for (NoticationVo vo : set) {
                if (states.get(vo).isChecked) {
                    sb.append(vo.id).append(",");
                    index++;
                }
            }
            String s = null;
            if (index != 0) {
                if (sb.toString().endsWith(",")) {
                    sb = sb.delete(sb.length() - 1, sb.length());
                }
                sb = sb.append("]").append("}");
                s = sb.toString();
            }

            return s;
        }

        /**
         * Checks every item in nlists, creating entries as needed, then refreshes so the visible
         * boxes update; it never unchecks.
         */
        private void selectedAll() {
            for (NoticationVo n : nlists) {
                if (states.containsKey(n)) {
                    states.get(n).isChecked = true;
                } else {
                    ViewState vs = new ViewState();
                    vs.isChecked = true;
                    states.put(n, vs);
                }
            }
            notifyDataSetChanged();
        }

        private class ViewState {
            private boolean isChecked;
            private boolean isOpened;
        }

        /**
         * Handles clicks inside rows. The delete checkbox records its state; the more link opens
         * the news item in the detail screen and closes the panel.
         */
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.n_delete:
                    ViewHolder vh = (ViewHolder) v.getTag();
                    deleteToggle(vh);
                    break;
                case R.id.n_more:
                    Mlog.d(TAG, "------->123123");
                    try {
                        // The tag is the position set in setGlobalView; any failure is printed and
                        // the click ignored.
                        int position = (Integer) v.getTag();
                        NewsDataVo vo = glists.get(position);
                        List<NewsDataVo> list = new ArrayList<NewsDataVo>();
                        list.add(vo);
                        Intent intent = new Intent(
                                MainContainerActivityGroup.mContext,
                                NewsDetailActivity.class);
                        intent.putExtra("title", vo.typeCn);
                        intent.putExtra("mCurIndex", 0);
                        // The item is passed as a one-element list with index 0.
                        intent.putExtra("NewsDataVo", (Serializable) list);
                        MainContainerActivityGroup.mContext
                                .startActivity(
                                        NewsDetailActivity.class.getSimpleName(),
                                        intent);
                        // Closes the panel once the detail screen has been started.
                        NotificationView.this.view.setOpen(false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Reads the box's checked value after the click and stores it for the row's item, creating
         * an entry if needed.
         */
        public void deleteToggle(ViewHolder vh) {
            boolean checked = vh.n_delete.isChecked();
            if (!states.containsKey(vh.vo)) {
                states.put(vh.vo, new ViewState());
            }
            states.get(vh.vo).isChecked = checked;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        /**
         * Asks for the next older page when the last row is visible and the list is scrolled off
         * its top. Example: 15 rows, first visible 8 and 7 visible give 8 + 7 = 15, so a page is
         * requested with user_indextime as lastTime. firstVisibleItem > 0 stops a list that fits
         * on screen from loading more.
         */
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && firstVisibleItem > 0) {

                if (flag == 0 && !isLoading_U && !isLast_U) {
                    isLoading_U = true;
                    String url = Constants.URL_MESSGAE_LIST;
                    JsonRequestVo request = new JsonRequestVo();
                    request.putInt("ps", pageSize);
                    request.putString("type", "1");
                    request.putString("lastTime", user_indextime);
                    HttpUtil.getInstance().doPost(TK_DOWN, url,
                            request.toJsonString(), callback);
                }
            }
        }

    }

    /**
     * Shows or hides the panel's single empty view.
     */
    private void setEmptyView(int index, int visible) {
        view.findViewById(R.id.empty).setVisibility(visible);
    }

    /**
     * The footer is inflated and added only once; setting the adapter again makes the list show
     * it. Later calls just unhide it.
     */
    private void addFooter(int index) {
        if (index == 0) {
            if (footer == null) {
                footer = inflater.inflate(R.layout.hall_list_footer, null);
                uListView.addFooterView(footer);
                uListView.setAdapter(uAdapter);
            }
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the footer rather than removing it, so addFooter can reuse it.
     */
    private void removeFooter(int index) {
        if (index == 0 && footer != null) {
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Turns broadcasts into handler messages so the work runs on the handler's looper: N_UPDATE
     * polls now, N_START_QUERY starts polling, and a login reloads the user.
     */
    public class NotificatinBroadcast extends BroadcastReceiver {
        public static final String N_UPDATE = "com.cydetra.v5game.updatanotification";
        public static final String N_START_QUERY = "com.cydetra.v5game.threadnotification";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (N_UPDATE.equals(intent.getAction())) {
                mHandler.sendEmptyMessage(1);
            } else if (N_START_QUERY.equals(intent.getAction())) {
                mHandler.sendEmptyMessage(2);
            } else if ("com.cydetra.v5game.user_login_broadcast".equals(intent
                    .getAction())) {
                mHandler.sendEmptyMessage(3);
            }

        }
    }

    /**
     * Must run once for each constructed view; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void onDestroy() {
        activity.unregisterReceiver(receiver);
    }

    /**
     * Removes checked items from the shared list once the delete request has succeeded. Then all
     * states are cleared, which also collapses every row.
     */
    private void deleteNotificationVoi(int index) {//清除缓存，重置数据
        // Works on the adapter's own map. Removing from nlists also removes from ulists, since
        // they are the same list.
        Map<NoticationVo, NoticationAdapter.ViewState> states = uAdapter.states;
        if (states == null)
            return;
        Set<NoticationVo> set = states.keySet();
        for (NoticationVo vo : set) {
            if (states.get(vo).isChecked) {
                if (index == 0) {
                    uAdapter.nlists.remove(vo);
                }
            }
        }
        states.clear();
    }

    /**
     * Syncs the delete toggle with user_delete_enable and makes it visible.
     */
    private void setDeleteBtState() {
        deleteBt.setChecked(user_delete_enable);
        deleteBt.setVisibility(View.VISIBLE);
    }

    public boolean isOpen() {
        return view.isOpen();
    }

    /**
     * Fades from opaque to clear in 500 ms and back, forever, so the icon blinks once a second
     * until clearAnimation.
     */
    private Animation setFlickerAnimation() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500); // duartion in ms
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE); // repeat forever
        animation.setRepeatMode(Animation.REVERSE); // reverse animation on each
        return animation;
    }

    /**
     * Handles clicks on the panel controls. The delete toggle switches delete mode; the icon opens
     * the panel, or when it is already open stops the blink and fetches newer items. delete
     * confirms removal of the checked items, and ok checks them all.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.n_delete_bt:
                setDeleteViewVisible();
                break;
            case R.id.msg_icon:
                if (isOpen()) {
                    Mlog.d(TAG, "update--------->111");
                    msg_icon.clearAnimation();
                    getNearestNotification();
                } else {
                    view.setOpen(true, true);
                }
                break;
            case R.id.delete:
                if (uAdapter != null) {
                    final String ids = uAdapter.getSelectedItemIds();
                    if (ids != null) {
                        Mlog.d(TAG, "ids--------->" + ids);
                        final SettingDialog mDialog = new SettingDialog(
                                activity, 11);
                        mDialog.setmListenner(new SettingDialog.OnClickListenner() {

                            @Override
                            public void doOk() {
                                String url = Constants.URL_MESSAGE_DELETE;
                                // Sent only after confirmation, with the ids captured when delete
                                // was pressed, so checks changed while the dialog is open are not
                                // included.
                                HttpUtil.getInstance().doPost(TK_D, url, ids,
                                        callback);
                            }

                            @Override
                            public void doCancel() {

                            }

                        });
                        mDialog.show();
                    } else {
                        Toast.makeText(activity, R.string.notication_select_tip,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ok:
                if (uAdapter != null) {
                    uAdapter.selectedAll();
                }
                break;
        }
    }

    /**
     * When the toggle is checked, shows the delete bar and wires its buttons. Refreshing the
     * adapter then shows or hides every row checkbox.
     */
    private void setDeleteViewVisible() {
        if (deleteBt.isChecked()) {// 显示
            user_delete_enable = true;
            view.findViewById(R.id.delete_bt_ll).setVisibility(View.VISIBLE);
            view.findViewById(R.id.delete).setOnClickListener(this);
            view.findViewById(R.id.ok).setOnClickListener(this);
        } else {// 隐藏
            user_delete_enable = false;
            view.findViewById(R.id.delete_bt_ll).setVisibility(View.GONE);

        }
        if (uAdapter != null) {
            uAdapter.notifyDataSetChanged();
        }
    }

}
