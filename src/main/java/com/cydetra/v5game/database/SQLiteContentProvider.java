/*
 * Base class for providers whose subclasses do the SQL in the *InTransaction methods. This class
 * wraps each call in a transaction on the writable database and calls notifyChange afterwards.
 * Outside a batch, each insert, update or delete opens its own transaction and notifies only when
 * something changed, meaning a non-null uri or a positive count. Inside applyBatch, a thread-local
 * flag makes those same methods skip their own transaction and only record in mNotifyChange
 * whether anything changed. The whole batch therefore commits together and notifies once.
 * Subclasses reach the open database through mDb, which every write call sets again.
 */
package com.cydetra.v5game.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/** Provider that runs every insert, update, delete and batch in one transaction, then notifies a change. */
public abstract class SQLiteContentProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Each thread sees its own value, so a batch running on one thread does not put other threads'
	 * writes into batch mode.
	 */
	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
	private volatile boolean mNotifyChange;
	protected SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected SQLiteOpenHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

	protected abstract void notifyChange();

	private boolean applyingBatch() {
		// An unset value is null and counts as not batching.
		return Boolean.TRUE.equals(mApplyingBatch.get());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (applyingBatch()) {
			Uri result = insertInTransaction(uri, values);
			// The change is only recorded here; notifying at this point would announce data the
			// batch has not committed yet.
			mNotifyChange |= result != null;
			return result;
		}
		Uri result;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			result = insertInTransaction(uri, values);
			// If insertInTransaction throws, this line is skipped and endTransaction in the
			// finally block rolls the insert back, so no notify is sent.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		if (result != null) {
			notifyChange();
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (applyingBatch()) {
			int count = updateInTransaction(uri, values, selection, selectionArgs);
			mNotifyChange |= count > 0;
			return count;
		}
		int count;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (applyingBatch()) {
			int count = deleteInTransaction(uri, selection, selectionArgs);
			mNotifyChange |= count > 0;
			return count;
		}
		int count;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			count = deleteInTransaction(uri, selection, selectionArgs);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** The operations call insert, update and delete above, which then run inside this one transaction. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		ContentProviderResult[] results;
		// Reset first, so that changes left over from an earlier batch do not trigger a notify for
		// this one.
		mNotifyChange = false;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			mApplyingBatch.set(true);
			// super.applyBatch applies each operation against this provider, which calls back into
			// insert, update and delete above while the flag is set.
			results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
		} finally {
			// Cleared in finally, so a failed batch does not leave the thread in batch mode for
			// its later calls.
			mApplyingBatch.set(false);
			mDb.endTransaction();
		}
		// A batch that changed nothing, or that threw before this point, sends no notification.
		if (mNotifyChange) {
			notifyChange();
		}
		return results;
	}
}
