package de.ZendeDor.Remote.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored libraries, one row per library name: its address, MAC address (for a DJ guest the
 * guest's own id), whether it is used as DJ guest ("true"/"false") and the pairing GUID that logs
 * in to it. The database is opened on first use and stays open.
 */
public class PairingDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "pairing.db";
	public static final String TABLE = "pairing";
	public static final String FIELD_LIBRARY = "library";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_MACADR = "macadr";
	public static final String FIELD_DJGUEST = "djguest";
	public static final String FIELD_GUID = "guid";

	public PairingDatabase(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_LIBRARY + " TEXT, "
				+ FIELD_ADDRESS + " TEXT, " + FIELD_MACADR + " TEXT, " + FIELD_DJGUEST + " TEXT, " + FIELD_GUID + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** All stored libraries in the order they were stored. The caller closes the cursor. */
	public Cursor fetchAllServers() {
		return getReadableDatabase().query(TABLE, new String[] { FIELD_LIBRARY, FIELD_ADDRESS, FIELD_MACADR, FIELD_DJGUEST, FIELD_GUID },
				null, null, null, null, "_id");
	}

	/** Stores a library; a row with the same name is replaced. */
	public synchronized void insertLibrary(String library, String address, String macadr, String djguest, String guid) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_LIBRARY, library);
		values.put(FIELD_ADDRESS, address);
		values.put(FIELD_MACADR, macadr);
		values.put(FIELD_DJGUEST, djguest);
		values.put(FIELD_GUID, guid);
		db.beginTransaction();
		try {
			db.delete(TABLE, FIELD_LIBRARY + "=?", new String[] { String.valueOf(library) });
			db.insert(TABLE, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The pairing GUID of the library with this name or, when no row has that name, of the
	 * library at this address; null if neither is stored.
	 */
	public String lookupGuid(String library, String address) {
		String guid = null;
		Cursor c = getReadableDatabase().query(TABLE, new String[] { FIELD_GUID }, FIELD_LIBRARY + "=?",
				new String[] { String.valueOf(library) }, null, null, "_id DESC");
		if (c.moveToFirst()) guid = c.getString(0);
		c.close();
		if (guid == null && address != null) {
			c = getReadableDatabase().query(TABLE, new String[] { FIELD_GUID }, FIELD_ADDRESS + "=?",
					new String[] { address }, null, null, "_id DESC");
			if (c.moveToFirst()) guid = c.getString(0);
			c.close();
		}
		return guid;
	}

	public void deleteLibrary(String library) {
		getWritableDatabase().delete(TABLE, FIELD_LIBRARY + "=?", new String[] { String.valueOf(library) });
	}

	/** Marks the library as used in DJ guest mode only. */
	public void lockLibrary(String library) {
		ContentValues values = new ContentValues();
		values.put(FIELD_DJGUEST, "true");
		getWritableDatabase().update(TABLE, values, FIELD_LIBRARY + "=?", new String[] { String.valueOf(library) });
	}
}
