/*
 * Drives the weather-location screens under Robolectric the way a user would. The launcher's
 * Weather entry opens the list, and its buttons open the add or edit screen for the format held in
 * unit_coordinates. Saving or deleting goes through a confirmation dialog. The helpers build each
 * next activity from the intent the previous one started, so each screen under test is a fresh
 * activity. Results are read back from WeatherDatabase, toasts, result intents and preferences.
 * Fine location permission is granted before each test.
 */
package com.welnetra.axcesspoint.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.ui.common.TopLevelActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The weather locations, from the launcher's Weather entry, in each coordinate format. */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationsTest {
	/**
	 * FORMATS[i] and STEP[i] go together: a position saved in FORMATS[i] is checked to within
	 * STEP[i].
	 */
	private static final String[] FORMATS = { "dd", "ddm", "dms" };
	/** The finest step of each format, in degrees. */
	private static final double[] STEP = { 0.001, 1 / 60000.0, 1 / 3600.0 };
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * The format preference is written before the launcher is built, so every screen opened from
	 * here sees it. The list is built from the intent that the launcher actually started.
	 */
	private LocationsActivity locations(String format) {
		preferences.edit().putString("unit_coordinates", format).commit();
		TopLevelActivity launcher = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		launcher.findViewById(R.id.weather_container).performClick();
		return Robolectric.buildActivity(LocationsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/**
	 * When no plain start is queued, the intent is taken from the started-for-result queue
	 * instead.
	 */
	private static Activity open(Activity from, int button) {
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(intentClass(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> intentClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void name(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.editTextLocationName)).setText(name);
	}

	/** Taps the save or delete button and answers OK; returns the dialog's title. */
	private static String confirm(Activity screen, int button) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper, so anything the OK handler posted to the main thread has run
		// before the caller reads the database or toast.
		shadowOf(Looper.getMainLooper()).idle();
		return title;
	}

	private List<LocationsRec> saved() {
		return new WeatherDatabase(app).getAllLocations();
	}

	@Test
	public void addFromGpsInEachFormat() {
		// A fix at 33.946° S, 151.177° E. Each format's manual screen must start from it, with 33
		// in the latitude degree picker.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.946);
		fix.setLongitude(151.177);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		// Each pass adds one more record, so get(i) relies on getAllLocations returning records in
		// insertion order.
		for (int i = 0; i < FORMATS.length; i++) {
			Activity screen = open(locations(FORMATS[i]), R.id.buttonEnterLocationManually);
			assertEquals(33, ((NumberPicker) screen.findViewById(R.id.numberPickerLatDeg)).getValue());
			name(screen, "Sydney " + FORMATS[i]);
			assertEquals("Confirm location", confirm(screen, R.id.buttonAddLocation));
			assertEquals("Location Sydney " + FORMATS[i] + " saved", ShadowToast.getTextOfLatestToast());
			LocationsRec rec = saved().get(i);
			assertEquals("Sydney " + FORMATS[i], rec.getName());
			assertEquals(-33.946, rec.getLat(), STEP[i]);
			assertEquals(151.177, rec.getLon(), STEP[i]);
		}
	}

	@Test
	public void addFromAirportCodeInEachFormat() {
		for (String format : FORMATS) {
			LocationsActivity list = locations(format);
			((EditText) list.findViewById(R.id.EditText01)).setText("XXX");
			// An unknown code only gives a toast and opens nothing. Lower-case lhr is then
			// accepted and fills in the name London.
			list.findViewById(R.id.buttonByAirportCode).performClick();
			assertEquals("Unknown airport code XXX", ShadowToast.getTextOfLatestToast());
			((EditText) list.findViewById(R.id.EditText01)).setText("lhr");
			Activity screen = open(list, R.id.buttonByAirportCode);
			assertEquals("London", ((EditText) screen.findViewById(R.id.editTextLocationName)).getText().toString());
			name(screen, "London " + format);
			confirm(screen, R.id.buttonAddLocation);
		}
		// Every format must keep the airport's position within 1/3600 of a degree, the coarsest of
		// the three steps.
		for (LocationsRec rec : saved()) {
			assertEquals(51.47, rec.getLat(), STEP[2]);
			assertEquals(-0.454, rec.getLon(), STEP[2]);
		}
		assertEquals(3, saved().size());
	}

	@Test
	public void editAndDeleteInEachFormat() {
		WeatherDatabase db = new WeatherDatabase(app);
		for (String format : FORMATS) {
			// 12.5 and -45.25 are exact in every format (12° 30' and 45° 15'), so a rename must
			// leave them unchanged to 1e-9. The previous pass deleted its record, so get(0) is the
			// one just inserted.
			db.insertLocationsTransac(new LocationsRec("Camp " + format, 12.5, -45.25, 1, 1, 0));
			int id = saved().get(0).getId();
			LocationsActivity list = locations(format);
			ListView rows = list.findViewById(R.id.listViewLocations);
			shadowOf(rows).populateItems();
			assertEquals("Camp " + format, ((TextView) rows.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
			shadowOf(rows).performItemClick(0);
			Intent intent = shadowOf(list).getNextStartedActivity();
			// A row click must start the editor with an mAction extra of 5.
			assertEquals(5, intent.getIntExtra("mAction", 0));
			Activity screen = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
			name(screen, "Base " + format);
			confirm(screen, R.id.buttonAddLocation);
			assertEquals("Base " + format, saved().get(0).getName());
			assertEquals(12.5, saved().get(0).getLat(), 1e-9);
			assertEquals(-45.25, saved().get(0).getLon(), 1e-9);
			// Delete asks for confirmation under the title Remove location. After OK the table is
			// empty again for the next format.
			assertEquals("Remove location", confirm(screen, R.id.buttonDeleteLocation));
			assertTrue(saved().isEmpty());
		}
	}

	@Test
	public void saveCurrentLocationInEachFormat() {
		for (String format : FORMATS) {
			// The stored current location is 10.5, 20.25. Setting the degree picker to 11 keeps
			// the half degree, which gives 11.5.
			preferences.edit().putFloat("current_location_lat", 10.5f).putFloat("current_location_lon", 20.25f).commit();
			Activity screen = open(locations(format), R.id.switchCurrentLocation);
			((NumberPicker) screen.findViewById(R.id.numberPickerLatDeg)).setValue(11);
			screen.findViewById(R.id.buttonAddLocation).performClick();
			// Saving the current location asks no confirmation and adds no row. The screen
			// finishes with RESULT_OK and an mLat extra, and it updates the preference. That
			// preference is stored as a float, hence the 1e-6 tolerance.
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals(11.5, shadowOf(screen).getResultIntent().getDoubleExtra("mLat", 0), 1e-9);
			assertEquals(11.5, preferences.getFloat("current_location_lat", 0), 1e-6);
			assertTrue(saved().isEmpty());
		}
	}

	/**
	 * Returns the message of the newest dialog, which is the refusal shown in place of a
	 * confirmation.
	 */
	private static String refusal(Activity screen, String name) {
		name(screen, name);
		screen.findViewById(R.id.buttonAddLocation).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void refusalsInEachFormat() {
		new WeatherDatabase(app).insertLocationsTransac(new LocationsRec("Taken", 1, 1, 1, 1, 0));
		for (String format : FORMATS) {
			// With the current location at 0, 0 the save is refused for its coordinates. Once the
			// latitude is 5, the refusals come from the name instead.
			preferences.edit().putFloat("current_location_lat", 0).putFloat("current_location_lon", 0).commit();
			Activity zero = open(locations(format), R.id.buttonEnterLocationManually);
			assertEquals("Please enter valid coordinates for the location", refusal(zero, "Nowhere"));
			preferences.edit().putFloat("current_location_lat", 5).commit();
			Activity screen = open(locations(format), R.id.buttonEnterLocationManually);
			assertEquals("Please enter a name for the location", refusal(screen, ""));
			// The reserved name is refused in any letter case, so lower case gets the same
			// message.
			assertEquals("The name of the location cannot be 'Current Location'\nPlease enter a valid name for the location",
					refusal(screen, "current location"));
			// A name already in the table is refused. None of the refusals adds a row, so only
			// Taken remains.
			assertEquals("Location cannot be saved as it already exists", refusal(screen, "Taken"));
			assertEquals(1, saved().size());
		}
	}

	@Test
	public void fetchWeatherSendsTheSavedLocations() throws Exception {
		new WeatherDatabase(app).insertLocationsTransac(new LocationsRec("Oslo", 59.9, 10.75, 1, 1, 0));
		LocationsActivity list = locations("ddm");
		// Refresh must write input.JSON into Config.WEATHER_OUTBOUND_DIR, listing each saved
		// location by name, latitude and longitude. It then starts ConnectionActivity in
		// WEATHER_MODE.
		list.findViewById(R.id.buttonRefresh).performClick();
		Intent connection = shadowOf(list).getNextStartedActivity();
		assertEquals(ConnectionActivity.class.getName(), connection.getComponent().getClassName());
		assertEquals(ConnectionActivity.WEATHER_MODE, connection.getIntExtra("MODE", 0));
		JSONObject input = new JSONObject(new String(Files.readAllBytes(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").toPath())));
		JSONObject oslo = input.getJSONArray("locations").getJSONObject(0);
		assertEquals("Oslo", oslo.getString("name"));
		assertEquals(59.9, oslo.getDouble("latitude"), 1e-9);
		assertEquals(10.75, oslo.getDouble("longitude"), 1e-9);
	}

	@Test
	public void defaultFormatIsDdm() {
		TopLevelActivity launcher = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		launcher.findViewById(R.id.weather_container).performClick();
		LocationsActivity list = Robolectric.buildActivity(LocationsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		// unit_coordinates is never written in this test, so the manual button must open the ddm
		// screen and start nothing else.
		list.findViewById(R.id.buttonEnterLocationManually).performClick();
		assertEquals(SetLocationActivity_ddm.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
