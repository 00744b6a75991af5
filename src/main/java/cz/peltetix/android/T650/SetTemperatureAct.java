/*
 * Lets the user enter a target temperature in the unit chosen in the default shared preferences,
 * and returns it in degrees Celsius to the calling activity. onCreate reads the unit first, then
 * uses the caller's extras to show three values: the allowed minimum for the given medium index,
 * the fixed maximum, and the current value, which also prefills the edit box. cmOk parses and
 * range-checks the entry, then sets RESULT_OK with the value under Temperature.TEMPERATURE.
 * cmClear and cmPlusMinus only edit the text.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetTemperatureAct extends Activity {
	EditText editTemperature;
	TextView textViewCaption;
	TextView textViewMin;
	TextView textViewMax;
	TextView textViewRecent;
	String text;
	Medium medium = null;
	/**
	 * Its value is kept in degrees Celsius; unitIndex, set by loadConfig, only changes how the
	 * value is shown and parsed.
	 */
	Temperature temperature = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Log.d( toString(),"SetTemperatureAct - onCreate" );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.set_temperature );
		editTemperature = (EditText) findViewById( R.id.editTemperature );

		//---get the message from the intent---
		Bundle extras = getIntent().getExtras();

		temperature = new Temperature( this );
		medium = new Medium( this );

		// Must run before any label is built, because unitStr and valueStr depend on the unit
		// index it sets.
		loadConfig();
		
		// Without extras the labels keep their layout text and the edit box stays empty.
		if( extras != null ) {
			textViewCaption = (TextView) findViewById( R.id.textViewCaption );
			textViewCaption.setText( R.string.temperature );
			textViewCaption.append( "  [" + temperature.unitStr() + "]" );
			
			textViewMin = (TextView) findViewById( R.id.textViewMin );
			textViewMin.setText( R.string.min );
			medium.unitIndex = extras.getInt( "medium_index" );
			// temperature.value is reused in turn for the medium's minimum, then MAXTEMPER, then
			// the passed value, and each is formatted into its own label in the chosen unit.
			temperature.value = medium.minTemperature();
			textViewMin.append( ": " + temperature.valueStr() );			

			textViewMax = (TextView) findViewById( R.id.textViewMax );
			textViewMax.setText( R.string.max );
			temperature.value = Temperature.MAXTEMPER;
			textViewMax.append( ": " + temperature.valueStr() );	
						
			temperature.value = extras.getDouble( Temperature.TEMPERATURE );
			editTemperature.setText( temperature.valueStr() );		
			
			textViewRecent = (TextView) findViewById( R.id.textViewRecent );			
			textViewRecent.setText( R.string.recent );
			textViewRecent.append( ": " + temperature.valueStr() );			
		}
	}

	@Override
	public void onStart()
	{
		Log.d( this.toString(),"SetTemperatureAct - onStart" );
		super.onStart();
	}

	@Override
	public synchronized void onResume()
	{
		Log.d( this.toString(),"SetTemperatureAct - onResume" );
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		Log.d( this.toString(),"SetTemperatureAct - onDestroy" );
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		Log.d( this.toString(),"SetTemperatureAct - onStop" );
		super.onStop();
	}	

	/**
	 * The unit is stored as a string; if it fails to parse, the exception is swallowed and
	 * unitIndex keeps its default of 0 (Celsius).
	 */
	public void loadConfig() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		if( preferences == null ) {
			return;
		}

		// temperature setting			
		String value;
		try {			
			value = preferences.getString( Temperature.TEMPERATURE_UNIT, Temperature.TEMPERATURE_UNIT_DEFAULT );
			temperature.unitIndex = Integer.valueOf( value );
		} catch( Exception e ) {
		}
	}

	public void cmOk( View view ) {
		// With an empty box no result is set and the activity stays open.
		if( editTemperature.getText().toString().isEmpty() ) {
			return; // no modification
		}

		Intent resultIntent = new Intent();
		try {
			temperature.fromStr( editTemperature.getText().toString() );
		} catch( NumberFormatException e ) {
		}

		// check for invalid values
		String valueStr = editTemperature.getText().toString().replace(',','.');
		if( valueStr.length() > 0 ) {
			try {			
				temperature.fromStr( valueStr );
				// fromStr has already converted the entry to Celsius, so the limits are compared
				// in Celsius; for example, 200 typed in Fahrenheit gives (200 - 32) / 1.8 = 93.3,
				// which is above 90, so only a toast is shown.
				if( temperature.value > Temperature.MAXTEMPER ) {
					Toast.makeText( this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG ).show();
					return;										
				}
				
				if( temperature.value < medium.minTemperature() ) {
					Toast.makeText( this, R.string.value_less_than_minimum, Toast.LENGTH_LONG ).show();
					return;										
				}				
			} catch( NumberFormatException e ) {
				Toast.makeText( this, R.string.wrong_number_format, Toast.LENGTH_LONG ).show();
				return;										
			}
		}

		// The result is in Celsius whatever unit the user typed in.
		resultIntent.putExtra( Temperature.TEMPERATURE, temperature.value );
		setResult( Activity.RESULT_OK, resultIntent );
		finish(); 
	}

	public void cmClear( View view ) {
		editTemperature.setText( "" );
	}

	public void cmPlusMinus( View view ) {
		String value = editTemperature.getText().toString();
		int len = value.length();
		if( len == 0 ) {
			// set '-' sign
			editTemperature.setText( "-" );
		} else {
			// Toggles a leading minus, so "12.5" becomes "-12.5" and back again, and a lone "-"
			// becomes empty.
			if( value.charAt(0) == '-' ) {
				// remove '-' sign
				editTemperature.setText( value.substring(1, len) );
			} else {
				// set '-' sign
				editTemperature.setText( "-" + value );
			}
		}
	}

}
