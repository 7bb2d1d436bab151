/*
 * Lets the user enter a location as degrees, minutes and seconds with N/S and E/W choices, then
 * saves it as a row in WeatherDatabase or as the stored current location. onCreate reads id, mLat,
 * mLon and mAction from the intent and fills the name and coordinate fields from shared
 * preferences, a GPS fix, AirportDatabase or WeatherDatabase. The Save handler reads the widgets
 * back into decimal degrees, rounds them and builds mLocationRec. After the checks and a confirm
 * dialog it either inserts or edits the row, or writes preferences and returns the coordinates
 * with RESULT_OK. The Delete handler removes the row for mId.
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

public class SetLocationActivity_dms extends Activity{

	/**
	 * Holds the user's saved locations; the name, coordinate, insert, edit and delete calls below
	 * all go through it.
	 */
	WeatherDatabase db;
	/**
	 * Used only in mode 4, to read the city name and coordinates of the airport row given by mId.
	 */
	AirportDatabase dba;
	
	Context mContext;
	/**
	 * Stores the current location as two floats under current_location_lat and
	 * current_location_lon, read in modes 1 and 2 and written by the current-location branch of
	 * Save.
	 */
	SharedPreferences sharedPreferences;
	
	/**
	 * Built on every Save click and read later by the confirm dialog's OK handler, so that handler
	 * writes the coordinates from the most recent click.
	 */
	LocationsRec mLocationRec;

	
	/**
	 * Decimal degrees. The sign is set from the chosen N/S and E/W buttons when Save rebuilds the
	 * values.
	 */
	double mLat, mLon;
	/**
	 * mId is -1 unless the intent supplies it. Mode 4 uses it as an airport row id, and mode 5 and
	 * Delete use it as a location row id.
	 */
	int mId, mAction;
	/**
	 * True means Save inserts a new row and runs the duplicate-name check. False means it edits
	 * row mId, or takes the current-location path, with no duplicate check.
	 */
	boolean mAdd;
	
	
	EditText editTextLocationName;
	Button buttonAddLocation, buttonDeleteLocation;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to insert. Modes 1 and 5 switch it to false below.
		mAdd = true;
		setTitle("Add Location");

		setContentView(R.layout.location_add_dms);
		// Preferences are opened from the application context, so every screen reads the same
		// current-location values.
		mContext = XGateApplication.getAppContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		mLat = 0.0;
		mLon = 0.0;
		mId = -1;
		
		Intent intent = getIntent();
		// With no extras, mAction keeps its field default of 0. No mode block then runs, the
		// coordinates stay 0,0 and Delete stays hidden.
		if (intent.getExtras() != null) {
			mId = intent.getExtras().getInt("id", -1);
			mLat = intent.getExtras().getDouble("mLat", 0);
			mLon = intent.getExtras().getDouble("mLon", 0);
			// If extras exist without this key, the screen acts as mode 1.
			mAction = intent.getExtras().getInt("mAction", 1);
		}
		
		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);
		
		// Keeps the soft keyboard from opening on entry, since the coordinate widgets take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);

		buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
		buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);

		// Delete is offered only when an existing row is being edited.
		if(mAction!=5) {
			buttonDeleteLocation.setVisibility(View.GONE);
		} else {
			buttonDeleteLocation.setVisibility(View.VISIBLE);
		}
		
		final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton radioButtonLatN = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton radioButtonLatS = (RadioButton) findViewById(R.id.radioLatS);
		final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton radioButtonLonE = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton radioButtonLonW = (RadioButton) findViewById(R.id.radioLonW);

		
		// intent location
        //getCurrentLocation
        if(mAction == 1) {
            editTextLocationName.setText("Current Location");
            // Preferences hold floats, so these values carry float precision, not the full double.
            mLat = sharedPreferences.getFloat("current_location_lat", (float) 0.0);
            mLon = sharedPreferences.getFloat("current_location_lon", (float) 0.0);
            // Removing the key listener keeps the name fixed at "Current Location". Save needs
            // that exact name to take the branch that writes preferences.
            editTextLocationName.setKeyListener(null);
            buttonAddLocation.setText("Save Current Location");
            // A weight of 1 lets the Save button take the row's free space, since Delete is hidden
            // in this mode.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = false;
        }
		//getGPSLocation
        if(mAction == 2) {
        	//get current location data
            GPSTracker gps = new GPSTracker(this);
            //use the GPS fix if available, else the stored current location
            if(gps.canGetLocation() && (gps.getLatitude() != 0 || gps.getLongitude() != 0)) {
                // A fix that reads exactly 0,0 counts as no fix, and the stored current location
                // is used instead.
                mLat  = gps.getLatitude();
                mLon  = gps.getLongitude();  
            } else {
                mLat = sharedPreferences.getFloat("current_location_lat", (float) 0.0);
                mLon = sharedPreferences.getFloat("current_location_lon", (float) 0.0);
            }
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }
		//getLocationByName
        if(mAction == 4) {
            // Copies the airport's city name and coordinates into the form as a new location, so
            // mAdd stays true and the duplicate-name check applies.
            editTextLocationName.setText(dba.getAirportCityName(mId));
            mLat = dba.getAirportLatitude(mId);
            mLon = dba.getAirportLongitude(mId);
            buttonAddLocation.setText("Save location");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }
		//editLocation
		if(mAction == 5) {
			// Loads the saved row so the user can change it. Save then keeps mId through setId.
			editTextLocationName.setText(db.getLocationName(mId));
			mLat = db.getLocationLat(mId);
			mLon = db.getLocationLon(mId);
			buttonAddLocation.setText("Save location");
			mAdd = false;
		}
		
		// Android 2.x code
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb the same layout ids are EditTexts. Input filters limit typed values
			// to 0–89 and 0–179 degrees and 0–59 minutes and seconds.
			EditText numberPickerLatDeg = (EditText) findViewById(R.id.numberPickerLatDeg);
			numberPickerLatDeg.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "89")});
			EditText numberPickerLatMin = (EditText) findViewById(R.id.numberPickerLatMin);
			numberPickerLatMin.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "59")});
			EditText numberPickerLatSec = (EditText) findViewById(R.id.numberPickerLatSec);
			numberPickerLatSec.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "59")});
			EditText numberPickerLonDeg = (EditText) findViewById(R.id.numberPickerLonDeg);
			numberPickerLonDeg.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "179")});
			EditText numberPickerLonMin = (EditText) findViewById(R.id.numberPickerLonMin);
			numberPickerLonMin.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "59")});
			EditText numberPickerLonSec = (EditText) findViewById(R.id.numberPickerLonSec);
			numberPickerLonSec.setFilters(new InputFilter[]{ new GeoMath.InputFilterMinMax("0", "59")});
						
			// Degrees, minutes and seconds come from GeoMath's getCoordDecDeg, getCoordDecMin and
			// getCoordDecSec for each coordinate.
			numberPickerLatDeg.setText(String.valueOf(GeoMath.getCoordDecDeg(mLat)));
			numberPickerLatMin.setText(String.valueOf(GeoMath.getCoordDecMin(mLat)));
			numberPickerLatSec.setText(String.valueOf(GeoMath.getCoordDecSec(mLat)));
			numberPickerLonDeg.setText(String.valueOf(GeoMath.getCoordDecDeg(mLon)));
			numberPickerLonMin.setText(String.valueOf(GeoMath.getCoordDecMin(mLon)));
			numberPickerLonSec.setText(String.valueOf(GeoMath.getCoordDecSec(mLon)));
		
		} else {
		
			// On Honeycomb and later the ids are NumberPickers, with maxima of 89 for latitude
			// degrees, 179 for longitude degrees and 59 for minutes and seconds.
			NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
			numberPickerLatDeg.setMaxValue(89);
			numberPickerLatDeg.setMinValue(0);
			NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
			numberPickerLatMin.setMaxValue(59);
			numberPickerLatDeg.setMinValue(0);
			NumberPicker numberPickerLatSec = (NumberPicker) findViewById(R.id.numberPickerLatSec);
			numberPickerLatSec.setMaxValue(59);
			numberPickerLatSec.setMinValue(0);
			
			NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
			numberPickerLonDeg.setMaxValue(179);
			numberPickerLonDeg.setMinValue(0);
			NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
			numberPickerLonMin.setMaxValue(59);
			numberPickerLonDeg.setMinValue(0);
			NumberPicker numberPickerLonSec = (NumberPicker) findViewById(R.id.numberPickerLonSec);
			numberPickerLonSec.setMaxValue(59);
			numberPickerLonSec.setMinValue(0);
			
			numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
			numberPickerLatMin.setValue(GeoMath.getCoordDecMin(mLat));
			numberPickerLatSec.setValue(GeoMath.getCoordDecSec(mLat));
			numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
			numberPickerLonMin.setValue(GeoMath.getCoordDecMin(mLon));
			numberPickerLonSec.setValue(GeoMath.getCoordDecSec(mLon));
		}
		
		// Only a positive value selects N or E, so a coordinate of exactly 0 defaults to S or W.
		if(mLat>0) {
			radioButtonLatN.setChecked(true);
		} else {
			radioButtonLatS.setChecked(true);		
		}
		if(mLon>0) {
			radioButtonLonE.setChecked(true);
		} else {
			radioButtonLonW.setChecked(true);
		}
		
        // Reads the form back, validates it and starts one of three outcomes: a duplicate alert, a
        // save (with a confirm dialog, or directly for the current location) or a missing-input
        // alert.
        buttonAddLocation.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
            
            	// Resolves the checked button of each group to its label. That label string is the
            	// hemisphere argument passed to the GeoMath conversion.
            	int checkedLatNS = radioGroupLatNS.getCheckedRadioButtonId();
            	View radioButtonLatNS = radioGroupLatNS.findViewById(checkedLatNS);
                int idxLatNS = radioGroupLatNS.indexOfChild(radioButtonLatNS);
                RadioButton btnLatNS = (RadioButton)  radioGroupLatNS.getChildAt(idxLatNS);
                String strLatNS = (String) btnLatNS.getText();
            	
                int checkedLonEW = radioGroupLonEW.getCheckedRadioButtonId();
            	View radioButtonLonEW = radioGroupLonEW.findViewById(checkedLonEW);
                int idxLonEW = radioGroupLonEW.indexOfChild(radioButtonLonEW);
                RadioButton btnLonEW = (RadioButton)  radioGroupLonEW.getChildAt(idxLonEW);
                String strLonEW = (String) btnLonEW.getText();
                
                // Android 2.x code
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                	
                	EditText numberPickerLatDeg = (EditText) findViewById(R.id.numberPickerLatDeg);
	                EditText numberPickerLatMin = (EditText) findViewById(R.id.numberPickerLatMin);
	                EditText numberPickerLatSec = (EditText) findViewById(R.id.numberPickerLatSec);
	                EditText numberPickerLonDeg = (EditText) findViewById(R.id.numberPickerLonDeg);
	                EditText numberPickerLonMin = (EditText) findViewById(R.id.numberPickerLonMin);
	                EditText numberPickerLonSec = (EditText) findViewById(R.id.numberPickerLonSec);
	                
	                // An empty degree field counts as 0, because Integer.parseInt("") would throw.
	                int mDeg = 0;
					if (numberPickerLatDeg.getText().toString().length()>0) {
						mDeg = Integer.parseInt(numberPickerLatDeg.getText().toString());
					}
					// Minutes and seconds get a leading "0", so an empty field parses as "0" → 0
					// and "7" parses as "07" → 7.
					mLat = GeoMath.convertLatitudeDegMinSecToDecimal(
	                		mDeg,
	                        Integer.parseInt("0"+numberPickerLatMin.getText().toString()),
	                        Integer.parseInt("0"+numberPickerLatSec.getText().toString()),
	                        strLatNS
			        );
	                mDeg = 0;
	                if (numberPickerLonDeg.getText().toString().length()>0) {
	                mDeg = Integer.parseInt(numberPickerLonDeg.getText().toString());
	                }
	                mLon = GeoMath.convertLongitudeDegMinSecToDecimal(
	                		mDeg,
		                    Integer.parseInt("0"+numberPickerLonMin.getText().toString()),
		                    Integer.parseInt("0"+numberPickerLonSec.getText().toString()),
		                    strLonEW
				   );
                
                } else {
                    
                	NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
	                NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
	                NumberPicker numberPickerLatSec = (NumberPicker) findViewById(R.id.numberPickerLatSec);
	                NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
	                NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
	                NumberPicker numberPickerLonSec = (NumberPicker) findViewById(R.id.numberPickerLonSec);
	                
	                // Picker values already lie within the ranges set in onCreate, so no
	                // empty-text handling is needed here.
	                mLat = GeoMath.convertLatitudeDegMinSecToDecimal(
	                		numberPickerLatDeg.getValue(),
	                        numberPickerLatMin.getValue(),
	                        numberPickerLatSec.getValue(),
	                        strLatNS
			        );
	                mLon = GeoMath.convertLongitudeDegMinSecToDecimal(
	                		numberPickerLonDeg.getValue(),
		                    numberPickerLonMin.getValue(),
		                    numberPickerLonSec.getValue(),
		                    strLonEW
				     );
                
                }
                
           
                // Rounds to six decimal places. For example, 51.4778129 becomes 51477812.9, rounds
                // to 51477813 and ends as 51.477813.
                mLat = ((double) Math.round(mLat * 1000000)) / 1000000;
                mLon = ((double) Math.round(mLon * 1000000)) / 1000000;

            	final String mName = editTextLocationName.getText().toString();
            	// The timestamp is epoch milliseconds divided by 1000, which gives seconds, cast
            	// to int.
            	mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int)(new Date().getTime()/1000));
            	
            	// Names are checked only when inserting. Editing a row or saving the current
            	// location may reuse an existing name.
            	if ((db.getLocationCountName(mName)>0) && (mAdd)) {
            		//location already exists in database  
					CharSequence text = "Location cannot be saved as it already exists";
					new AlertDialog.Builder(SetLocationActivity_dms.this)
				    .setTitle("Duplicate location")
				    .setMessage(text)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
				       public void onClick(DialogInterface dialog, int which) { 
				    	   
				          }
				    })
				    .show(); 

            	} else
            	
            	
		        if ((mName.length()>0) && ((mLat!=0) || (mLon!=0)) && !(mName.equalsIgnoreCase("Current Location"))) {
		        	        	        	
					// This branch needs a non-empty name, coordinates other than 0,0 and a name
					// that is not "Current Location" in any letter case.
					CharSequence text = "Are you sure you want save " + mName+ "\n" +
								GeoMath.convertLatitudeDectoDegMinSec(mLat) +" \n"+ GeoMath.convertLongitudeDectoDegMinSec(mLon) ;
					
					//confirm location coordinates 
					new AlertDialog.Builder(SetLocationActivity_dms.this)
				    .setTitle("Confirm location")
				    .setMessage(text)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
				       public void onClick(DialogInterface dialog, int which) { 
				    	   
				    		// The insert or the edit runs between begin and commit on db.
				    		db.mBeginTransaction();
				    		if (mAdd) {
				    			db.insertLocationsTransac(mLocationRec);
				    		}
				    		else {
				    			// The record was built without an id, so mId chooses which row
				    			// editLocation changes.
				    			mLocationRec.setId(mId);
				    			db.editLocation(mLocationRec);
				    		}
							db.mCommitTransaction();
							Toast.makeText(getApplicationContext(), "Location "+mName+" saved", Toast.LENGTH_SHORT).show();
							// set current
							if (mAction == 1) {
								// A mode 1 caller gets the saved coordinates back as mLat and mLon
								// extras with RESULT_OK.
								Bundle conData = new Bundle();
								conData.putDouble("mLat", mLat);
								conData.putDouble("mLon", mLon);
								Intent intent = new Intent();
								intent.putExtras(conData);
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								// CLEAR_TOP brings back an existing LocationsActivity and closes
								// the activities above it, including this one.
								Intent intent = new Intent(SetLocationActivity_dms.this, LocationsActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    startActivity(intent);
							}
				       }
				    })
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
				    .show(); 
	
				    
		        } else if ((mName.equalsIgnoreCase("Current Location")) && (mAction == 1) && ((mLat!=0) || (mLon!=0)) ) {
		        	
                    // Taken only in mode 1, when the name is still "Current Location" and the
                    // coordinates are not 0,0. It saves to preferences, not the database, with no
                    // confirm dialog, and returns the values like the mode 1 path above.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putFloat("current_location_lat", (float)mLat);
                    editor.putFloat("current_location_lon", (float)mLon);
                    // commit writes synchronously, so the new values are stored before finish
                    // returns control to the caller.
                    editor.commit();
                    Bundle conData = new Bundle();
					conData.putDouble("mLat", mLat);
					conData.putDouble("mLon", mLon);
					Intent intent = new Intent();
					intent.putExtras(conData);
					setResult(Activity.RESULT_OK, intent);
					finish();
                    
		        	
		        } else {
		        	// name length 0, coordinates are 0,0 or reserved name
		        	
		        	CharSequence text = "Please enter a name and coordinates for the location";
		        	
		        	// The checks run in order, so only the first problem found is reported. An
		        	// empty name comes before 0,0 coordinates, which come before the reserved
		        	// name.
		        	if (mName.length()==0) {
		        		text = "Please enter a name for the location";
		        	} else if ((mLat==0) && (mLon == 0)) {
		        		text = "Please enter valid coordinates for the location";
		        	} else if (mName.equalsIgnoreCase("Current Location")) {
		        		text = "The name of the location cannot be 'Current Location'\nPlease enter a valid name for the location";
		        	} 
		        	

					new AlertDialog.Builder(SetLocationActivity_dms.this)
				    .setTitle("No name or coordinates for the location")
				    .setMessage(text)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
				       public void onClick(DialogInterface dialog, int which) { 
				    	   
				          }
				    })
				    .show(); 
	
		        }

             }
         });
        
        // Visible only in mode 5, so mId here is the row loaded in onCreate.
        buttonDeleteLocation.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
            	
            	final String mName = editTextLocationName.getText().toString();
				CharSequence text = "Are you sure you want remove " + mName;
				//confirm removal
				new AlertDialog.Builder(SetLocationActivity_dms.this)
			    .setTitle("Remove location")
			    .setMessage(text)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
			       public void onClick(DialogInterface dialog, int which) { 			    	   
			        	// Deletes by mId, not by the name now in the field. The name appears only
			        	// in the messages.
			        	db.deleteLocation(mId);
						Toast.makeText(getApplicationContext(), "Location "+mName+" removed", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(SetLocationActivity_dms.this, LocationsActivity.class);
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
