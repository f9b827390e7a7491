/*
 * Holds the app's settings keys, broadcast action names, page ids, storage paths and server
 * endpoints, plus mutable static fields that act as process-wide shared state: context, account
 * data, cookie and widget handles. Everything is static, so any class reads or writes it through
 * Constants without an instance. The final literal strings, ints and booleans are compile-time
 * constants that other classes copy in when compiled, so changing one means rebuilding its users.
 * The storage paths and HOST-based endpoints are computed once, when the class initializes.
 */
package com.cydetra.v5game.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Environment;

import com.cydetra.v5game.vo.user.AccountStateVo;
import com.cydetra.v5game.vo.user.AccountVo;
import com.cydetra.v5game.vo.user.UserCenterVo;

import java.io.File;

/**
 * Class initialization runs the storage lookups and HOST concatenations in source order on the
 * first access to a member that is not a compile-time constant; reading only literal constants
 * never triggers it.
 */
public class Constants {

	/**
	 * The same package text is spelled out again inside CONFIG_DOWNLOADPATH_TMP rather than read
	 * from this field, so a package rename must update both.
	 */
	public static final String V5_PACKAGE="com.cydetra.v5game";
	/**
	 * Kept as a String, so comparing it with a numeric version code needs parsing first, e.g.
	 * Integer.parseInt("21") gives 21.
	 */
	public static final String V5_VERSIONCODE="21";
	public static final String SETTING_FILE_NAME="setting";
	public static final String IS_SHOW_GUIDE_PAGE="isGuide";//是否显示引导页
	public static final String IS_SHOW_WIFI_DIALOG="isWifiDialog";//是否为wifi环境显示提示框
	public static final String S_KEY_PUSH_LASTTIME="push_lasttime";
	public static final String S_KEY_NOTICE_LASTTIME="notice_lasttime";
	public static final String SYS_FILE_NAME="sysfile";
	public static final String CONNECT_TYPE_WIFI="WI-FI";
	public static final String CONNECT_TYPE_2G="2G";
	public static final String CONNECT_TYPE_NONE="none";
	public static final String L_KEY="LKEY";
	/**
	 * The two notification ids differ by one, so they never collide with each other; any new
	 * notification id must avoid both values.
	 */
	public static final int NOTICATION_PUSH=0x30d41;
	public static final int NOTICATION_DOWN=0x30d40;
	public static final String SETTING_ISPUSH="isPush"; 
	public static final String SETTING_ISSOFTUPDATE="isSoftUpdate";
	public static final String SETTING_ISUPDATE="isUpdate";
	public static final String SETTING_ISSHOWPIC="isShowPic";
	public static final String SETTING_FLOW_LIMIT="flow_limit";
	/**
	 * Every action name here carries the package prefix, which keeps it apart from other apps'
	 * actions; a sender and its receiver only match on the identical string, so both sides should
	 * refer to these fields rather than to copied literals.
	 */
	public static final String ACTION_DOWNLOAD_FINISHED="com.cydetra.v5game.download_finished"; 
	public static final String ACTION_COM_CYDETRA_V5GAME_SUB="com.cydetra.v5game.sub_success";
	public static final String BROADCAST_NOTICATION="com.cydetra.v5game.down_notication_broadcast";
	public static final String BROADCAST_DOWN_APK="com.cydetra.v5game.down_apk_broadcast";
	public static final String BROADCAST_MSG_UPATE ="com.cydetra.v5game.msg_update";
	public static final String BROADCAST_GAMELIST_UPDATE ="com.cydetra.v5game.gamelist_update";
	public static final String BROADCAST_USER_LOGIN ="com.cydetra.v5game.user_login_broadcast";
	public static final String BROADCAST_USER_UPDATE = "com.cydetra.v5game.user_update_info";
	public static final String BROADCAST_USER_UPDATE_PHONE = "com.cydetra.v5game.user_update_phone";
	//msn
	public static final String MM_ADD_FRIEND = "com.cydetra.v5game.mm.addfriend";
	public static final String MM_DEL_FRIEND = "com.cydetra.v5game.mm.delfriend";
	public static final String MM_PRESENCE_FRIEND = "com.cydetra.v5game.mm.prefriend";
	public static final String MM_CHAT_SERVICE = "com.cydetra.v5game.mm.service";
	public static final String MM_PRESENCE_SERVICE = "com.cydetra.v5game.mm.presence.service";
	public static final String MM_BROAD = "com.cydetra.v5game.mm.broad";
	public static final String MM_LOGIN_SERVICE = "com.cydetra.v5game.mm.login.service";
	public static final String MM_XMPP_LOGIN_BROAD = "com.cydetra.v5game.mm.login.broad";
	public static final String MM_FRIEND_AVAILABLE = "available";
	public static final String MM_ADD_FRIEND_FROM = "addFriendFrom";
	public static final String MM_PRESENCE_FRIEND_FROM = "preFriendFrom";
	public static final String MM_DEL_FRIEND_FROM = "delFriendFrom";
	public static final String XMPP_CONNECT_BROAD = "com.cydetra.v5game.mm.xmppconnect"; 
	public static final String MM_RECOMMEND = "com.cydetra.v5game.mm.recommend"; 

	
	public static final String BROADCAST_MM_UPDATE ="com.cydetra.v5game.mm_update";
	
	/**
	 * Null until some caller assigns it, so every reader depends on that assignment having
	 * happened first.
	 */
	public static Context context;
	public static boolean isSDK=false;
	public final static String BROADCAT_WIDGET_CLICK = "com.cydetra.v5game.widget_click";
	/**
	 * Page ids are grouped by thousands: 1000s download, 2000s game, 3000s user, 4000s MM, 5000s
	 * widget and push. A new page id belongs in its group's block and must not reuse an existing
	 * value.
	 */
	public static final int PAGE_WIDGET_INDEX = 5001; //widget主页
	public static final int PAGE_INDEX_PUSH = 5002; //通知栏push主页
	
	public static final int PAGE_MM_INDEX = 4001;//米聊主页
	public static final int PAGE_MM_SERVICE = 4002;

	public static final int TIMER_TASK_INTERVAL=120000;//后台更新定时更新
	/**
	 * Starts at 0 and changes only through direct writes from other classes; nothing here bounds
	 * it or keeps it from going negative.
	 */
	public static int userCount=0;//登录用户计数
	public static final int PAGE_INDEX_DOWN_INSTALL = 1000; //安装软件
	public static final int PAGE_INDEX_DOWN_APK = 1001; //下载page
	public static final int PAGE_INDEX_DOWN_DOWNING = 1002; //正在下载page

	public static final int PAGE_INDEX_GAME_1 = 2001; //游戏主页
	public static final int PAGE_INDEX_GAME_3 = 2003; //游戏详情页
	
	public static final int PAGE_INDEX_USER_1 = 3001; //登录页面
	public static final int PAGE_INDEX_USER_3 = 3003; //请求交涉详情页
	public static final int PAGE_INDEX_USER_4 = 3004; //设置详情页
	
	public static final int VER = 1;
	
	/**
	 * These three start null, so every reader must handle the not-yet-loaded case; being shared
	 * statics, a replacement by one screen is seen by all others at once.
	 */
	public static AccountVo accountVo = null;//账户信息
	public static AccountStateVo accountStateVo = null;//账户状态（账户信息、防沉迷信息、BT币数目等）
	public static UserCenterVo userCenterVo = null;//用户中心接口数据
	//系统配置
	public static long WELCOME_DELAY_TIME = 3000;//欢迎界面时间
	/**
	 * The timing values are not final, so code may change them at run time, and readers get the
	 * latest assigned value rather than a compiled-in copy.
	 */
	public static long BANNER_CHANGE_TIME = 7000;//banner化时间
	public final static int MSG_SLEEP_TIME = 500;
	public final static int MSG_EXTRA_ERROR = 999;
	public static boolean WIDGET_FLAG = true;//Widget开关(true表示启动，false表示关闭)
	
	/**
	 * Starts false, so anything gated on it stays locked until code sets it true; once true it
	 * stays true for the rest of the process unless reset.
	 */
	public static boolean dealPwdFlag = false; //交易密码验证是否通过
	
	/**
	 * Both start null; a null mWidgetIds is not the same as an empty array, so code iterating it
	 * needs a null check first.
	 */
	public static AppWidgetManager mWidgetmanager;
	public static int[] mWidgetIds = null;
	public static String cookie;
	/**
	 * Non-final with a default of "10023", so it can be replaced at run time, and unlike the final
	 * literals its value is not copied into other classes at compile time.
	 */
	public static String CH="10023";//批次号
	
	//是否是debug模式
	public static final boolean isDebug=false;
	//是否开启支付
	public static final boolean enablePay=true;
	/**
	 * The flags are constant booleans, so the compiler may drop code guarded by a false value, and
	 * other classes hold their own copies; flipping one takes a full rebuild.
	 */
	public static final boolean channelFlag =false;
	
	
	
	/*域名*/
	public static final String URL_UMS="http://cobub.appstats.example/index.php?/";//统计地址
	
	
	/**
	 * Joins the parts with File.separator, giving "/data/data/com.cydetra.v5game/files/" where the
	 * separator is "/". Every path here ends in a separator, so a file name can be appended
	 * directly, e.g. CONFIG_DOWNLOADPATH + "a.apk".
	 */
	public static final String CONFIG_DOWNLOADPATH_TMP= File.separator + "data" +
			 File.separator + "data" + File.separator +"com.cydetra.v5game" +
			 File.separator + "files" + File.separator ;
	/**
	 * Each external path calls Environment.getExternalStorageDirectory() once, during class
	 * initialization, so the value is fixed for the process. CONFIG_USER_TEMP_PATH is the shared
	 * V5game folder itself, the parent of the other four.
	 */
	public static final String CONFIG_DOWNLOADPATH=Environment.getExternalStorageDirectory().getPath()+File.separator+"V5game"+File.separator+"Apk"+File.separator;
	public static final String CONFIG_ICONPATH=Environment.getExternalStorageDirectory().getPath()+File.separator+"V5game"+File.separator+"Icon"+File.separator;
	public static final String CONFIG_ALBUM_PATH=Environment.getExternalStorageDirectory().getPath()+File.separator+"V5game"+File.separator+"V5image"+File.separator;
	public static final String CONFIG_ALBUM_TEMP_PATH=Environment.getExternalStorageDirectory().getPath()+File.separator+"V5game"+File.separator+"Album"+File.separator;
	public static final String CONFIG_USER_TEMP_PATH=Environment.getExternalStorageDirectory().getPath()+File.separator+"V5game"+File.separator;

	/**
	 * Key names for item fields; as compile-time constants they are reachable as
	 * Constants.Define.ID without a Define or Constants instance, even though Define is an inner
	 * class.
	 */
	public final class Define {
		public static final String ID="id";
		public static final String NAME="name";
		public static final String LOGO="logo";
		public static final String DESCRIPTION="description";
		public static final String CATEGORYNAME="categoryName";
		public static final String SIZE="size";
		public static final String STARS="stars";
		public static final String UPDATEINFO="updateInfo";	
		public static final String VERSIONCODE="versionCode";
		public static final String TAGSTATUS="tagStatus";
		public static final String VERSIONNAME="versionName";
		public static final String URL="url";	
		public static final String PACKAGENAME="packageName";	
		public static final String ISRSS="isRss";
		public static final String TITLE="title";	
		public static final String TOPNEWS="topNews";
		public static final String BACKGROUNDPIC="backgroundPic";
		public static final String INTRODUCE="introduce";
		public static final String HASOFFICIALSITE="hasOfficialSite";
	}
	
	//下边是网络地址定义
	public static String HOST = "http://m.appservice.example/service";
	/****************签到接口地址**********************************/
	public static final String URL_VERIFY= HOST +"/platform/validate"; //签到接口
	/****************游戏接口地址**********************************/
	public static final String URL_GAME_RECOMMEND_LIST=HOST+"/game/recommend_list";//游戏--首页推荐列表接口
	public static final String URL_GAME_STRATEGY_LIST=HOST+"/game/category_list";//游戏--攻略列表接口
	/**
	 * Strategy, role, sport and other lists all resolve to HOST + "/game/category_list", so the
	 * four fields hold equal strings and the URL alone does not tell the lists apart.
	 */
	public static final String URL_GAME_ROLE_LIST=HOST+"/game/category_list";//游戏--角色扮演列表接口
	public static final String URL_GAME_SPORT_LIST=HOST+"/game/category_list";//游戏--体育竞技列表接口
	public static final String URL_GAME_OTHRER_LIST=HOST+"/game/category_list";//游戏--其他列表列表接口
	public static final String URL_GAME_DETAIL=HOST+"/game/detail";//游戏详细
	
	public static final String URL_GAME_PUSH=HOST+"/push/sdklist";//推送游戏列表
	public static final String URL_GAME_PUSH_DETAIL=HOST+"/push/sdkgame";//推送游戏列表详细
	/****************新闻接口地址**********************************/
	public static final String URL_NEWS_MY_RSS= HOST+"/news/my_subcribe";//新闻--我的订阅
	public static final String URL_NEWS_ADD_FLOWER=HOST+"/news/add_flower";//新闻--抛媚眼
	public static final String URL_NEWS_GET_FLOWER=HOST+"/news/get_flower";//新闻--获取媚眼个数
	public static final String URL_NEWS_NEWS_SITE=HOST+"/news/news_site_sample";//新闻--新闻站点样例
	public static final String URL_NEWS_LIST=HOST+"/news/list";//新闻--新闻列表
	public static final String URL_NEWS_GET_NEWEST=HOST+"/news/get_newest";//新闻--获取最新新闻和游戏
	/****************消息接口地址**********************************/
		public static final String URL_MESSGAE_LIST=HOST+"/message/message_list";//消息--消息列表
		public static final String URL_MESSGAE_GLOBAL_LIST=HOST+"/message/globe_list";//消息--全局消息列表
		public static final String URL_MESSGAE_NEWEST=HOST+"/message/new_message";//消息--最新消息
		public static final String URL_MESSAGE_DELETE=HOST+"/message/message_delete";//消息--删除消息
		public static final String URL_MESSAGE_UPDATESTATE=HOST+"/message/message_updateState";//消息--修改消息状态
	/****************游戏升级接口**********************************/		
		public static final String URL_GAME_UPDATE=HOST+"/game/upgrade_list";//游戏--升级接口
	/****************用户信息接口**********************************/
		public static final String URL_USER_MANAGER = HOST+"/account/info";//用户信息
		public static final String URL_USER_UPDATE_USER_INFO = HOST+"/account/resetInfo"; //修改用户信息
		public static final String URL_USER_UPDATE_PWD = HOST+"/account/resetPassword"; //修改密码
		public static final String URL_USER_RAFFLE = HOST+"/account/raffle"; //签到 抽奖接口
		public static final String URL_USER_MY_DROIT = HOST+"/account/myDroit"; //我的大味币
		/****************兑换接口**********************************/
		public static final String URL_USER_MY_LOTTERY = HOST+"/lottery/my";//我的兑换记录		
		/****************管理新闻订阅**********************************/
		public static final String URL_USER_SUB_GAMES = HOST+"/game/rss_list"; //新闻订阅游戏列表
		public static final String URL_USER_SUB_SAVE= HOST+"/news/take_rss_game"; //保存新闻订阅游戏列表
		public static final String URL_USER_SUB_GET_GAME= HOST+"/game/my_rss_list"; //获取订阅过的游戏
		public static final String URL_USER_SUB_GET_CLASS= HOST+"/news/sub_status"; //获取订阅的选中状态
		public static final String URL_USER_SUB_SAVE_CLASS= HOST+"/news/take_rss_type"; //保存订阅的选中状态
	/****************手机号码充值接口**********************************/
		public static final String URL_USER_EXCHANGE = HOST+"/lottery/ex_phone_charges"; //手机卡充值
	/****************商品或兑换实物接口**********************************/
		public static final String URL_USER_MALL_SET_ADDRESS= HOST+"/account/resetRelation"; //设置联系地址
		public static final String URL_USER_MALL_SET_PHONE= HOST+"/account/resetPhone"; //设置联系电话 
		public static final String URL_HOMESCREEN_WIDGET= HOST+"/news/get_widget"; //话题news接口
		public static final String URL_USER_MALL= HOST+"/lottery/wares_list"; //商城
		public static final String URL_USER_MALL_RECEIVE= HOST+"/lottery/wares";  //商品领取
		public static final String URL_USER_MALL_GET= HOST+"/lottery/exc_wares";  //实物领取
		
	/****************购买大味币充值接口**********************************/
		public static final String URL_PAY_CHARGE_REWARD= HOST+"/trans/charge_reward"; //充值获取大味币接口
		
		public static final String URL_PAY_CENTER_VALIDATE_DEAL_PWD= HOST+"/account/validateDealPassword";  //验证交易密码
		public static final String URL_PAY_CENTER_HOT_GAME = HOST+"/game/top_paid_list"; //付费游戏排行榜
		public static final String URL_PAY_GET_BACK_ID= HOST+"/account/getBackDealPassword"; //找回交易密码
	/****************用户登录接口**********************************/
		public static final String URL_USER_LOGIN = HOST+"/auth/login"; //用户登录接口	
		public static final String URL_USER_LOGIN_OUT = HOST+"/account/logout"; //用户登出接口	
		public static final String URL_USER_REGISTER = HOST+"/auth/reg"; //注册
		public static final String URL_USER_GET_CODE = HOST+"/account/getBackCode"; //获取验证码
		public static final String URL_USER_GET_PASSWORD = HOST+"/account/getBackPassword"; //找回密码
		public static final String URL_USER_VALIDATE_MAIL = HOST+"/account/validateMail"; //验证邮箱
					
	/****************帮助与反馈接口**********************************/
	public static final String URL_HELP=HOST+"/help/get"; //帮助
	public static final String URL_SERVICE=HOST+"/service";//反馈
	
	/****************大广告接口**********************************/
	public static final String URL_ADV_LIST=HOST+"/pageAdv/list";//新闻大广告
	/****************统计接口**********************************/
	public static final String URL_STATISTICS=HOST+"/game/statistics";// 统计 
	/****************push接口**********************************/
	public static final String URL_PUSH=HOST+"/message/message_notice";// 推送通知
	
	public static final String URL_HOT_GAME= HOST+"/game/top_popular_list"; //热门游戏推荐接口
	public static final String URL_PLATFORM=HOST+"/platform/upgrade";//平台升级
}
