/*
 * SQLite open helper for the game database, shared through a lazily created singleton. onCreate
 * builds six tables: news, notices, users, chat messages, games and game downloads, where the last
 * two share _id values and the provider joins them. onUpgrade drops and recreates every table,
 * discarding stored data, but only when the old version is above 100.
 */
package com.cydetra.v5game.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydetra.v5game.utils.Mlog;

public class GameDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "v5game.db";
	/**
	 * Raising this above the installed version triggers onUpgrade, which wipes every table when
	 * the old version exceeds 100.
	 */
	static final int DATABASE_VERSION = 106;

	private final Context mContext;
	public static final String TABLE_NEWS = "news";
	public static final String TABLE_USER = "userinfo";
	public static final String TABLE_NOTICE = "notications";
	public static final String TABLE_CHAT_MSG = "chatmsg";
	public static final String TABLE_GAMEDATA = "game";
	public static final String TABLE_GAMEDOWN = "gamedown";

	private static final String TAG = "GameDatabaseHelper";

	private static GameDatabaseHelper sSingleton = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance; the context from the
	 * first call is the one kept.
	 */
	public static synchronized GameDatabaseHelper getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new GameDatabaseHelper(context);
		}
		return sSingleton;
	}

	public GameDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Mlog.d(TAG,"------->onCreate");
		// Most columns are declared INTEGER, but under SQLite type affinity, text that is not a
		// number, such as names and URLs, is still stored as text.
		String sql = "create table "
				+ TABLE_NEWS
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "type"
				+ " INTEGER,"
				+ "typeCn" + " INTEGER," + "gameId" + " INTEGER,"
				+ "icons" + " INTEGER," + "imgs" + " INTEGER,"
				+ "title" + " INTEGER," + "tips" + " INTEGER,"
				+ "childType" + " INTEGER)";
		db.execSQL(sql);

		sql = "create table "
				+ TABLE_NOTICE
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "childType"
				+ " INTEGER,"
				+ "accountId"
				+ " INTEGER,"
				+ "createTime"
				+ " INTEGER,"
				+ "sendId"
				+ " INTEGER,"
				+ "state"
				+ " INTEGER,"
				+ "text"
				+ " TEXT,"
				+ "type"
				+ " INTEGER)";
		db.execSQL(sql);

		sql = "create table "
				+ TABLE_USER
				+ "(_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name"
				+ " INTEGER,"
				+ "code"
				+ " INTEGER,"
				+ "password"
				+ " INTEGER,"
				+ "state"
				+ " INTEGER,"
				+ "savepassword"
				+ " INTEGER default 1)";
		db.execSQL(sql);

		sql = "create table "
				+ TABLE_CHAT_MSG
				+ "(_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "time"
				+ " INTEGER,"
				+ "code"
				+ " INTEGER,"
				+ "msg"
				+ " TEXT,"
				+ "state" + " INTEGER," + "sendState" + " INTEGER," + "type"
				+ " INTEGER)";
		db.execSQL(sql);
		
		sql = "create table "
				+ TABLE_GAMEDATA
				+ "(_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name"
				+ " INTEGER,"
				+ "logo"
				+ " INTEGER,"
				+ "categoryName"
				+ " INTEGER,"
				+ "url"
				+ " INTEGER,"
				+ "size"
				+ " INTEGER,"
				+ "versionCode"
				+ " INTEGER,"
				+ "versionName"
				+ " INTEGER,"
				+ "packageName"
				+ " INTEGER,"
				+ "stars"
				+ " INTEGER,"
				+ "downSwitch"
				+ " INTEGER,"
				+ "tagStatus"
				+ " INTEGER,"
                +"isActivity" + " INTEGER)";
		db.execSQL(sql);
		
		// gamedown has no primary key, so its _id can repeat; the provider deletes by _id before
		// each insert to keep one row per game.
		sql = "create table "
				+ TABLE_GAMEDOWN
				+ "(_id  INTEGER,"
				+ "fileName"
				+ " INTEGER,"
				+ "fileSize"
				+ " INTEGER,"
				+ "downloadSize"
				+ " INTEGER,"
				+ "percent"
				+ " INTEGER,"
				+ "fileDirectory"
				+ " INTEGER)";
		db.execSQL(sql);
				
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 旧版本大于100时删除所有表并重建
		if(oldVersion>100){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTICE + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MSG + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMEDATA + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMEDOWN + ";");
			onCreate(db);
		}
	}

}
