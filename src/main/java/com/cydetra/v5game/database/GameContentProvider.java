/*
 * Content provider over the game database that maps six URI paths under one authority to tables
 * and routes insert, update, delete and query to them. Inserts update an existing row or add a new
 * one: notices and chat messages are updated when a row with the same _id exists, the user is
 * written through insertOrUpateUserInfo, and game records are replaced across the game and
 * gamedown tables. Queries store a readable database in the inherited mDb field, and most query
 * paths return null rather than an empty cursor. Change notification goes to the authority root.
 * The public helpers build parameterised WHERE clauses over mDb, and the insert paths use some of
 * them.
 */
package com.cydetra.v5game.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.cydetra.v5game.utils.Mlog;

public class GameContentProvider extends SQLiteContentProvider {
	/**
	 * Authority under which every matcher path is registered; it is also the URI that observers
	 * are notified on.
	 */
	public static final String AUTHORITY_URI = "com.cydetra.v5gameprovider";
	private static final UriMatcher sUriMatcher;// 也称之为“URI匹配器”，作用是判断来源的URL是我指定的URL
	/**
	 * Match codes returned by sUriMatcher; each switch below keys on them, and a URI with no match
	 * falls through to the switch's default result.
	 */
	private static final int NOTICATION = 1000;
	private static final int USER_ACT = 1001;
	private static final int CHAT_MESSGE = 2000;
	private static final int USER_LIST = 1002;
	private static final int USER_DELETE = 1003;
	private static final int GAME_DOWN = 30000;
	private static final String TAG = "GameContentProvider";

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		// Returns the shared singleton helper, so every provider instance works on the same open
		// helper.
		return GameDatabaseHelper.getInstance(context);
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		int uriId = sUriMatcher.match(uri);// 该方法就是将uri与添加过的URL进行匹配并返回一个整型值
		Mlog.d(TAG,"---->insertInTransaction:"+uriId);
		switch (uriId) {
		case USER_ACT:
			insertOrUpateUserInfo(values);
			break;
		case NOTICATION:
			try {
				String id = values.getAsString("_id");
				// A null _id makes isExsitById return false, so such a notice is always inserted
				// as a new row; any exception is printed and swallowed.
				boolean isExsit = isExsitById(
						GameDatabaseHelper.TABLE_NOTICE, "_id", id);
				if (isExsit) {
					udpate(GameDatabaseHelper.TABLE_NOTICE,
							new String[] { "_id" }, new String[] { id }, values);
				} else {
					insert(GameDatabaseHelper.TABLE_NOTICE, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CHAT_MESSGE:
			// The same _id-based update-or-insert as for notices, applied to the chat message
			// table.
			try {
				String id = values.getAsString("_id");
				boolean isExsit = isExsitById(
						GameDatabaseHelper.TABLE_CHAT_MSG, "_id", id);
				if (isExsit) {
					udpate(GameDatabaseHelper.TABLE_CHAT_MSG,
							new String[] { "_id" }, new String[] { id }, values);
				} else {
					insert(GameDatabaseHelper.TABLE_CHAT_MSG, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case GAME_DOWN:
			insertGameData(uri,values);
			break;
		}
		// The input uri comes back unchanged for every match code, including no match, so callers
		// get no new row id from it.
		return uri;
	}
	
	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		// Stays 0 for any code other than the two handled below.
		int count=0;
		int uriId = sUriMatcher.match(uri);// 该方法就是将uri与添加过的URL进行匹配并返回一个整型值
		Mlog.d(TAG,"---->updateInTransaction:"+uriId);
		switch (uriId) {
		case CHAT_MESSGE:
			count = mDb.update(GameDatabaseHelper.TABLE_CHAT_MSG, values, selection,
					selectionArgs);
			break;
		// The user/delete path is reached through update, not delete: values are ignored, and
		// count is the number of user rows removed by the selection.
		case USER_DELETE:
			count = mDb.delete(GameDatabaseHelper.TABLE_USER,
					selection, selectionArgs);
			break;
		default:
			break;
		}
		return count;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {
		int uriId = sUriMatcher.match(uri);// 该方法就是将uri与添加过的URL进行匹配并返回一个整型值
		int count=0;
		switch (uriId) {
		case CHAT_MESSGE:
			count = mDb.delete(GameDatabaseHelper.TABLE_CHAT_MSG, selection, selectionArgs);
			break;
		case GAME_DOWN:
			// Both deletes share one selection and args, which fits columns that both tables have,
			// such as _id; only the game table's deleted count is returned.
			mDb.delete(GameDatabaseHelper.TABLE_GAMEDOWN, selection, selectionArgs);
			count = mDb.delete(GameDatabaseHelper.TABLE_GAMEDATA, selection, selectionArgs);
			break;
		}
		return count;
	}

	@Override
	protected void notifyChange() {
		notifyChange(true);
	}

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);// 常量UriMatcher.NO_MATCH表示不匹配任何路径的返回码
		sUriMatcher.addURI(AUTHORITY_URI,
				"notication", NOTICATION);
		sUriMatcher.addURI(AUTHORITY_URI,
				"user/act", USER_ACT);

		sUriMatcher.addURI(AUTHORITY_URI,
				"chat/message", CHAT_MESSGE);
		sUriMatcher.addURI(AUTHORITY_URI,
				"user/list", USER_LIST);

		sUriMatcher.addURI(AUTHORITY_URI,
				"user/delete", USER_DELETE);
		sUriMatcher.addURI(AUTHORITY_URI,
				"game/down", GAME_DOWN);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = sUriMatcher.match(uri);// 该方法用来返回客户端请求的Uri与UriMatcher中的哪一个Uri匹配
		Mlog.d(TAG,"---->query:"+match);
		// Query stores a readable database in the shared mDb field, which the helper methods below
		// also use.
		mDb = getDatabaseHelper().getReadableDatabase();
		Cursor c = null;
		switch (match) {
		case NOTICATION:
			// Unlike the other paths, notices come back even when empty; the cursor is only moved
			// to its first row.
			c = mDb.query(true, GameDatabaseHelper.TABLE_NOTICE, null, selection,
					selectionArgs, null, null, null, null);
			if (c != null)
				c.moveToFirst();
			break;
		case USER_ACT:
			// Ignores the caller's selection and args and returns only users with state 1, as
			// insertOrUpateUserInfo sets them, or null when there are none.
			c = mDb.query(true, GameDatabaseHelper.TABLE_USER, null, "state = ?",
					new String[] { "1" }, null, null, null, null);
			if (c != null) {
				// The empty branch leaves a found cursor on its first row; an empty result is
				// closed and turned into null.
				if (c.moveToFirst()) {
				} else {
					c.close();
					c = null;
				}
			}
			break;
		case USER_LIST:
			c = mDb.query(true, GameDatabaseHelper.TABLE_USER, null, null, null,
					null, null, null, null);
			if (c != null) {
				// Emptiness is checked with getCount, so a non-empty cursor is returned before its
				// first row, unlike the user/act and chat paths.
				if (c.getCount() > 0) {
				} else {
					c.close();
					c = null;
				}
			}
			break;
		case GAME_DOWN:
			// Game rows joined with their download rows; null when the join yields nothing.
			c = queryGameData();
			if (c != null) {
				if (c.getCount() > 0) {
				} else {
					c.close();
					c = null;
				}
			}
			break;
		case CHAT_MESSGE:
			// Only this path passes the caller's sortOrder through.
			c = mDb.query(true, GameDatabaseHelper.TABLE_CHAT_MSG, null, selection,
					selectionArgs, null, null, sortOrder, null);
			if (c != null) {
				if (c.moveToFirst()) {
				} else {
					c.close();
					c = null;
				}
			}
			break;
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any path.
		return null;
	}

	/**
	 * 插入或者更新自己信息
	 */
	public boolean insertOrUpateUserInfo(ContentValues values) {
		// When values carry state 1 (or true, as the restore from us.data writes it), every user
		// with state 1 is reset to 0 first, so the written user ends up as the only active one.
		// Returns true unless an exception occurs.
		boolean flag = false;
		Cursor cursor = null;
		try {
			// The lookup by code happens before any state reset, and its result picks between
			// update and insert below.
			String code = values.getAsString("code");
			cursor = mDb.query(GameDatabaseHelper.TABLE_USER, null, "code = ?",
					new String[] { code }, null, null, null);
			ContentValues values1 = new ContentValues();
			values1.put("state", "0");
			if (Boolean.TRUE.equals(values.getAsBoolean("state"))) {
				mDb.update(GameDatabaseHelper.TABLE_USER, values1, "state = ?",
						new String[] { "1" });
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.close();
					cursor = null;
					// An existing user with this code is overwritten with the given values;
					// columns absent from values keep their old contents.
					mDb.update(GameDatabaseHelper.TABLE_USER, values, "code = ?",
							new String[] { code });
					flag = true;
				} else {
					cursor.close();
					cursor = null;
					mDb.insert(GameDatabaseHelper.TABLE_USER, null, values);
					flag = true;
				}
			} else {
				mDb.insert(GameDatabaseHelper.TABLE_USER, null, values);
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 数据插入操作
	 * 
	 * @param tableName
	 * @param contentValues
	 */
	public long insert(String tableName, ContentValues contentValues)
			throws Exception {
		Mlog.d(TAG,"------>insert");
		// Stays -1 when the insert throws, the same value SQLiteDatabase.insert returns on a
		// failed insert, so callers see both cases alike.
		long insertId = -1;
		try {
			insertId = mDb.insert(tableName, null, contentValues);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return insertId;
	}

	/**
	 * 删除指定id的数据
	 * 
	 * @param tableName
	 * @param keycode
	 * @param key
	 */
	public long delete(String tableName, String keycode, String key)
			throws Exception {
		int backSize = 0;
		// 与 null 比较不会匹配任何行
		if (key == null) {
			return backSize;
		}
		try {
			// Returns the number of rows whose keycode column equals key; keycode itself goes into
			// the SQL text as given.
			backSize = mDb.delete(tableName, keycode + " = ?", new String[] { key });
		} catch (Exception ex) {
			throw ex;
		}
		return backSize;
	}

	/**
	 * 查询指定表中数据
	 * @param tableName
	 * @param columns
	 * @throws Exception
	 */
	public Cursor findAll(String tableName, String[] columns) throws Exception {
		Cursor c = null;
		try {
			c = mDb.query(tableName, columns, null, null, null, null, null);
			// The cursor is moved to its first row before it is returned; a query error is
			// rethrown to the caller.
			c.moveToFirst();
		} catch (Exception ex) {
			throw ex;
		}
		return c;
	}

	/**
	 * 根据条件查询查询指定表中數據
	 * 
	 * @param tableName
	 * @param columns
	 * @param key
	 */
	public Cursor findById(String tableName, String keycode, int key,
			String[] columns) throws Exception {
		Cursor c = null;
		try {
			// key is an int joined straight into the clause, e.g. keycode "_id" with key 5 gives
			// "_id = 5"; the cursor is not moved.
			c = mDb.query(tableName, columns, keycode + " = " + key, null, null,
					null, null);
		} catch (Exception ex) {
			throw ex;
		}
		return c;
	}

	/**
	 * 根据条件查询指定表中是否存在符合条件的数据
	 * 
	 * @param tableName
	 * @param keycode
	 * @param key
	 */
	public boolean isExsitById(String tableName, String keycode, String key) {
		Cursor c = null;
		boolean flag = false;
		// 与 null 比较不会匹配任何行
		if (key == null) {
			return flag;
		}
		// Only the keycode column is fetched, since just the row count matters; the cursor is
		// closed in both outcomes.
		c = mDb.query(tableName, new String[] { keycode }, keycode + " = ?",
				new String[] { key }, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				flag = true;
				c.close();
				c = null;
			} else {
				flag = false;
				c.close();
				c = null;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 根据条件批量查询数据
	 * 
	 * @param tableName
	 * @param conditions
	 * @param args
	 * @param columns
	 */
	public Cursor find(String tableName, String[] conditions, String[] args,
			String[] columns, String order, String size) throws Exception {
		Cursor c = null;
		try {
			// Conditions {"a","b"} give "a = ? AND b = ?", and args must hold one value per
			// condition in the same order; an empty array gives an empty clause, which matches
			// every row.
			StringBuffer whereClause = new StringBuffer();
			for (int i = 0; i < conditions.length; i++) {
				whereClause.append(conditions[i]);
				whereClause.append(" = ?");
				if (i != conditions.length - 1) {
					whereClause.append(" AND ");
				}
			}
			// Distinct query: order becomes ORDER BY and size becomes the LIMIT clause, and either
			// may be null.
			c = mDb.query(true, tableName, columns, whereClause.toString(),
					args, null, null, order, size);
			c.moveToFirst();
		} catch (Exception e) {
			throw e;
		}
		return c;
	}

	/**
	 * 根据条件进行数据更新操作
	 * 
	 * @param tableName
	 * @param conditions
	 * @param args
	 * @param values
	 */
	public boolean udpate(String tableName, String[] conditions, String[] args,
			ContentValues values) throws Exception {
		Mlog.d(TAG,"---->udpate");
		boolean bRet = false;
		try {
			StringBuffer whereClause = new StringBuffer();
			for (int i = 0; i < conditions.length; i++) {
				whereClause.append(conditions[i]);
				whereClause.append(" = ?");
				if (i != conditions.length - 1) {
					whereClause.append(" AND ");
				}
			}
			// True only when at least one row matched the clause; errors are rethrown to the
			// caller.
			int rows = mDb.update(tableName, values, whereClause.toString(), args);
			if (rows > 0) {
				bRet = true;
			}
		} catch (Exception e) {
			throw e;
		}
		return bRet;
	}
	
	/**
	 * 执行sql操作
	 * @param sql
	 */
	public void executeSql(String sql){
		// The statement runs on mDb as given; it returns no rows, and errors propagate.
		mDb.execSQL(sql);
	}
	
	protected void notifyChange(boolean syncToNetwork) {
		// Observers are notified on the provider's root, content://AUTHORITY_URI, with no path.
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY_URI), null,
				syncToNetwork);
	}
    /**
     * 将游戏数据和下载任务数据插入到数据库
     * @param uri
     * @param contentValues
     */
    private void insertGameData(Uri uri, ContentValues contentValues) {
        // A null _id makes both deletes return 0 without touching any row, and the inserts then
        // still run.
        String id = contentValues.getAsString("_id");
        try{
            // Deleting from both tables first turns this into a replace, so re-inserting a game
            // with an existing _id leaves one row in each table; gamedown has no key that would
            // stop a duplicate.
            delete( GameDatabaseHelper.TABLE_GAMEDATA, "_id", id);
            delete(GameDatabaseHelper.TABLE_GAMEDOWN, "_id", id);

            ContentValues gamedata = new ContentValues();
            // Only the listed keys are copied, a missing key is stored as null, and the game
            // table's tagStatus column is never written here.
            gamedata.put("_id", contentValues.getAsString("_id"));
            gamedata.put("name", contentValues.getAsString("name"));
            gamedata.put("logo", contentValues.getAsString("logo"));
            gamedata.put("categoryName", contentValues.getAsString("categoryName"));
            gamedata.put("url", contentValues.getAsString("url"));
            gamedata.put("size", contentValues.getAsString("size"));
            gamedata.put("versionCode", contentValues.getAsString("versionCode"));
            gamedata.put("versionName", contentValues.getAsString("versionName"));
            gamedata.put("packageName", contentValues.getAsString("packageName"));
            gamedata.put("stars", contentValues.getAsString("stars"));
            gamedata.put("downSwitch", contentValues.getAsString("downSwitch"));
            gamedata.put("isActivity", contentValues.getAsString("isActivity"));
            insert(GameDatabaseHelper.TABLE_GAMEDATA, gamedata);

            // Download progress fields go to the gamedown row under the same _id, so the join in
            // queryGameData can pair the two rows.
            ContentValues gamedown = new ContentValues();
            gamedown.put("_id", contentValues.getAsString("_id"));
            gamedown.put("fileName", contentValues.getAsString("fileName"));
            gamedown.put("fileSize", contentValues.getAsString("fileSize"));
            gamedown.put("downloadSize", contentValues.getAsString("downloadSize"));
            gamedown.put("percent", contentValues.getAsString("percent"));
            gamedown.put("fileDirectory", contentValues.getAsString("fileDirectory"));
            insert(GameDatabaseHelper.TABLE_GAMEDOWN,gamedown);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	/**
	 * 查询游戏数据和下载任务数据
	 * 
	 * @return cursor
	 */
	private Cursor queryGameData() {
		// The left join keeps games with no download row, whose download columns come back null;
		// both tables contribute an _id column.
		String sqlString = "select * from " + GameDatabaseHelper.TABLE_GAMEDATA
				+ " a left join " + GameDatabaseHelper.TABLE_GAMEDOWN
				+ " b on a._id = b._id";
		return mDb.rawQuery(sqlString, null);
	}

}
