/*
 * Keeps weather locations in an SQLite table named locations, which onCreate makes on first open.
 * Inserts and updates share one ContentValues builder, so both write the same six columns. Every
 * read opens its own cursor and closes it in finally. The three single-field getters share a
 * lookup that places the cursor on the row with the given id. mBeginTransaction and
 * mCommitTransaction bracket a batch of writes on the helper's writable database.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved weather locations.
 */
public class WeatherDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "weather.db";
	private static final int DATABASE_VERSION = 1;

	public WeatherDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
				+ "lat REAL, lon REAL, active INTEGER, type INTEGER, timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Pair it with mCommitTransaction on the same helper. The writes made in between then commit
	 * together.
	 */
	public void mBeginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	public void mCommitTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private static ContentValues values(LocationsRec rec) {
		ContentValues values = new ContentValues();
		values.put("name", rec.getName());
		values.put("lat", rec.getLat());
		values.put("lon", rec.getLon());
		values.put("active", rec.getActive());
		values.put("type", rec.getType());
		values.put("timestamp", rec.getTimestamp());
		return values;
	}

	/**
	 * Returns the new _id from SQLiteDatabase.insert, or -1 if the row could not be written. The
	 * record's own id is neither read nor set.
	 */
	public long insertLocationsTransac(LocationsRec rec) {
		return getWritableDatabase().insert("locations", null, values(rec));
	}

	/**
	 * Matches on rec.getId(), so a record never given setId still has id -1 and updates no row,
	 * since autoincrement keys start at 1.
	 */
	public void editLocation(LocationsRec rec) {
		getWritableDatabase().update("locations", values(rec), "_id = ?", new String[] { String.valueOf(rec.getId()) });
	}

	public void deleteLocation(int id) {
		getWritableDatabase().delete("locations", "_id = ?", new String[] { String.valueOf(id) });
	}

	public int getLocationCountName(String name) {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM locations WHERE name = ?", new String[] { name });
		try {
			// A COUNT query yields one row, so the 0 fallback applies only to a cursor with no
			// rows.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * When no row matches, moveToFirst leaves the cursor past the end. Callers test isAfterLast
	 * and return their defaults instead of reading a column.
	 */
	private Cursor location(int id) {
		Cursor c = getReadableDatabase().query("locations", null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		c.moveToFirst();
		return c;
	}

	public String getLocationName(int id) {
		Cursor c = location(id);
		try {
			return c.isAfterLast() ? "" : c.getString(c.getColumnIndexOrThrow("name"));
		} finally {
			c.close();
		}
	}

	public double getLocationLat(int id) {
		Cursor c = location(id);
		try {
			return c.isAfterLast() ? 0 : c.getDouble(c.getColumnIndexOrThrow("lat"));
		} finally {
			c.close();
		}
	}

	public double getLocationLon(int id) {
		Cursor c = location(id);
		try {
			return c.isAfterLast() ? 0 : c.getDouble(c.getColumnIndexOrThrow("lon"));
		} finally {
			c.close();
		}
	}

	/** Every saved location, by name. */
	public List<LocationsRec> getAllLocations() {
		List<LocationsRec> list = new ArrayList<LocationsRec>();
		Cursor c = getReadableDatabase().query("locations", null, null, null, null, null, "name");
		try {
			while (c.moveToNext()) {
				LocationsRec rec = new LocationsRec(c.getString(c.getColumnIndexOrThrow("name")),
						c.getDouble(c.getColumnIndexOrThrow("lat")), c.getDouble(c.getColumnIndexOrThrow("lon")),
						c.getInt(c.getColumnIndexOrThrow("active")), c.getInt(c.getColumnIndexOrThrow("type")),
						c.getInt(c.getColumnIndexOrThrow("timestamp")));
				// The constructor takes no id, so it is set from _id here for later edits and
				// deletes.
				rec.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
				list.add(rec);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
