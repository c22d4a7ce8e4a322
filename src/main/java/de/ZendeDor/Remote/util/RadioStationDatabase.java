package de.ZendeDor.Remote.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favourite radio stations, one row per station name, with the hex id of the station and the
 * name, id and hex id of its genre. The database is opened on first use and stays open.
 */
public class RadioStationDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "radiostations.db";
	public static final String TABLE = "radiostations";
	public static final String FIELD_STATION = "station";
	public static final String FIELD_STATION_ID_HEX = "station_id_hex";
	public static final String FIELD_GENRE = "genre";
	public static final String FIELD_GENRE_ID = "genre_id";
	public static final String FIELD_GENRE_ID_HEX = "genre_id_hex";

	public RadioStationDatabase(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_STATION + " TEXT, "
				+ FIELD_STATION_ID_HEX + " TEXT, " + FIELD_GENRE + " TEXT, " + FIELD_GENRE_ID + " TEXT, " + FIELD_GENRE_ID_HEX + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** All favourites in the order they were added. The caller closes the cursor. */
	public Cursor fetchAllRadioStations() {
		return getReadableDatabase().query(TABLE, new String[] { FIELD_STATION, FIELD_STATION_ID_HEX, FIELD_GENRE, FIELD_GENRE_ID, FIELD_GENRE_ID_HEX },
				null, null, null, null, "_id");
	}

	/** Adds a favourite; a station with the same name is replaced. Returns the new row id. */
	public synchronized long insertRadioStation(String station, String genre, String station_id_hex, String genre_id, String genre_id_hex) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_STATION, station);
		values.put(FIELD_STATION_ID_HEX, station_id_hex);
		values.put(FIELD_GENRE, genre);
		values.put(FIELD_GENRE_ID, genre_id);
		values.put(FIELD_GENRE_ID_HEX, genre_id_hex);
		db.beginTransaction();
		try {
			db.delete(TABLE, FIELD_STATION + "=?", new String[] { String.valueOf(station) });
			long id = db.insert(TABLE, null, values);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	public void deleteRadioStation(String station) {
		getWritableDatabase().delete(TABLE, FIELD_STATION + "=?", new String[] { String.valueOf(station) });
	}
}
