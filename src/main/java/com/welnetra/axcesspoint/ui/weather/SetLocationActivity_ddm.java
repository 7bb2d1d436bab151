/*
 * Android screen for adding, editing or removing a named weather location whose coordinates are
 * entered as degrees, minutes and thousandths of a minute, with north/south and east/west radio
 * buttons. onCreate reads the id, mLat, mLon and mAction extras from the intent. mAction decides
 * where the starting coordinates come from (saved current location, GPS, airport database or
 * existing weather location) and whether saving inserts or edits a row. The save button reads the
 * fields back through GeoMath, rounds the result, and validates the name and coordinates. It then
 * either writes to WeatherDatabase after a confirmation dialog, or stores the current location in
 * shared preferences and returns it to the caller. The delete button is shown only when editing an
 * existing row and removes that row by mId.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.XGateApplication;

import java.util.Date;

/**
 * Activity state is kept in package-visible fields because the click and dialog callbacks created
 * in onCreate read and overwrite them after onCreate has returned.
 */
public class SetLocationActivity_ddm extends Activity {

    /**
     * Row id from the intent: an airport id when mAction is 4, a weather location id when mAction
     * is 5 (used for edit and delete), or -1 when not supplied.
     */
    int mId;
    /**
     * Latitude in decimal degrees; onCreate treats values above zero as north. The save click
     * overwrites it with the value entered by the user.
     */
    double mLat;
    double mLon;
    /**
     * Screen mode taken from the intent: 1 current location, 2 new location from GPS, 4 from an
     * airport, 5 edit an existing location. It stays 0 when the intent has no extras, and becomes
     * 2 when extras exist but lack this key.
     */
    int mAction;
    /**
     * True makes saving insert a new row and turns on the duplicate-name check; false makes saving
     * update row mId and skips that check.
     */
    boolean mAdd = true;
    Context mContext;
    EditText editTextLocationName;
    /**
     * Built on each save click and read later by the confirmation dialog's OK callback, so it
     * always holds the values from the most recent click.
     */
    LocationsRec mLocationRec;
    WeatherDatabase db;
    Button buttonAddLocation;
    Button buttonDeleteLocation;
    AirportDatabase dba;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add Location");
        setContentView(R.layout.location_add_ddm);

        // Shared preferences are opened through the application context, so they are the same
        // default preferences used app-wide for current_location_lat/lon.
        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Defaults used when the intent carries no extras; mAction then keeps its field default of
        // 0, which matches none of the mode branches below.
        mLat = 0.0;
        mLon=0.0;
        mId = -1;
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            mId = intent.getExtras().getInt("id", -1);
            mLat = intent.getExtras().getDouble("mLat", 0.0);
            mLon = intent.getExtras().getDouble("mLon", 0.0);
            mAction = intent.getExtras().getInt("mAction", 2);
        }
        db = new WeatherDatabase(this);
        dba=new AirportDatabase(this);

        // Keeps the keyboard closed on entry so the coordinate pickers are not covered.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);
        buttonAddLocation=(Button)findViewById(R.id.buttonAddLocation);
        buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);
        // Deleting needs an existing weather row id, which only mode 5 supplies.
        if (mAction!=5)
            buttonDeleteLocation.setVisibility(View.GONE);
        else
            buttonDeleteLocation.setVisibility(View.VISIBLE);

        final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
        RadioButton radioButtonLatN = (RadioButton) findViewById(R.id.radioLatN);
        RadioButton radioButtonLatS = (RadioButton) findViewById(R.id.radioLatS); 
        final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
        RadioButton radioButtonLonE = (RadioButton) findViewById(R.id.radioLonE);
        RadioButton radioButtonLonW = (RadioButton) findViewById(R.id.radioLonW);

        // Mode 1: the name is fixed because a null key listener blocks typing. The coordinates
        // come from the stored current location, which is saved as floats. mAdd is false, so
        // saving skips the duplicate check and takes the preferences branch further down.
        if (mAction == 1) {
            editTextLocationName.setText("Current Location");
            mLat = (double) sharedPreferences.getFloat("current_location_lat", 0);
            mLon = (double) sharedPreferences.getFloat("current_location_lon", 0);
            editTextLocationName.setKeyListener(null);
            buttonAddLocation.setText("Save Current Location");
            // Width MATCH_PARENT with weight 1.0 lets the save button take the row's space, since
            // the delete button is hidden in this mode.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = false;

        }
        // Mode 2: a GPS reading of exactly (0, 0) is treated as no fix, and the last stored
        // current location is used instead.
        if (mAction == 2) {
            GPSTracker gps = new GPSTracker(this);

            // check if GPS enabled
            if (gps.canGetLocation() && (gps.getLatitude()!=0.0 || gps.getLongitude()!=0.0)) {

                mLat = gps.getLatitude();
                mLon = gps.getLongitude();
            } else {
                // fall back to the last saved current location
                mLat = (double) sharedPreferences.getFloat("current_location_lat", 0);
                mLon = (double) sharedPreferences.getFloat("current_location_lon", 0);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }
        // Mode 4 prefills the name and coordinates from the airport row mId. mAdd is true, so the
        // result is inserted as a new weather location.
        if (mAction == 4) {
            editTextLocationName.setText(dba.getAirportCityName(mId));
            mLat = dba.getAirportLatitude(mId);
            mLon = dba.getAirportLongitude(mId);
            buttonAddLocation.setText("Save location");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }

        // Mode 5 edits weather row mId. The default layout is kept here because the delete button
        // shares the row.
        if (mAction == 5) {
            editTextLocationName.setText(db.getLocationName(mId));
            mLat = db.getLocationLat(mId);
            mLon = db.getLocationLon(mId);
            buttonAddLocation.setText("Save location");
            mAdd = false;
        }
        // The same view ids are EditTexts on platforms before Honeycomb and NumberPickers on later
        // ones, so each branch must cast to the matching type. The ranges are 0–89 and 0–179
        // degrees, 0–59 minutes and 0–999 thousandths of a minute.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            EditText numberPickerLatDeg = (EditText) findViewById(R.id.numberPickerLatDeg);
            numberPickerLatDeg.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "89")});
            EditText numberPickerLatMin = (EditText) findViewById(R.id.numberPickerLatMin);
            numberPickerLatMin.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "59")});
            EditText numberPickerLatMinDec = (EditText) findViewById(R.id.numberPickerLatMinDec);
            numberPickerLatMinDec.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "999")});

            EditText numberPickerLonDeg = (EditText) findViewById(R.id.numberPickerLonDeg);
            numberPickerLonDeg.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "179")});
            EditText numberPickerLonMin = (EditText) findViewById(R.id.numberPickerLonMin);
            numberPickerLonMin.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "59")});
            EditText numberPickerLonMinDec = (EditText) findViewById(R.id.numberPickerLonMinDec);
            numberPickerLonMinDec.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "999")});

            // GeoMath splits each decimal coordinate into whole degrees, whole minutes and the
            // minute fraction. The sign is shown by the radio buttons set below, not by these
            // fields.
            numberPickerLatDeg.setText(String.valueOf(GeoMath.getCoordDecDeg(mLat)));
            numberPickerLatMin.setText(String.valueOf(GeoMath.getCoordDecMin(mLat)));
            numberPickerLatMinDec.setText(GeoMath.getStrCoordDecMinDec(mLat));
            numberPickerLonDeg.setText(String.valueOf(GeoMath.getCoordDecDeg(mLon)));
            numberPickerLonMin.setText(String.valueOf(GeoMath.getCoordDecMin(mLon)));
            numberPickerLonMinDec.setText(GeoMath.getStrCoordDecMinDec(mLon));
        } else{
            NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
            numberPickerLatDeg.setMaxValue(89);
            numberPickerLatDeg.setMinValue(0);
            NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
            numberPickerLatMin.setMaxValue(59);
            numberPickerLatDeg.setMinValue(0);
            NumberPicker numberPickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
            numberPickerLatMinDec.setMaxValue(999);
            numberPickerLatMinDec.setMinValue(0);

            NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
            numberPickerLonDeg.setMaxValue(179);
            numberPickerLonDeg.setMinValue(0);
            NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
            numberPickerLonMin.setMaxValue(59);
            numberPickerLonDeg.setMinValue(0);
            NumberPicker numberPickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
            numberPickerLonMinDec.setMaxValue(999);
            numberPickerLonMinDec.setMinValue(0);

            numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
            numberPickerLatMin.setValue(GeoMath.getCoordDecMin(mLat));
            numberPickerLatMinDec.setValue(GeoMath.getCoordDecMinDec(mLat));
            numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
            numberPickerLonMin.setValue(GeoMath.getCoordDecMin(mLon));
            numberPickerLonMinDec.setValue(GeoMath.getCoordDecMinDec(mLon));
        }
        // A coordinate of exactly 0 falls to the else branch: mLat 0.0 checks S and mLon 0.0
        // checks W. Each group therefore always has one button checked when the save listener
        // runs.
        if (mLat > 0)
            radioButtonLatN.setChecked(true);
        else
            radioButtonLatS.setChecked(true);
        if (mLon > 0)
            radioButtonLonE.setChecked(true);
        else
            radioButtonLonW.setChecked(true);

        buttonAddLocation.setOnClickListener(new View.OnClickListener() {

            // The checked buttons' label texts are passed to GeoMath as NS and EW, so the radio
            // labels in the layout are what decide the hemisphere sign.
            @Override
            public void onClick(View v) {
                // get selected radio button from radioGroup
                int selectedId = radioGroupLatNS.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                View radioButton = radioGroupLatNS.findViewById(selectedId);
                // Maps the checked id to the child index and back to the RadioButton, which is the
                // same checked button; one is always checked because onCreate sets one in each
                // group.
                int selectedIdIndex = radioGroupLatNS.indexOfChild(radioButton);
                final RadioButton btn = (RadioButton) radioGroupLatNS.getChildAt(selectedIdIndex);
                final String NS = (String) btn.getText();

                selectedId = radioGroupLonEW.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                radioButton = radioGroupLonEW.findViewById(selectedId);
                selectedIdIndex = radioGroupLonEW.indexOfChild(radioButton);
                final RadioButton btn1 = (RadioButton) radioGroupLonEW.getChildAt(selectedIdIndex);
                final String EW = (String) btn1.getText();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    final EditText numberPickerLatDeg = (EditText) findViewById(R.id.numberPickerLatDeg);
                    final EditText numberPickerLatMin = (EditText) findViewById(R.id.numberPickerLatMin);
                    final EditText numberPickerLatMinDec = (EditText) findViewById(R.id.numberPickerLatMinDec);
                    final EditText numberPickerLonDeg = (EditText) findViewById(R.id.numberPickerLonDeg);
                    final EditText numberPickerLonMin = (EditText) findViewById(R.id.numberPickerLonMin);
                    final EditText numberPickerLonMinDec = (EditText) findViewById(R.id.numberPickerLonMinDec);
                    int mDeg;
                    // An empty degree field counts as 0 degrees instead of failing to parse.
                    if (numberPickerLatDeg.getText().toString().length()>0)
                        mDeg = Integer.parseInt(numberPickerLatDeg.getText().toString());
                    else
                        mDeg =0;
                    // Prefixing "0" lets an empty minutes field parse as 0. The fraction text is
                    // padded with "000" and cut to three characters so its digits read as
                    // thousandths. For example, "5" becomes "5000", then "500", meaning 0.500
                    // minutes, and "" becomes "000", meaning 0.
                    mLat = GeoMath.convertLatitudeDegMinToDecimal(mDeg,
                            Integer.parseInt("0"+numberPickerLatMin.getText().toString()),
                            Integer.parseInt((numberPickerLatMinDec.getText().toString()+"000").substring(0,3)), NS);
                    if (numberPickerLonDeg.getText().toString().length()>0)
                        mDeg = Integer.parseInt(numberPickerLonDeg.getText().toString());
                    else
                        mDeg =0;
                    mLon = GeoMath.convertLongitudeDegMinToDecimal(mDeg,
                            Integer.parseInt("0"+numberPickerLonMin.getText().toString()),
                            Integer.parseInt((numberPickerLonMinDec.getText().toString()+"000").substring(0,3)), EW);
                } else {
                    final NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
                    final NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
                    final NumberPicker numberPickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
                    final NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
                    final NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
                    final NumberPicker numberPickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);

                    mLat = GeoMath.convertLatitudeDegMinToDecimal(numberPickerLatDeg.getValue(),
                            numberPickerLatMin.getValue(), numberPickerLatMinDec.getValue(), NS);
                    mLon = GeoMath.convertLongitudeDegMinToDecimal(numberPickerLonDeg.getValue(),
                            numberPickerLonMin.getValue(), numberPickerLonMinDec.getValue(), EW);
                }
                // Rounds to five decimal places: 12.3456789 × 100000 = 1234567.89, which rounds to
                // 1234568 and gives 12.34568.
                mLat =Math.round(mLat*100000)/100000.0;
                mLon =Math.round(mLon*100000)/100000.0;

                final String mName = editTextLocationName.getText().toString();
                // The timestamp is in whole seconds since the epoch, computed by dividing the
                // millisecond time by 1000.
                mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int) ((new Date()).getTime() / 1000));
                // Only inserts are blocked for an existing name; edits (mAdd false) may keep their
                // own name.
                if (db.getLocationCountName(mName) > 0 && mAdd) {
                    CharSequence text = "Location cannot be saved as it already exists";
                    new AlertDialog.Builder(SetLocationActivity_ddm.this)
                            .setTitle("Duplicate location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }  else {
                    // A database save requires a non-empty name, coordinates that are not both
                    // zero, and a name other than the reserved "Current Location" in any letter
                    // case.
                    if (mName.length() > 0 && (mLat != 0.0 || mLon != 0.0) && !mName.equalsIgnoreCase("Current Location")) {
                        CharSequence text = "Are you sure you want save " + mName + "\n" +
                                GeoMath.convertLatitudeDectoDegMin(mLat) + " \n" + GeoMath.convertLongitudeDectoDegMin(mLon);
                        new AlertDialog.Builder(SetLocationActivity_ddm.this)
                                .setTitle("Confirm location")
                                .setMessage(text)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Insert and edit both run inside the database's
                                        // begin/commit pair, so the write is committed before the
                                        // toast and navigation.
                                        db.mBeginTransaction();
                                        if (mAdd)
                                            db.insertLocationsTransac(mLocationRec);
                                        else {
                                            // Setting the id makes editLocation update row mId
                                            // instead of creating a record.
                                            mLocationRec.setId(mId);
                                            db.editLocation(mLocationRec);
                                        }
                                        db.mCommitTransaction();
                                        Toast.makeText(getApplicationContext(), "Location " + mName + " saved", Toast.LENGTH_SHORT).show();
                                        // In mode 1 the caller receives the coordinates as a
                                        // result. Otherwise LocationsActivity is started with
                                        // CLEAR_TOP, which closes any activities above an existing
                                        // instance of it in the task, including this one.
                                        if (mAction == 1) {
                                            Bundle conData = new Bundle();
                                            conData.putDouble("mLat",mLat);
                                            conData.putDouble("mLon",mLon);
                                            Intent intent = new Intent();
                                            intent.putExtras(conData);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        // The current-location path writes the coordinates to preferences as
                        // floats, which hold fewer digits than the doubles returned in the result.
                        // commit() writes synchronously before the activity finishes.
                        if (mName.equalsIgnoreCase("Current Location") && mAction == 1 && (mLat != 0.0 || mLon != 0.0)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putFloat("current_location_lat", (float) mLat);
                            editor.putFloat("current_location_lon", (float) mLon);
                            editor.commit();
                            Bundle conData = new Bundle();
                            conData.putDouble("mLat", mLat);
                            conData.putDouble("mLon", mLon);
                            Intent intent = new Intent();
                            intent.putExtras(conData);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // The message reflects the first failing check, in this order: empty
                            // name, both coordinates zero, then the reserved name. For example,
                            // "Current Location" outside mode 1 with non-zero coordinates gets the
                            // reserved-name message.
                            CharSequence text = "Please enter a name and coordinates for the location";
                            if (mName.length() == 0)
                                text = "Please enter a name for the location";
                            else if (mLat == 0.0 && mLon == 0.0) {
                                text = "Please enter valid coordinates for the location";
                            } else if (mName.equalsIgnoreCase("Current Location"))
                                text = "The name of the location cannot be 'Current Location'\nPlease enter a valid name for the location";
                            new AlertDialog.Builder(SetLocationActivity_ddm.this)
                                    .setTitle("Invalid location")
                                    .setMessage(text)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }

                    }
                }
            }
        });

        // Deleting uses mId from the intent, not the name shown in the field. The name is only
        // used in the confirmation and toast texts.
        buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String mName = editTextLocationName.getText().toString();
                        CharSequence text = "Are you sure you want remove " + mName;
                        new AlertDialog.Builder(SetLocationActivity_ddm.this)
                                .setTitle("Remove location")
                                .setMessage(text)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlike saving, the delete is not wrapped in
                                        // mBeginTransaction/mCommitTransaction. Afterwards the
                                        // screen returns to LocationsActivity with CLEAR_TOP, as
                                        // the save path does.
                                        db.deleteLocation(mId);
                                        Toast.makeText(getApplicationContext(), "Location " + mName + " removed", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

            }
        });
    }
}
