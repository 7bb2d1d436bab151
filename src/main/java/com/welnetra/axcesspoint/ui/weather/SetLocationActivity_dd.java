/*
 * Provides the screen for adding, editing or removing a named weather location given by latitude
 * and longitude, or for saving the stored current location. The intent extra mAction selects the
 * mode. Mode 1 edits the current location kept in shared preferences. Mode 2 starts from a GPS fix
 * or that stored position. Mode 4 pre-fills from an airport record, and mode 5 edits or deletes a
 * saved location, with mId identifying the record. onCreate fills the name field, degree pickers
 * and hemisphere radios; the save click reads them back into signed decimal degrees, validates,
 * confirms in a dialog and writes to WeatherDatabase or preferences. The fields mAdd, mId, mLat,
 * mLon and mLocationRec carry state from setup into the click and dialog callbacks.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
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

public class SetLocationActivity_dd extends Activity {
	
	Context mContext;
	
	/**
	 * True makes a save insert a new row and enables the duplicate-name check; false makes a save
	 * update the row with mId instead.
	 */
	boolean mAdd = true;
	/**
	 * mAction keeps its default 0 when the intent has no extras, which matches no mode below, so
	 * the coordinates stay at zero and the delete button is hidden.
	 */
	int mId, mAction;
	double mLat, mLon;
			
	EditText editTextLocationName;
	
	Button buttonAddLocation, buttonDeleteLocation;
	/**
	 * Rebuilt on each save click and read later by the confirm dialog's OK callback, so it must be
	 * a field rather than a local.
	 */
	LocationsRec mLocationRec;
	/**
	 * db holds saved locations; dba is only read, in mode 4, to pre-fill from an airport record.
	 */
	WeatherDatabase db;
	AirportDatabase dba;
	SharedPreferences sharedPreferences;
	
    /** 
     * Called when the activity is first created. 
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle("Add Location");
        setContentView(R.layout.location_add_dd);
        
        // Default shared preferences resolve to the same file for any context, so the application
        // context reads the same current-location values.
        mContext = XGateApplication.getAppContext();
        
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // Defaults used when the intent has no extras: coordinates at zero and mId -1.
        mLat = 0.;
        mLon = 0.;
		mId = -1;
		
		Intent intent = getIntent();
		if(intent.getExtras() != null){
			mId = intent.getExtras().getInt("id",-1);
			mLat = intent.getExtras().getDouble("mLat",0.);
			mLon = intent.getExtras().getDouble("mLon",0.);
			mAction = intent.getExtras().getInt("mAction",2);
		}
        
		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);
        
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		editTextLocationName = (EditText)findViewById(R.id.editTextLocationName);
		buttonAddLocation = (Button)findViewById(R.id.buttonAddLocation);
		buttonDeleteLocation = (Button)findViewById(R.id.buttonDeleteLocation);
		
		// Deleting is offered only when editing an existing saved location (mode 5), the one mode
		// where mId names a WeatherDatabase row.
		if(mAction != 5){
			buttonDeleteLocation.setVisibility(View.GONE);
		} else { 
			buttonDeleteLocation.setVisibility(View.VISIBLE);
		}
		
		final RadioGroup radioGroupLatNS = (RadioGroup)findViewById(R.id.radioLatNS);
		RadioButton radioButtonLatN = (RadioButton)findViewById(R.id.radioLatN);
		RadioButton radioButtonLatS = (RadioButton)findViewById(R.id.radioLatS);

		final RadioGroup radioGroupLonEW = (RadioGroup)findViewById(R.id.radioLonEW);
		RadioButton radioButtonLonE = (RadioButton)findViewById(R.id.radioLonE);
		RadioButton radioButtonLonW = (RadioButton)findViewById(R.id.radioLonW);
		
		// In mode 1 the name is fixed and setKeyListener(null) makes it uneditable. This name
		// routes the save click to the preferences branch rather than the database.
		if(mAction==1){
			editTextLocationName.setText("Current Location");
			mLat=sharedPreferences.getFloat("current_location_lat", (float) 0.); 
			mLon=sharedPreferences.getFloat("current_location_lon", (float) 0.);
			editTextLocationName.setKeyListener(null);
			buttonAddLocation.setText("Save Current Location");
			// Width and height fill the parent with weight 1, so the save button takes the space
			// left in its row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1); 
			buttonAddLocation.setLayoutParams(params);
			mAdd = false;
		}
		
		
		
		
		
		if(mAction==2){
        	
        	GPSTracker gps = new GPSTracker(this);
        	// A fix at exactly 0,0 is treated as no fix, and the stored current location is used
        	// instead.
        	if(gps.canGetLocation() && (gps.getLatitude()!=0. || gps.getLongitude()!=0.)){ 
        		mLat = gps.getLatitude(); 
        		mLon = gps.getLongitude();
        	} else {
        		mLat=sharedPreferences.getFloat("current_location_lat", (float) 0.); 
    			mLon=sharedPreferences.getFloat("current_location_lon", (float) 0.);
        	}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1); 
			buttonAddLocation.setLayoutParams(params);
			mAdd = true;
        }
		
		// Mode 4 looks up name and coordinates in the airport database by mId. mAdd stays true, so
		// saving creates a new location.
		if(mAction==4){
        	editTextLocationName.setText(dba.getAirportCityName(mId));
			mLat = dba.getAirportLatitude(mId); 
			mLon = dba.getAirportLongitude(mId);
			buttonAddLocation.setText("Save location");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1); 
			buttonAddLocation.setLayoutParams(params);
			mAdd = true;
        }
		
		// Mode 5 loads an existing saved location; mAdd false makes the save update that row.
		if(mAction==5){
			editTextLocationName.setText(db.getLocationName(mId));
			mLat=db.getLocationLat(mId); 
			mLon=db.getLocationLon(mId);
			buttonAddLocation.setText("Save location");
			mAdd = false;
		}
		
		// Below Honeycomb the same layout ids are EditTexts. Input filters give them the picker
		// ranges: degrees 0 to 89 for latitude and 0 to 179 for longitude, and a three-digit
		// fraction 0 to 999.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			EditText numberPickerLatDeg = (EditText)findViewById(R.id.numberPickerLatDeg);
			numberPickerLatDeg.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "89")});
			EditText numberPickerLatDec = (EditText)findViewById(R.id.numberPickerLatDec);
			numberPickerLatDec.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "999")});
			EditText numberPickerLonDeg = (EditText)findViewById(R.id.numberPickerLonDeg);
			numberPickerLonDeg.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "179")});
			EditText numberPickerLonDec = (EditText)findViewById(R.id.numberPickerLonDec);
			numberPickerLonDec.setFilters(new InputFilter[]{new GeoMath.InputFilterMinMax("0", "999")});
			
			// Each coordinate is split by GeoMath into a whole-degree field and a fraction field.
			// Both are non-negative, so the sign is carried only by the radio buttons.
			numberPickerLatDeg.setText(""+GeoMath.getCoordDecDeg(mLat));
			numberPickerLatDec.setText(GeoMath.getStrCoordDecDec(mLat));
			numberPickerLonDeg.setText(""+GeoMath.getCoordDecDeg(mLon));
			numberPickerLonDec.setText(GeoMath.getStrCoordDecDec(mLon));
		} else {
			NumberPicker numberPickerLatDeg = (NumberPicker)findViewById(R.id.numberPickerLatDeg);
			numberPickerLatDeg.setMaxValue(89);
			numberPickerLatDeg.setMinValue(0);
			NumberPicker numberPickerLatDec = (NumberPicker)findViewById(R.id.numberPickerLatDec);
			numberPickerLatDec.setMaxValue(999);
			numberPickerLatDec.setMinValue(0);
			NumberPicker numberPickerLonDeg = (NumberPicker)findViewById(R.id.numberPickerLonDeg);
			numberPickerLonDeg.setMaxValue(179);
			numberPickerLonDeg.setMinValue(0);
			NumberPicker numberPickerLonDec = (NumberPicker)findViewById(R.id.numberPickerLonDec);
			numberPickerLonDec.setMaxValue(999);
			numberPickerLonDeg.setMinValue(0);
			
			numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
			numberPickerLatDec.setValue(GeoMath.getCoordDecDec(mLat));
			numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
			numberPickerLonDec.setValue(GeoMath.getCoordDecDec(mLon));
		}
		// Only a strictly positive value selects N or E; zero or negative selects S or W. One
		// button in each group is therefore always checked when the click handler runs.
		if (mLat > 0){ 
			radioButtonLatN.setChecked(true);
		} else {
			radioButtonLatS.setChecked(true);
		}

		if (mLon > 0){ 
			radioButtonLonE.setChecked(true);
		} else {
			radioButtonLonW.setChecked(true);
		}

		buttonAddLocation.setOnClickListener(new OnClickListener() 
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) 
			{
				
				
				// The checked button's label text is passed to GeoMath as the hemisphere for the
				// sign of the result.
				int idNS = radioGroupLatNS.getCheckedRadioButtonId();
				View radioButtonNS = radioGroupLatNS.findViewById(idNS);
				int radioIdNS = radioGroupLatNS.indexOfChild(radioButtonNS);
				RadioButton btnNS = (RadioButton) radioGroupLatNS.getChildAt(radioIdNS);
				String NS = (String) btnNS.getText();
				
				
				
				int idEW = radioGroupLonEW.getCheckedRadioButtonId();
				View radioButtonEW = radioGroupLonEW.findViewById(idEW);
				int radioIdEW = radioGroupLonEW.indexOfChild(radioButtonEW);
				RadioButton btnEW = (RadioButton) radioGroupLonEW.getChildAt(radioIdEW);
				String EW = (String) btnEW.getText();
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					EditText numberPickerLatDeg = (EditText)findViewById(R.id.numberPickerLatDeg);
					EditText numberPickerLatDec = (EditText)findViewById(R.id.numberPickerLatDec);
					EditText numberPickerLonDeg = (EditText)findViewById(R.id.numberPickerLonDeg);
					EditText numberPickerLonDec = (EditText)findViewById(R.id.numberPickerLonDec);
					
					// An empty degree field counts as 0 rather than failing to parse.
					int mDeg = 0;
					if(numberPickerLatDeg.getText().toString().length()>0){ 
						mDeg = Integer.parseInt(numberPickerLatDeg.getText().toString());
					}
					// The fraction text is padded with "000" and cut to three characters. So "5"
					// reads as 500, "05" as 50, and an empty field as 0.
					mLat = GeoMath.convertLatitudeDegDecimalToDecimal(mDeg, Integer.parseInt((numberPickerLatDec.getText().toString() +"000").substring(0, 3)), NS);
					mDeg = 0;
					if(numberPickerLonDeg.getText().toString().length()>0){ 
						mDeg = Integer.parseInt(numberPickerLonDeg.getText().toString());
					}
					mLon = GeoMath.convertLongitudeDegDecimalToDecimal(mDeg, Integer.parseInt((numberPickerLonDec.getText().toString()+"000").substring(0, 3)), EW);
				} else {
					// From Honeycomb on the widgets are real NumberPickers, whose getValue already
					// returns integers in the set ranges.
					NumberPicker numberPickerLatDeg = (NumberPicker)findViewById(R.id.numberPickerLatDeg);
					NumberPicker numberPickerLatDec = (NumberPicker)findViewById(R.id.numberPickerLatDec);
					NumberPicker numberPickerLonDeg = (NumberPicker)findViewById(R.id.numberPickerLonDeg);
					NumberPicker numberPickerLonDec = (NumberPicker)findViewById(R.id.numberPickerLonDec);
					mLat = GeoMath.convertLatitudeDegDecimalToDecimal(numberPickerLatDeg.getValue(), numberPickerLatDec.getValue(), NS);
					mLon = GeoMath.convertLongitudeDegDecimalToDecimal(numberPickerLonDeg.getValue(), numberPickerLonDec.getValue(), EW);
				}
				// Rounds to five decimal places: 51.1234567 becomes 5112345.67, rounds to 5112346,
				// then 51.12346.
				mLat=(double)Math.round(mLat*100000)/100000;
				mLon=(double)Math.round(mLon*100000)/100000;
				final String mName = editTextLocationName.getText().toString();
				
				// The last argument is the current time in whole epoch seconds, narrowed to int.
				mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int) (new Date().getTime()/1000));
				
				// The duplicate check runs only when adding. Editing skips it, so a location can
				// be saved again under its own name.
				if(db.getLocationCountName(mName) > 0 && mAdd){
					
					CharSequence text = "Location cannot be saved as it already exists";
					
					
					new AlertDialog.Builder(SetLocationActivity_dd.this)
					.setTitle("Duplicate location")
					.setMessage(text)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    } })    
					 .show();
					 
				
				} else {
					
					// A database save needs a non-empty name, coordinates not both zero, and a
					// name other than "Current Location" in any letter case.
					if ( mName.length()>0 && (mLat != 0 || mLon !=0) && !mName.equalsIgnoreCase("Current Location")){
						
						CharSequence text = "Are you sure you want save "+ mName +"\n" + GeoMath.convertLatitudeDectoDec(mLat) + " \n" + GeoMath.convertLongitudeDectoDec(mLon);
						
						
						new AlertDialog.Builder(SetLocationActivity_dd.this)
						.setTitle("Confirm location")
						.setMessage(text)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
						        //save location.
						    	db.mBeginTransaction();
								if(mAdd){
									db.insertLocationsTransac(mLocationRec);
								} else {
									mLocationRec.setId(mId);
									db.editLocation(mLocationRec);
								}
								db.mCommitTransaction();
								 
								
								Toast.makeText(getApplicationContext(), "Location "+ mName + " saved", Toast.LENGTH_SHORT).show();
								// In mode 1 the coordinates go back to the calling activity as
								// mLat and mLon extras. Other modes return to LocationsActivity,
								// and CLEAR_TOP removes activities stacked above an existing
								// instance of it.
								if(mAction == 1){
									Bundle conData = new Bundle();
									conData.putDouble("mLat", mLat);
									conData.putDouble("mLon", mLon);
									Intent intx = new Intent();
									intx.putExtras(conData);
									setResult(Activity.RESULT_OK, intx);
									
									finish();
								} else {
									Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
						    	
						    } })
						 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
						        // do nothing
						    } })
						 .show();
					
					} else if (mName.equalsIgnoreCase("Current Location")&& mAction==1&&(mLat != 0 || mLon !=0)){
						
						// commit writes synchronously before finish. The values are stored as
						// float, so they keep less precision than the doubles returned to the
						// caller.
						SharedPreferences.Editor editor = sharedPreferences.edit();
				    	editor.putFloat("current_location_lat",(float)mLat);
				    	editor.putFloat("current_location_lon",(float)mLon);
				    	editor.commit();
				    	
						Bundle conData = new Bundle();
						
						conData.putDouble("mLat", mLat);
						conData.putDouble("mLon", mLon);
						Intent intx = new Intent();
						intx.putExtras(conData);
						setResult(Activity.RESULT_OK, intx);
						
						finish();
					
					} else {
						
				        // Only the first matching check replaces the generic text: empty name,
				        // then zero coordinates, then the reserved name outside mode 1.
				        CharSequence text = "Please enter a name and coordinates for the location";
						
						if(mName.length() == 0){
							text = "Please enter a name for the location";
						} else if (mLat == 0 && mLon ==0){
							text = "Please enter valid coordinates for the location";
						} else if (mName.equalsIgnoreCase("Current Location")&&mAction!=1){
							text = "The name of the location cannot be 'Current Location'\nPlease enter a valid name for the location";
						}
						
						new AlertDialog.Builder(SetLocationActivity_dd.this)
						.setTitle("Invalid location")
						.setMessage(text)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
						    } })    
						 .show();
					
					}
				} // else
			} // onClick
		}); //OnClickListener()
        
		buttonDeleteLocation.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				
				// The name is read from the field when clicked, but the delete itself uses the mId
				// passed in the intent.
				final String mName = editTextLocationName.getText().toString();
				
				CharSequence text = "Are you sure you want remove "+ mName; 
				
				new AlertDialog.Builder(SetLocationActivity_dd.this)
				.setTitle("Remove location")
				.setMessage(text)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
				    	
				    	db.deleteLocation(mId);
				    	Toast.makeText(getApplicationContext(), "Location "+ mName + " removed", Toast.LENGTH_SHORT).show();
				    	Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
				    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				    	
				    } })
				 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
				        // do nothing
				    } })
				 .show();
			}
		}); // OnClickListener()
		
    }
    

}
