/*
 * Builds and queries a SQLite table of airports. SQLiteOpenHelper calls onCreate when the database
 * file does not exist yet, and onCreate fills the table from airports.csv one line at a time.
 * getAirportId turns a code into a row id, and the three getters read fields by that id through
 * one shared query.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Airports by code, loaded from assets/airports.csv (code,city,latitude,longitude) when the
 * database is created.
 */
public class AirportDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "airports.db";
	private static final int DATABASE_VERSION = 1;
	private final Context context;

	public AirportDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Auto-increment ids follow the order of the CSV lines.
		db.execSQL("CREATE TABLE airports (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, city TEXT, lat REAL, lon REAL)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("airports.csv"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(",");
					// A line without exactly four comma-separated fields, such as a city name
					// containing a comma, is dropped.
					if (fields.length != 4)
						continue;
					ContentValues values = new ContentValues();
					// Codes are stored trimmed and upper-cased, the same way getAirportId treats
					// its input, so "lax " finds "LAX".
					values.put("code", fields[0].trim().toUpperCase());
					values.put("city", fields[1].trim());
					// A non-numeric coordinate throws NumberFormatException, which is not caught
					// here and ends table creation.
					values.put("lat", Double.parseDouble(fields[2].trim()));
					values.put("lon", Double.parseDouble(fields[3].trim()));
					db.insert("airports", null, values);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// The failure surfaces from the first getReadableDatabase call.
			throw new IllegalStateException("could not load the airports", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The row id of the airport with this code, or -1 when there is none. */
	public int getAirportId(String code) {
		// code must not be null.
		Cursor c = getReadableDatabase().rawQuery("SELECT _id FROM airports WHERE code = ?", new String[] { code.trim().toUpperCase() });
		try {
			// If a code appears more than once, the first row returned wins.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	private Cursor airport(int id) {
		Cursor c = getReadableDatabase().rawQuery("SELECT city, lat, lon FROM airports WHERE _id = ?", new String[] { String.valueOf(id) });
		// With no matching row, the cursor is empty and isAfterLast is true.
		c.moveToFirst();
		return c;
	}

	public String getAirportCityName(int id) {
		Cursor c = airport(id);
		try {
			// An unknown id gives "" here and 0 from the coordinate getters.
			return c.isAfterLast() ? "" : c.getString(0);
		} finally {
			c.close();
		}
	}

	public double getAirportLatitude(int id) {
		Cursor c = airport(id);
		try {
			return c.isAfterLast() ? 0 : c.getDouble(1);
		} finally {
			c.close();
		}
	}

	public double getAirportLongitude(int id) {
		Cursor c = airport(id);
		try {
			return c.isAfterLast() ? 0 : c.getDouble(2);
		} finally {
			c.close();
		}
	}
}
