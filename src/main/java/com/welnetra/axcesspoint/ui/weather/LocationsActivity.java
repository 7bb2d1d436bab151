/*
 * Lists the locations stored in WeatherDatabase and sends every add or edit to one of three
 * SetLocationActivity screens. The screen is chosen by the unit_coordinates preference and is told
 * what to do by an mAction number: 1 for the current location, started for a result; 2 for manual
 * entry; 4 for an airport, with its row id; 5 for editing a saved location, with its id. The list
 * is rebuilt in onResume, so changes made on those screens show on return. Refresh writes every
 * location as JSON into the weather outbound directory and opens ConnectionActivity in weather
 * mode.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved weather locations: tap one to edit or delete it, add one from GPS or an airport code,
 * save the current location, or fetch the weather for all of them.
 */
public class LocationsActivity extends Activity {
	/**
	 * Opened once in onCreate and shared by onResume and fetchWeather.
	 */
	private WeatherDatabase db;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Weather Locations");
		setContentView(R.layout.locations);
		db = new WeatherDatabase(this);
		list = (ListView) findViewById(R.id.listViewLocations);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationsRec rec = (LocationsRec) parent.getItemAtPosition(position);
				// Action 5 with the saved location's own id.
				startActivity(locationIntent(5).putExtra("id", rec.getId()));
			}
		});
		findViewById(R.id.switchCurrentLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1.
				startActivityForResult(locationIntent(1), 1);
			}
		});
		findViewById(R.id.buttonEnterLocationManually).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(locationIntent(2));
			}
		});
		findViewById(R.id.buttonByAirportCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = ((EditText) findViewById(R.id.EditText01)).getText().toString();
				// A new helper on each click. The first use on a device builds the table from the
				// CSV.
				int airport = new AirportDatabase(LocationsActivity.this).getAirportId(code);
				// getAirportId returns -1 for an unknown code.
				if (airport < 0)
					Toast.makeText(LocationsActivity.this, "Unknown airport code " + code, Toast.LENGTH_SHORT).show();
				else
					startActivity(locationIntent(4).putExtra("id", airport));
			}
		});
		findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchWeather();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so edits and deletions made elsewhere appear.
		final List<LocationsRec> locations = db.getAllLocations();
		list.setAdapter(new ArrayAdapter<LocationsRec>(this, R.layout.location_row, locations) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows always show decimal degrees, truncated: a latitude of -33.8688 shows as
				// 33.868° S.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.location_row, parent, false);
				LocationsRec rec = locations.get(position);
				((TextView) row.findViewById(R.id.textViewName)).setText(rec.getName());
				((TextView) row.findViewById(R.id.latitude)).setText(GeoMath.convertLatitudeDectoDec(rec.getLat()));
				((TextView) row.findViewById(R.id.longitude)).setText(GeoMath.convertLongitudeDectoDec(rec.getLon()));
				return row;
			}
		});
	}

	/** Opens the entry screen of the coordinate format the user has chosen. */
	private Intent locationIntent(int action) {
		// An unset or unrecognised value falls back to the ddm screen.
		String format = PreferenceManager.getDefaultSharedPreferences(this).getString("unit_coordinates", "ddm");
		Class<?> screen = SetLocationActivity_ddm.class;
		if (format.equals("dd"))
			screen = SetLocationActivity_dd.class;
		else if (format.equals("dms"))
			screen = SetLocationActivity_dms.class;
		return new Intent(this, screen).putExtra("mAction", action);
	}

	private void fetchWeather() {
		try {
			JSONArray locations = new JSONArray();
			// Builds {"locations":[{"name":…,"latitude":…,"longitude":…}, …]}, which is an empty
			// array when there are no locations.
			for (LocationsRec rec : db.getAllLocations()) {
				locations.put(new JSONObject().put("name", rec.getName()).put("latitude", rec.getLat()).put("longitude", rec.getLon()));
			}
			// The same file name is overwritten on each refresh.
			OutputStream out = new FileOutputStream(Config.WEATHER_OUTBOUND_DIR + "input.JSON");
			try {
				out.write(new JSONObject().put("locations", locations).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any JSON or file error shows this toast and leaves the connection screen unopened.
			Toast.makeText(this, "Could not write the weather request", Toast.LENGTH_SHORT).show();
			return;
		}
		// Opened only after the request file is written and closed.
		startActivity(new Intent(this, ConnectionActivity.class).putExtra("MODE", ConnectionActivity.WEATHER_MODE));
	}
}
