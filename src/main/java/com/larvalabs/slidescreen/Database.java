/*
 * Caches feed items of several types in one SQLite file, storing each row under an item id and a
 * type string, with the item body kept as a marshalled Parcel. A single process-wide instance from
 * getDatabase opens the file, and it deletes and rebuilds the file whenever the stored schema
 * version differs from DB_VERSION. Reads run on the caller's thread. Every write must run on one
 * shared HandlerThread: the direct writers throw NotRunInHandlerException anywhere else, while
 * flag setters, broken-row deletes and update requests post Runnables to that thread, so they run
 * in the order they were posted. Lists of unread items are ordered by how close each item's
 * priority timestamp is to the current time.
 */
package com.larvalabs.slidescreen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.util.Log;

import com.larvalabs.slidescreen.exception.NotRunInHandlerException;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.TestData;
import com.larvalabs.slidescreen.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * All mutable state lives in the singleton instance, except the writer Handler, which is static
 * and shared by every caller.
 */
public class Database {

	private static final String TABLE_NAME = "items";
	/**
	 * Holds at most one systime row per type in normal use, read by getLastRuntimeForType and
	 * upserted by setLastRuntimeForType.
	 */
	private static final String TABLE_NAME_LASTRUN = "nextrun";
	/**
	 * Holds the single schema version row written when the file is first created;
	 * getDatabaseVersionNumber reads it back on later opens.
	 */
	private static final String TABLE_NAME_SYSTEM = "systeminfo";
	private static final String DATABASE_NAME = "itemDB";

	private static final String COL_ROWID = "id";
	private static final String COL_ITEM_ID = "itemID";
	private static final String COL_TYPE = "type";
	/**
	 * Stored as 1 or 0: rows added by addData start at 0, unread queries match read = 0, and
	 * isMarkedRead treats only 1 as read.
	 */
	private static final String COL_READ = "read";
	/**
	 * Holds one of the VAL_READ_SERVICE_* values. addData never sets it, so new rows hold NULL,
	 * which matches neither the = 1 filter nor any other comparison.
	 */
	private static final String COL_PENDING_SERVICE = "pendingService";

	private static final String COL_PRIORITY = "priority";
	private static final String COL_SYSTEMTIME = "systime";
	private static final String COL_CONTENT= "content";
	private static final String COL_SYSTEM_DB_VERSION = "dbVersion";
	/**
	 * Sort key equal to the distance in milliseconds between the current time, in whole seconds,
	 * and the priority. At a current time of 1,000,000 ms, priorities of 999,000 and 1,005,000
	 * give keys 1,000 and 5,000, so the first sorts earlier under ASC. Future and past priorities
	 * are treated alike.
	 */
	private static final String COL_CALC_PRIORITY = "abs((strftime('%s','now') * 1000) - " + COL_PRIORITY + ")";

    /**
     * States of the pendingService column: 0 means not marked, 1 means waiting to be pushed to the
     * service, and 2 means pushed. Only rows at 1 are returned by getDataPendingUpdateOnService.
     */
    private static final int VAL_READ_SERVICE_NOTMARKED = 0;
    private static final int VAL_READ_SERVICE_PENDING = 1;
    private static final int VAL_READ_SERVICE_COMPLETE = 2;

    /**
     * itemID is unique across the whole table, not per type, so an id already used under another
     * type cannot be inserted; SQLiteDatabase.insert reports that by returning -1 instead of
     * throwing.
     */
    private static final String CREATE_TABLE_DATA = "create table " + TABLE_NAME + " (id integer primary key autoincrement, " +
			"itemID text not null unique, " +
			"type text not null, " +
			"priority integer, " +
			"read integer, " +
			"pendingService integer, " +
			"content blob);";

	/**
	 * Serves the type plus read filters that every unread query uses.
	 */
	private static final String CREATE_TABLE_DATA_INDEX1 = "create index typereadindex on " + TABLE_NAME +
			" (type, read);";

	private static final String CREATE_TABLE_LASTRUN = "create table " + TABLE_NAME_LASTRUN + " (id integer primary key autoincrement, " +
			"type type text not null, " +
			"systime systime integer);";
	private static final String CREATE_TABLE_SYSTEM = "create table " + TABLE_NAME_SYSTEM + " (id integer primary key autoincrement, " +
			"dbVersion integer not null);";

    // do not change the db version, app is depending on this to match
	public static final int DB_VERSION = 21;
	public static final int MAX_ITEMS_PER_GROUP = 50;

    /**
     * Row cap used by the one-argument getDataForType.
     */
    private static final int MAX_LIMIT = 1000;
    /**
     * This name also serves as the identity test in amRunningInWriteHandler.
     */
    private static final String DATABASE_WRITER_THREAD_NAME = "Database Writer Thread";
    public static final String SERVICE_NAME_NULL = "nullService";

	/**
	 * Lazily created singleton, guarded by the synchronized getDatabase.
	 */
	private static Database database = null;
    /**
     * Created once by getWriterHandler and never replaced; its thread is never stopped.
     */
    private static Handler writerHandler = null;

    /**
     * Replaced each time createDatabase runs, including on a reset.
     */
    private SQLiteDatabase db;
	private int versionNumber;
	/**
	 * Kept in memory only, so it is lost when the process ends; null means no preference.
	 */
	private String[] googleAccounts = null;
	/**
	 * True only when the constructor had to reset the file. A first-time creation that succeeds
	 * leaves it false.
	 */
	private boolean databaseWasInitialized = false;

	/**
	 * Synchronized so that two threads cannot each build an instance. The context matters only on
	 * the first call, because later calls return the existing instance.
	 */
	public static synchronized Database getDatabase(Context context) {
		if (Database.database == null) {
			Database.database = new Database(context);
		}
		return database;
	}

    /**
     * Used to get a handle to the thread the db writer runs in. This thread should be used for all db writes
     * to avoid threading conflitcs.
     * @return A Handler representing the thread to post writes onto.
     */
    public static synchronized Handler getWriterHandler() {
        // Starts the thread on the first call only. Every Runnable posted to this Handler then
        // runs one at a time, in post order, on that single thread.
        if (writerHandler == null) {
            HandlerThread handlerThread = new HandlerThread(DATABASE_WRITER_THREAD_NAME);
            handlerThread.start();
            writerHandler = new Handler(handlerThread.getLooper());
        }
        return writerHandler;
    }

    public static boolean amRunningInWriteHandler() {
        // The check goes by thread name, so any thread carrying this name passes it.
        return DATABASE_WRITER_THREAD_NAME.equals(Thread.currentThread().getName());
    }

    /**
     * Tries to open, or to create and version, the file. On any failure, including a version
     * mismatch, it deletes the file, builds it again and records that reset in
     * databaseWasInitialized.
     */
    private Database(Context context) {
		Util.debug(Constants.TAG_DATABASE, "Creating database...");
		boolean result = createDatabase(context);
		if (!result) {
			Util.debug("Problem creating database, so resetting.");
			resetDatabase(context);
			databaseWasInitialized = true;
		}
		Util.debug(Constants.TAG_DATABASE, "Done.");
	}

	/**
	 * @return The list of account names that should be used, or null if no preference has been set.
	 */
	public String[] getGoogleAccounts() {
		// Returns the stored array itself, either the one given to setGoogleAccounts or the
		// one-element array built by setGoogleAccount.
		return googleAccounts;
	}

	public void setGoogleAccount(String googleAccount) {
		this.googleAccounts = new String[] { googleAccount };
	}

	public void setGoogleAccounts(String[] googleAccountNames) {
		this.googleAccounts = googleAccountNames;
	}

	/**
	 * Closes the handle only if it is still open, so a handle closed earlier is not closed twice.
	 */
	protected void finalize() throws Throwable {
		if (db != null && db.isOpen()) {
			db.close();
			Util.debug(Constants.TAG_DATABASE, "Closed DB on finalize.");
		}
	}

	/**
	 * Returns true when the tables were just created, or when they already exist and hold the
	 * expected version. It returns false when the file cannot be opened, or when the stored
	 * version is wrong or unreadable.
	 */
	private boolean createDatabase(Context context) {
		try {
			db = context.openOrCreateDatabase(DATABASE_NAME, 0, null);
			try {
				// The system table is created first, so on an existing file this statement is the
				// one that fails, and control moves to the version check before any other table is
				// touched.
				db.execSQL(CREATE_TABLE_SYSTEM);
				// Throws if the version row cannot be inserted, which sends control to the catch
				// and makes the result depend on checkVersionMatches.
				insertCurrentVersionNumber();
				db.execSQL(CREATE_TABLE_DATA);
				db.execSQL(CREATE_TABLE_DATA_INDEX1);
				db.execSQL(CREATE_TABLE_LASTRUN);
				db.close();
				db = context.openOrCreateDatabase(DATABASE_NAME, 0, null);
				return true;
			} catch (Exception e) {
				// Reached for an existing file, or for any failure part-way through creation.
				Util.debug(Constants.TAG_DATABASE, "SQL error or table already exists, checking version.");
				// database already exists or problem creating, check version
				return checkVersionMatches();
			}
		} catch (SQLiteException sqle) {
			// An open failure returns false, which makes the constructor reset the file.
			Log.e(Constants.TAG_BASE, "DB: Exception opening/creating DB", sqle);
		}
		return false;
	}

	/**
	 * A missing table or row makes getDatabaseVersionNumber throw; that exception is caught here
	 * and treated as a mismatch.
	 */
	private boolean checkVersionMatches() {
		try {
			int dbVersionCup = getDatabaseVersionNumber();
			return dbVersionCup == DB_VERSION;
		} catch (Exception e) {
			Util.debug("Couldn't get version number.");
		}
		return false;
	}

	/**
	 * Discards every table and row. The boolean that createDatabase returns is not checked here.
	 */
	public void resetDatabase(Context context) {
		if (db != null) {
			db.close();
		}
		context.deleteDatabase(DATABASE_NAME);
		createDatabase(context);
	}


	/**
	 * Closes the handle and runs createDatabase again on the same file, without deleting it.
	 */
	private void reopenDatabase(Context context) {
		if (db != null) {
			db.close();
		}
		createDatabase(context);
	}

	private void closeDatabase() {
		if (db != null && db.isOpen()) {
			db.close();
			Util.debug(Constants.TAG_DATABASE, "Closed DB in closeDatabase().");
		}
	}

	/**
	 * Throws when insert returns -1, so a failed version write never counts as a successful
	 * creation.
	 */
	private void insertCurrentVersionNumber() throws Exception {
		ContentValues cv = new ContentValues(1);
		cv.put(COL_SYSTEM_DB_VERSION, Database.DB_VERSION);
		long result = db.insert(TABLE_NAME_SYSTEM, null, cv);
		if (result == -1) {
			Util.debug(Constants.TAG_DATABASE, "Was not able to insert db version.");
			throw new Exception("DB: Was not able to insert db version.");
		} else {
			Util.debug(Constants.TAG_DATABASE, "Inserted db version " + Database.DB_VERSION);
		}
	}

	/**
	 * Adds the data item to the db if it is not there yet.
	 */
	public void addData(InfoData data) {
        // Direct write, so it must already run on the writer thread. Post to getWriterHandler from
        // any other thread.
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
        // An existing row with the same id and type is left untouched, stored content included;
        // use updateData to change stored items.
        if (!hasData(data.id, data.getTypeID())) {
			ContentValues cv = new ContentValues(5);
			cv.put(COL_ITEM_ID, data.id);
			cv.put(COL_TYPE, data.getTypeID());
			cv.put(COL_PRIORITY, data.priority);
			cv.put(COL_READ, false);
			// The Parcel bytes stored here are what getDataFromParcel later decodes through
			// InfoData.CREATOR.
			Parcel dest = Parcel.obtain();
			data.writeToParcel(dest, 0);
			cv.put(COL_CONTENT, dest.marshall());
			// Returns -1 on failure, for example when the itemID already exists under another
			// type.
			long result = db.insert(TABLE_NAME, null, cv);
			if (result == 0) {
				// TODO: Log error
			}
		}
	}

    /**
     * The Runnable joins the writer queue, so SlideScreen.requestUpdate runs only after every
     * write posted before it has finished.
     */
    public void requestUpdateOfGroupAfterWrites(final Context context, final String serviceName, final boolean updatePendingFlagsOnly, final String onlyProcessFlagsForId) {
        getWriterHandler().post(new Runnable() {
            public void run() {
                SlideScreen.requestUpdate(context, serviceName, true, onlyProcessFlagsForId);
            }
        });
    }

    /**
     * Returns at once; the row changes later, on the writer thread.
     */
    public void postUpdateData(final InfoData data) {
        getWriterHandler().post(new Runnable() {
            public void run() {
                updateData(data);
            }
        });
    }

	/**
	 * This method updates an existing data object in the database. It is up to the caller to ensure no modifications
	 * are made that change the actual ID or type of the object.
	 */
	public void updateData(InfoData data) {
        // Rewrites only priority and content, matched on id and type, so the read and
        // pendingService flags keep their values.
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
        ContentValues cv = new ContentValues(3);
		cv.put(COL_PRIORITY, data.priority);
		Parcel dest = Parcel.obtain();
		data.writeToParcel(dest, 0);
		cv.put(COL_CONTENT, dest.marshall());
		// Gives 0 when no row matches; nothing is inserted in that case.
		int result = db.update(TABLE_NAME, cv, COL_ITEM_ID + " = ? AND " + COL_TYPE + " = ?", new String[] {data.id, data.getTypeID()});
		if (result == 0) {
			// TODO: handle update failure
		}
	}

	/**
	 * Determines if the db has data with the specified itemID or not.
	 * 
	 * @return true if the db has data with the spcified ID
	 */
	public boolean hasData(String id, String type) {
		// Null id or type returns false, after a warning is logged.
		if (checkForNulls(id, type)) return false;
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_ITEM_ID}, COL_TYPE + " = ? AND " + COL_ITEM_ID + " = ?",
				new String[] {type, id}, null, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Loads and returns the InfoData instance for the specified ID and data type.
	 */
	public InfoData getData(String id, String type) {
		// Returns null for null arguments, for a missing row, or for a blob that cannot be
		// decoded.
		if (checkForNulls(id, type)) return null;
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT}, COL_TYPE + " = ? AND " +
																	   COL_ITEM_ID + " = ?",
				new String[] {type, id}, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] blob = cursor.getBlob(0);
				return getDataFromParcel(blob, type);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Returns -1 for null arguments or when no row matches.
	 */
	public long getRowId(String id, String type) {
		if (checkForNulls(id, type)) return -1;
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_ROWID}, COL_TYPE + " = ? AND " + COL_ITEM_ID + " = ?",
				new String[] {type, id}, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return -1;
	}

	/**
	 * Reads the column as it is now. Because markRead and markUnread only post their update, a
	 * call right after them can still see the old value. Unlike the other lookups here, there is
	 * no null check on the item's id or type.
	 */
	public <T extends InfoData> boolean isMarkedRead(T data) {
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_READ}, COL_TYPE + " = ? AND " + COL_ITEM_ID + " = ?",
				new String[] {data.getTypeID(), data.id}, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				int readVal = cursor.getInt(0);
				return (readVal == 1);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return false;
	}

	/**
	 * The row id is bound as a decimal string, and the type must also match, so a row id that
	 * belongs to another type returns null.
	 */
	public InfoData getDataByRowID(long rowID, String type) {
		if (type == null) {
			Log.w(Constants.TAG_BASE, "Tried to pass in a null type value to database.");
			return null;
		}
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT}, COL_TYPE + " = ? AND " + COL_ROWID + " = ?",
				new String[] {type, rowID+""}, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] blob = cursor.getBlob(0);
				return getDataFromParcel(blob, type);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Returns true when something is wrong, so callers bail out when it is true.
	 */
	private boolean checkForNulls(String id, String type) {
		if (id == null || type == null) {
			Log.w(Constants.TAG_BASE, "Tried to pass in a null id or type value to database.");
			return true;
		}
		return false;
	}

	/**
	 * Rewinds to the start before reading. Any RuntimeException while decoding becomes a null
	 * result, and callers treat a null result as a broken row. The type argument is not read.
	 */
	private <T extends InfoData> T getDataFromParcel(byte[] blob, String type) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(blob, 0, blob.length);
		parcel.setDataPosition(0);
		T data;
        try {
            data = (T) InfoData.CREATOR.createFromParcel(parcel);
        } catch (RuntimeException re) {
            Log.e(Constants.TAG_DATABASE, "Unable to read from parcel!", re);
            data = null;
        }
		return data;
	}

	/**
	 * Reconciles the stored rows of one type with a fresh list and returns whether anything
	 * changed. For example, with stored ids {a, b, c}, data [a (changed), d] and
	 * deleteNonMatchingItems set, a is updated, d is added, b and c are deleted, and the method
	 * returns true. It calls the direct writers, so it must run on the writer thread.
	 */
	public <T extends InfoData> boolean updateData(List<T> data, Set<String> subGroupsToDelete, Set<T> itemsToSkip, String type,
			boolean deleteNonMatchingItems) {
		Util.debug(Constants.TAG_DATABASE, "Doing update for group: " + type + " with " + data.size() + ".");
		// Update the underlying db
		Set<String> existingItems = this.getItemIdsForType(type);
		boolean hasChanges = false;
		for (T item : data) {
			// Membership uses InfoData's equals and hashCode. A skipped item's id stays in
			// existingItems, so its stored row is deleted when deleteNonMatchingItems is set.
			if (itemsToSkip.contains(item)) {
				Util.debug(Constants.TAG_DATABASE, "Skipping item, as per group's intructions.");
				continue;
			}
			if (existingItems.contains(item.id)) {
				existingItems.remove(item.id);
				T oldItem = (T) getData(item.id, type);
				// Compares with the stored copy through equals. A stored blob that cannot be
				// decoded comes back null, counts as changed and is rewritten.
				if (!item.equals(oldItem)) {
					Util.debug(Constants.TAG_DATABASE, "Item changed, updated: " + item.id);
					hasChanges = true;
					updateData(item);
				}
			} else {
				Util.debug(Constants.TAG_DATABASE, "Item is new, added: " + item.id);
				hasChanges = true;
				addData(item);
			}
		}
		// Remove dummy id used to trigger settings, but shouldn't be persisted
		String foundSettingsNeededID = null;
		// Only the first leftover id with this prefix is removed, and it is removed whether or not
		// deleteNonMatchingItems is set.
		for (String id : existingItems) {
			if (id.startsWith(ItemView.ID_SETTINGS_NEEDED)) {
				foundSettingsNeededID = id;
				break;
			}
		}
		if (foundSettingsNeededID != null) {
			existingItems.remove(foundSettingsNeededID);
			deleteByID(foundSettingsNeededID);
		}
		// See if there are any old items that need to be cleaned out
        if (deleteNonMatchingItems) {
            for (String item : existingItems) {
                hasChanges = true;
                // The voicemail row survives, yet its presence still sets hasChanges to true.
                if (!CallService.VOICEMAIL_ID.equals(item)) {
                    Util.debug(Constants.TAG_DATABASE, "Deleting an item that is no longer present: " + item);
                    deleteByID(item);
                } else {
                    Util.debug(Constants.TAG_DATABASE, "Not deleting special voicemail item during update.");
                }
            }
        }
		// Now, delete any items the update service asked to remove
		if (subGroupsToDelete != null) {
			for (String deleteItem : subGroupsToDelete) {
				Util.debug(Constants.TAG_DATABASE, "Deleting an item by update service request: " + deleteItem);
				deleteByID(deleteItem);
			}
		}
		return hasChanges;
	}

	/**
	 * The delete is not filtered by type; that reaches exactly one row because itemID is unique
	 * across the table.
	 */
	private <T extends InfoData> void deleteByID(String itemID) {
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
        db.delete(TABLE_NAME, COL_ITEM_ID + " = ?", new String[] {itemID});
	}

    /**
     * Empties the item and last-run tables but keeps the system version row, so the next open
     * still passes the version check.
     */
    private <T extends InfoData> void deleteAll() {
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
        db.delete(TABLE_NAME, null, null);
        db.delete(TABLE_NAME_LASTRUN, null, null);
    }

    /**
     * Returns ids of both read and unread rows; an empty set when the type has none.
     */
    public <T extends InfoData> Set<String> getItemIdsForType(String type) {
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_ITEM_ID}, COL_TYPE + " = ?", new String[] {type},
				null, null, null, null);
		try {
			int count = cursor.getCount();
			Set<String> results = new HashSet<String>();
			// Moves to the first row, then takes exactly count steps, so an empty cursor adds
			// nothing.
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				results.add(cursor.getString(0));
				cursor.moveToNext();
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Counts rows with read = 0 for the type; returns 0 when the cursor has no row.
	 */
	public int getUnreadCount(String type) {
		Cursor cursor = db.rawQuery("select count(" + COL_ITEM_ID + ") from " + TABLE_NAME +
				" where " + COL_TYPE + " = ? AND " + COL_READ + " = 0",
				new String[] {type});
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return 0;
	}
	
	public <T extends InfoData> List<T> getDataForType(String typeID) {
		return getDataForType(typeID, MAX_LIMIT);
	}
	/**
	 * Unread rows of one type, closest to now first, at most maxItems of them. A row whose blob
	 * cannot be decoded yields a null entry, and its id is queued for deletion on the writer
	 * thread, so it disappears later and not during this call.
	 */
	public <T extends InfoData> List<T> getDataForType(String typeID, int maxItems) {
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT, COL_ITEM_ID}, COL_TYPE + " = ? AND " + COL_READ + " = 0",
				new String[] {typeID}, null, null, COL_CALC_PRIORITY + " ASC", maxItems + "");
		try {
			int count = cursor.getCount();
			Util.debug(Constants.TAG_DATABASE, "Found " + count + " data items for class " + typeID);
			List<T> results = new ArrayList<T>();
            HashSet<String> brokenItemIDs = new HashSet<String>();
			// The cursor starts before the first row, so moveToNext visits every row, the first
			// included.
			while (cursor.moveToNext()) {
				byte[] blob = cursor.getBlob(0);
				T data = getDataFromParcel(blob, typeID);
                if (data == null) {
                    Util.debug(Constants.TAG_DATABASE, "Error reading item, deleting!");
                    brokenItemIDs.add(cursor.getString(1));
                }
                // Null entries are kept, so the list size equals the number of rows read and
                // callers must handle null.
                results.add(data);
			}
            // Only posts the deletes, which lets reader threads call this method without tripping
            // the writer check.
            deleteBrokenIDs(brokenItemIDs);
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

    /**
     * Selects rows flagged 1 in pendingService, read or unread, with the same ordering, cap and
     * broken-row handling as getDataForType.
     */
    public <T extends InfoData> List<T> getDataPendingUpdateOnService(String typeID, int maxItems) {
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT, COL_ITEM_ID}, COL_TYPE + " = ? AND " + COL_PENDING_SERVICE + " = 1",
                new String[] {typeID}, null, null, COL_CALC_PRIORITY + " ASC", maxItems + "");
        try {
            int count = cursor.getCount();
            Util.debug(Constants.TAG_DATABASE, "Found " + count + " data items for class " + typeID + " to mark read on service.");
            List<T> results = new ArrayList<T>();
            HashSet<String> brokenItemIDs = new HashSet<String>();
            while (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(0);
                T data = getDataFromParcel(blob, typeID);
                if (data == null) {
                    Util.debug(Constants.TAG_DATABASE, "Error reading item, deleting!");
                    brokenItemIDs.add(cursor.getString(1));
                }
                results.add(data);
            }
            deleteBrokenIDs(brokenItemIDs);
            return results;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same filter and ordering as getDataForType, with no row limit, and returns only the row ids.
     */
    public <T extends InfoData> ArrayList<Long> getAllRowIDsForType(String typeID) {
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_ROWID}, COL_TYPE + " = ? AND " + COL_READ + " = 0",
				new String[] {typeID}, null, null, COL_CALC_PRIORITY + " ASC", null);
		try {
			ArrayList<Long> results = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				results.add(new Long(cursor.getInt(0)));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	/**
	 * Builds a type IN list from the groups whose service is enabled, with ids quoted inline. For
	 * example, with A enabled, B disabled and C enabled it builds type in ('A','C'). It then
	 * returns up to maxItems unread rows of those types, ordered closest to now first across all
	 * of them.
	 */
	public List<InfoData> getDataForTypes(int maxItems, ArrayList<GroupView> groupViews) {
		StringBuilder typeList = new StringBuilder();
		typeList.append(COL_TYPE).append(" in (");
		boolean first = true;
		for (int i = 0; i < groupViews.size(); i++) {
			GroupView groupView = groupViews.get(i);
			if (!groupView.isServiceEnabled()) continue;
			String type = groupView.getTypeID();
			if (!first) {
				typeList.append(",");
			}
			typeList.append("'").append(type).append("'");
			first = false;
		}
		typeList.append(")");
		Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT, COL_ITEM_ID, COL_TYPE},
				typeList + " AND " + COL_READ + " = 0",
				null, null, null, COL_CALC_PRIORITY + " ASC", maxItems + "");
		try {
			int count = cursor.getCount();
			Util.debug(Constants.TAG_DATABASE, "Found " + count + " data items for type list: " + typeList);
			List<InfoData> results = new ArrayList<InfoData>();
			HashSet<String> brokenItemIDs = new HashSet<String>();
			while (cursor.moveToNext()) {
				byte[] blob = cursor.getBlob(0);
				String type = cursor.getString(2);
				// Decodes without a type, since InfoData.CREATOR picks the concrete class from the
				// Parcel.
				InfoData data = getDataFromParcel(blob, null);
				if (data == null) {
					Util.debug(Constants.TAG_DATABASE, "Error reading item, deleting!");
					brokenItemIDs.add(cursor.getString(1));
				}
				results.add(data);
			}
			deleteBrokenIDs(brokenItemIDs);
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

    /**
     * Posts the deletes to the writer thread and returns at once; an empty set posts a Runnable
     * that does nothing.
     */
    private void deleteBrokenIDs(final HashSet<String> brokenItemIDs) {
        Runnable deleteBrokenIDs = new Runnable() {
            public void run() {
                for (String id : brokenItemIDs) {
                    Util.debug(Constants.TAG_DATABASE, "Deleting broken item: " + id);
                    deleteByID(id);
                }
            }
        };
        getWriterHandler().post(deleteBrokenIDs);
    }

    /**
     * Stored as 1 for read and 0 for unread.
     */
    private void setReadFlag(InfoData data, boolean readValue) {
        setBinaryValue(data, readValue, COL_READ);
    }

    /**
     * The value is one of the VAL_READ_SERVICE_* constants.
     */
    private void setPendingUpdateOnServiceFlag(InfoData data, int value) {
        ContentValues cv = new ContentValues(1);
        cv.put(COL_PENDING_SERVICE, value);
        setColumnValue(cv, data);
    }

    private void setBinaryValue(final InfoData data, boolean readValue, String columnName) {
        ContentValues cv = new ContentValues(1);
        // The boolean is stored by ContentValues as the integer 1 or 0.
        cv.put(columnName, readValue);
        setColumnValue(cv, data);
    }

    /**
     * Posts the update, so it returns before the row changes. Updates to the same item apply in
     * the order they were posted. A missing row only produces a log line.
     */
    private void setColumnValue(final ContentValues cv, final InfoData data) {
        Runnable updateColumnValue = new Runnable() {
            public void run() {
                if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
                int result = db.update(TABLE_NAME, cv, COL_TYPE + " = ? AND " + COL_ITEM_ID + " = ?",
                        new String[]{data.getTypeID(), data.id});
                if (result == 0) {
                    // TODO: Handle update failure
                    Util.debug(Constants.TAG_DATABASE, "Was not able to set value.");
                } else {
                    Util.debug(Constants.TAG_DATABASE, "Set column value successfully.");
                }
            }
        };
        getWriterHandler().post(updateColumnValue);
    }

    /**
     * Asynchronous: the read flag changes once the writer thread reaches this update.
     */
    public void markRead(final InfoData data) {
        setReadFlag(data, true);
    }
    public void markUnread(final InfoData data) {
        setReadFlag(data, false);
    }
    /**
     * Sets pendingService to 1, which puts the row into getDataPendingUpdateOnService results.
     */
    public void markUpdatePendingOnService(final InfoData data) {
        setPendingUpdateOnServiceFlag(data, VAL_READ_SERVICE_PENDING);
    }
    public void markUpdateOnServiceSuccessful(final InfoData data) {
        setPendingUpdateOnServiceFlag(data, VAL_READ_SERVICE_COMPLETE);
    }
    public void markNoUpdatePendingOnService(final InfoData data) {
        setPendingUpdateOnServiceFlag(data, VAL_READ_SERVICE_NOTMARKED);
    }

	/**
	 * Gets the last time at which we refreshed data for the specified type. This is a long value that represents
	 * the number of milliseconds since January 1, 1970, 00:00:00.0 UTC (the standard unix time).
	 */
	public <T extends InfoData> long getLastRuntimeForType(String type) {
		// Returns 0 when the type has never been recorded. If several rows exist, the first one
		// returned wins.
		Cursor cursor = db.query(TABLE_NAME_LASTRUN, new String[]{COL_TYPE, COL_SYSTEMTIME}, COL_TYPE + " = ?",
				new String[] {type}, null, null, null, null);
		try {
			int count = cursor.getCount();
			Util.debug(Constants.TAG_DATABASE, "Found " + count + " run time records for class " + type);
			if (count > 0) {
				cursor.moveToFirst();
				return cursor.getLong(1);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return 0;
	}

    /**
     * Upsert: it tries an update first, and only when no row matched does it insert a new row with
     * the type added. It must run on the writer thread.
     */
    public <T extends InfoData> void setLastRuntimeForType(final String type, final long time) {
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
        ContentValues values = new ContentValues();
        values.put(COL_SYSTEMTIME, time);
        int rows = db.update(TABLE_NAME_LASTRUN, values, COL_TYPE + " = ?", new String[] {type});
        if (rows == 0) { // insert
            Util.debug(Constants.TAG_DATABASE, "There was no last runtime record for group " + type + ", inserting.");
            values.put(COL_TYPE, type);
            long result = db.insert(TABLE_NAME_LASTRUN, null, values);
            if (result == 0) {
                Log.e(Constants.TAG_DATABASE, "Unable to insert last runtime for datatype " + type);
            }
        } else {
            Util.debug(Constants.TAG_DATABASE, "Last runtime for data type  "+ type + " is " + time);
        }
	}

	/**
	 * Keeps the maxItems highest priorities of a type. For example, with 60 rows and maxItems 50,
	 * it reads the top 50 priorities in descending order, takes the 50th as the cutoff and deletes
	 * every row below it.
	 */
	public void cleanUp(String type, int maxItems) {
        if (!amRunningInWriteHandler()) throw new NotRunInHandlerException();
		// count items
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where + " + COL_TYPE + " = ?",
				new String[]{type});
		int toClean = 0;
		try {
			cursor.moveToFirst();
			toClean = cursor.getInt(0);
		} finally {
			if (cursor != null) cursor.close();
		}
		String message = "Doing clean-up for " + type + ", found " + toClean + " items, " + maxItems + " allowed.";
		Util.debug(Constants.TAG_DATABASE, message);
		SystemStatus.setStatus("CleanUp_" + type, message);

		if (toClean > maxItems) {
			Util.debug(Constants.TAG_DATABASE, "Deleting " + (toClean - maxItems) + " items.");
			// Find the cutoff
			cursor = db.query(TABLE_NAME, new String[]{COL_PRIORITY}, COL_TYPE + " = ? ",
					new String[] { type }, null, null, COL_PRIORITY + " DESC", "" + maxItems);
			long cutoffPriority;
			try {
				cursor.moveToLast();
				cutoffPriority = cursor.getLong(0);
			} finally {
				if (cursor != null) cursor.close();
			}
			// The comparison is strictly less than, so rows tied with the cutoff stay and the
			// count can end above maxItems.
			db.delete(TABLE_NAME, COL_TYPE + " = ? AND " + COL_PRIORITY + " < ?", new String[]{type, cutoffPriority + ""});
		}
	}

    /**
     * Runs on the writer thread so that deleteAll and the addData calls pass their thread checks.
     */
    public void clearDBAndInsertTestData(final Context context) {
        getWriterHandler().post(
            new Runnable() {
                public void run() {
                    insertSampleDataDirect(context);
                }
            }
        );
    }

	/**
	 * Clears out the database and inserts sample data for testing.
	 */
	private void insertSampleDataDirect(Context context) {
        // Wipes all items and last-run times first, so none of the fixed sample ids below clash
        // with existing rows.
        deleteAll();
		// Logged after the wipe; the count read here is expected to be 0.
		Util.debug("After delete, calendar unread count: " + getUnreadCount(CalendarInfo.class.getName()));

        // One calendar is shared by the four calls and moved back 30 minutes before each one, so
        // their priorities sit 30, 60, 90 and 120 minutes before now.
        Calendar cal = Calendar.getInstance();

        // 4 missed calls
        cal.add(Calendar.MINUTE, -30);
        CallInfo call = new CallInfo();
        call.id = "1";
        call.priority = cal.getTimeInMillis();
        call.number = "800-COMCAST";
        call.title = "800-COMCAST";
        call.date = cal.getTime();
        addData(call);

        cal.add(Calendar.MINUTE, -30);
        call = new CallInfo();
        call.id = "2";
        call.priority = cal.getTimeInMillis();
        call.title = "Sam Keller";
        call.number = "555-0190";
        call.date = cal.getTime();
        addData(call);

        cal.add(Calendar.MINUTE, -30);
        call = new CallInfo();
        call.id = "3";
        call.priority = cal.getTimeInMillis();
        call.number = "800-COMCAST";
        call.title = "800-COMCAST";
        call.date = cal.getTime();
        addData(call);

        cal.add(Calendar.MINUTE, -30);
        call = new CallInfo();
        call.id = "4";
        call.priority = cal.getTimeInMillis();
        call.title = "Sam Keller";
        call.number = "555-0190";
        call.date = cal.getTime();
        addData(call);

        // 3 emails
        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -10);
        GmailInfo gmail = new GmailInfo("Gmail" + cal.getTimeInMillis(), cal.getTimeInMillis(), "", "me, Robin (2)", cal.getTime(),
                    "What are the dimensions of the living room?", "Quick Question", 2, "default@gmail.com", true, 1);
        addData(gmail);

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -30);
        GmailInfo gmail2 = new GmailInfo("Gmail" + cal.getTimeInMillis(), cal.getTimeInMillis(), "", "Peter, Sarah, me (3)", cal.getTime(),
                "I don't think I can make it either, but save some for me.", "This weekend", 3, "default@gmail.com", true, 0);
        addData(gmail2);

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -70);
        GmailInfo gmail3 = new GmailInfo("Gmail" + cal.getTimeInMillis(), cal.getTimeInMillis(), "", "Tom Jones", cal.getTime(),
                "I'll need those signed copies back to me by Friday if you want to proceed.", "Contracts", 1, "default@gmail.com", true, 0);
        addData(gmail3);

        // 4 calendar items
        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -30);
        CalendarInfo calitem1 = new CalendarInfo("cal1", "cal1", cal.getTimeInMillis(), "cal1", "Pick up car", cal.getTime(), cal.getTime(),
                false, "Chris Porter");
        addData(calitem1);

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -55);
        CalendarInfo calitem2 = new CalendarInfo("cal2", "cal2", cal.getTimeInMillis(), "cal2", "Design Review", cal.getTime(), cal.getTime(),
                false, "Meetings");
        addData(calitem2);

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -80);
        CalendarInfo calitem3 = new CalendarInfo("cal3", "cal3", cal.getTimeInMillis(), "cal3", "Interview new PM", cal.getTime(), cal.getTime(),
                false, "Meetings");
        addData(calitem3);

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -120);
        CalendarInfo calitem4 = new CalendarInfo("cal4", "cal4", cal.getTimeInMillis(), "cal4", "Meet up with Joe", cal.getTime(), cal.getTime(),
                false, "Chris Porter");
        addData(calitem4);

        // 12 twitters
        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item1 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "sampledev",
                    cal.getTime(), "Follow us on Twitter for updates and to sign up for the beta. Or go to http://links.example/home",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item1);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item2 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "androidandme",
                    cal.getTime(), "ADC2 winners revealed - Android and Me http://bit.ly/6dTZct - sound off in the comments!",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item2);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item3 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "sampledev",
                    cal.getTime(), "More updates on our latest apps are available at http://links.example/home",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item3);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item4 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "androidguys",
                    cal.getTime(), "Check out our review of the Samsung Moment.",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item4);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item5 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "oreillymedia",
                    cal.getTime(), "Almost done with new features on Home Screen, latest can be found at http://links.example/home",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item5);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item6 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "androidandme",
                    cal.getTime(), "Download problems with Android Market? Take our poll.",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item6);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item7 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "therealshaq",
                    cal.getTime(), "Retro Defense v1.24 released with new Map - End Run.",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item7);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item8 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "cnn",
                    cal.getTime(), "ADC2 winners revealed - Android and Me http://bit.ly/6dTZct - sound off in the comments!",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item8);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item9 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "sampledev",
                    cal.getTime(), "Follow us on Twitter for updates and to sign up for the demo. Or go to http://links.example/home",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item9);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item10 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "androidandme",
                    cal.getTime(), "New app reviews now up in the forums, check em out.",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item10);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item11 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "sampledev",
                    cal.getTime(), "Battle for Mars bug fix v1.11 released for #Android. Check it out.",
                    "http://images.example/profile/sampledev_bigger.jpg");
        addData(item11);

        cal.add(Calendar.MINUTE, -10);
        TwitterInfo item12 = new TwitterInfo(TwitterInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "androidandme",
                    cal.getTime(), "Motorola Droid breaking all sales estimates, on track for 1 million units by Jan.",
                    "http://a1.twimg.com/profile_images/472167898/TwitterIcon2_bigger.png");
        addData(item12);

        // RSS items, 4 items from 2 sources
        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -10);
        StringBuilder content;
        // A resource that cannot be read skips only that one item; the remaining items are still
        // added.
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259594193000);
            GoogleReaderInfo news1 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                        "The Wacom Bamboo Touch Two Review", cal.getTime(), "Smoking Apples", content.toString());
            addData(news1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259532338000);
            GoogleReaderInfo news2 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Tweetie 2.1 Approved and on My iPhone", cal.getTime(), "Smoking Apples", content.toString());
            addData(news2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.boygeniusreport1259345445000);
            GoogleReaderInfo news3 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Lenovo Reverses Course, Buys Back Mobile Division", cal.getTime(), "Boy Genius Report", content.toString());
            addData(news3);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259333263000);
            GoogleReaderInfo news4 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "A Roundup of the Best Black Friday Deals", cal.getTime(), "Smoking Apples", content.toString());
            addData(news4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // repeat
        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259594193000);
            GoogleReaderInfo news5 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Hardware Review Followup", cal.getTime(), "Smoking Apples", content.toString());
            addData(news5);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259532338000);
            GoogleReaderInfo news2 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Tweetie 2.0 Shows How It's Done", cal.getTime(), "Smoking Apples", content.toString());
            addData(news2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.boygeniusreport1259345445000);
            GoogleReaderInfo news3 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Repurchase of Lenovo Mobile Unit Expensive", cal.getTime(), "Boy Genius Report", content.toString());
            addData(news3);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259333263000);
            GoogleReaderInfo news4 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Black Friday Deals Roundup", cal.getTime(), "Smoking Apples", content.toString());
            addData(news4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // repeat
        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259594193000);
            GoogleReaderInfo news5 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Wacom Table Bamboo Review", cal.getTime(), "Smoking Apples", content.toString());
            addData(news5);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259532338000);
            GoogleReaderInfo news2 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "In Depth 2.1 Tweetie Review", cal.getTime(), "Smoking Apples", content.toString());
            addData(news2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.boygeniusreport1259345445000);
            GoogleReaderInfo news3 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Lenovo Looks to get Back into Mobile", cal.getTime(), "Boy Genius Report", content.toString());
            addData(news3);
        } catch (IOException e) {
            e.printStackTrace();
        }

        cal.add(Calendar.MINUTE, -10);
        try {
            content = readStaticNewsItem(context, R.raw.smokingapples1259333263000);
            GoogleReaderInfo news4 = new GoogleReaderInfo(GoogleReaderInfo.class.getName() + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "",
                    "Your One Stop Black Friday Resource", cal.getTime(), "Smoking Apples", content.toString());
            addData(news4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 3 stocks
		this.makeTestItem(StockInfo.class.getName());
		this.makeTestItem(StockInfo.class.getName());
		this.makeTestItem(StockInfo.class.getName());
	}

    /**
     * Concatenates the resource's lines without any separators, since readLine strips them, and
     * closes the stream even when reading fails.
     */
    private StringBuilder readStaticNewsItem(Context context, int rawResourceID) throws IOException {
        InputStream is = context.getResources().openRawResource(rawResourceID);
        DataInputStream in = new DataInputStream(is);
        StringBuilder b = new StringBuilder();
        try {
            String line = in.readLine();
            while (line != null) {
                b.append(line);
                line = in.readLine();
            }
        } finally {
            in.close();
        }
        return b;
    }

	/**
	 * Adds the item built by TestData for the given class name, or only logs an error when
	 * TestData returns null. Since it calls addData, it must run on the writer thread.
	 */
	public void makeTestItem(String typeClassName) {
		Util.debug("Trying to make test item for " + typeClassName);
		InfoData data = TestData.makeTestItem(typeClassName);
		if (data != null) {
			this.addData(data);
		} else {
			Log.e(Constants.TAG_DATABASE, "Couldn't find data class " + typeClassName);
		}
	}

	/**
	 * Creates the voicemail row only when a voicemail is waiting; otherwise it toggles the read
	 * flag of the existing row. Creating the row calls addData, so that path must run on the
	 * writer thread, while the mark calls are posted.
	 */
	public void setVoicemail(boolean voicemailWaiting) {
		CallInfo voicemail = (CallInfo) getData(CallService.VOICEMAIL_ID, CallInfo.class.getName());
		if (voicemail == null) {
			if (voicemailWaiting) { // only if we wanted to have an unread voicemail would we create one
				// A priority of Long.MAX_VALUE / 2 lies about 4.6e18 ms from now, so this row
				// sorts last in unread lists yet ranks highest in cleanUp, which keeps it. Its
				// date is the epoch.
				voicemail = new CallInfo(CallService.VOICEMAIL_ID, Long.MAX_VALUE / 2, null, "Voicemail", new Date(0), CallService.VOICEMAIL_ID);
				this.addData(voicemail);
			}
		} else {
			if (voicemailWaiting) {
				this.markUnread(voicemail);
			} else {
				this.markRead(voicemail);
			}
		}
	}

	/**
	 * Throws when the system table has no row; otherwise it returns the version in the first row.
	 */
	public int getDatabaseVersionNumber() throws Exception {
		int dbVersionCup;
		Cursor cursor = db.query(TABLE_NAME_SYSTEM, new String[]{COL_SYSTEM_DB_VERSION},
				null, null, null, null, null, null);
		try {
			int count = cursor.getCount();
			Util.debug(Constants.TAG_DATABASE, "Found " + count + " recorords in system table.");
			if (count == 0) {
				throw new Exception("No records in System table, can't determine version.");
			} else if (count > DB_VERSION) {
				throw new Exception("More than one record in System table, can't determine version.");
			}
			cursor.moveToFirst();
			dbVersionCup = cursor.getInt(0);
			Util.debug(Constants.TAG_DATABASE, "Database had version " + dbVersionCup);
		} finally {
			if (cursor != null) cursor.close();
		}
		return dbVersionCup;
	}

    /**
     * True only after the constructor had to delete and rebuild the file.
     */
    public boolean isDatabaseWasInitialized() {
        return databaseWasInitialized;
    }

}
