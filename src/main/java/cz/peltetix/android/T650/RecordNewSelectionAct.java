/*
 * Lets the user pick a valve, its presetting, the medium and temperature, and which of flow,
 * pressure and temperature a new record covers, then moves on to RecordsNewOptionsAct. onCreate
 * builds the model objects, fills them and the check boxes from the default SharedPreferences, and
 * draws the labels and the Continue button state. Each cm* handler sends current values to a
 * picker activity under its own request code. onActivityResult copies the returned extras back
 * into the shared model objects and redraws. Continue first commits everything to the preferences,
 * and the screen closes when the next screen returns RESULT_OK or any child returns
 * RESULT_HAS_RECORDS.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

public class RecordNewSelectionAct extends Activity 
{
	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult, one per picker, so each result updates only its own fields.
	 */
	private static final int MESSAGE_GO_CHANGE_PRESETTING=101;
	public static final int MESSAGE_GO_SELECT_VALVE=100;
	public static final int MESSAGE_GO_SELECT_MEDIUM=102;
	public static final int MESSAGE_GO_SET_DIRECT_KV=103;
	public static final int MESSAGE_GO_SET_TEMPERATURE=104;
	private static final int MESSAGE_GO_CONTINUE=200;
	
	/**
	 * Created in onCreate before loadConfig runs; valve, temperature, medium and concentration are
	 * then changed by loadConfig and the picker results and read by refreshTexts and the cm*
	 * handlers.
	 */
	Valve valve=null;
	
	Pressure pressure=null;
	Pressure disposalPressure=null;
	Flow flow=null;
	Flow requestedFlow=null;
	Flow initialFlow=null;
	Temperature temperature=null;
	Medium medium=null;
	Concentration concentration=null;

	int calculationType=0;
	/**
	 * Bitmask rebuilt by cmChangeState from the three check boxes and stored under RECORD_OPTIONS
	 * by saveConfig.
	 */
	int options=0;
	
	TextView textViewValve;
	TextView textViewPresetting;
	TextView textViewMedium;
	TextView textViewTemperature;
	
	TableRow tableRowPresetting;
	TextView textPresettingCaption;
	TextView textPresetting;

	CheckBox checkBoxFlow,checkBoxPressure,checkBoxTemperature;
	
	Button buttonContinue;

	/**
	 * Preference keys for the options and check boxes; the other keys are written inline in
	 * loadConfig and saveConfig.
	 */
	private static final String RECORD_OPTIONS  = "record_options";
	private static final String CHECK_FLOW = "check_flow";
	private static final String CHECK_PRESSURE = "check_pressure";
	private static final String CHECK_TEMPERATURE = "check_temperature";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(this.toString(),"CalculationsAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.records_new_selection);
      
		// Views must be looked up before loadConfig, which sets the check boxes, and before
		// refreshTexts and refreshButtons.
		textViewValve=(TextView) findViewById(R.id.textViewValve);
		textViewPresetting=(TextView) findViewById(R.id.textViewPresetting);
		
		checkBoxFlow = (CheckBox) findViewById(R.id.checkBoxFlow);
		checkBoxPressure = (CheckBox) findViewById(R.id.checkBoxPressure);
		checkBoxTemperature = (CheckBox) findViewById(R.id.checkBoxTemperature);
		
		textViewMedium=(TextView) findViewById(R.id.textViewMedium);
		textViewTemperature=(TextView) findViewById(R.id.textViewTemperature);
		
		tableRowPresetting = (TableRow) findViewById(R.id.tableRowPresetting);
		
		textPresettingCaption = (TextView) findViewById(R.id.textPresettingCaption);
		// Uses the same id as textViewPresetting, so both fields refer to one view.
		textPresetting=(TextView) findViewById(R.id.textViewPresetting);
		
		buttonContinue = (Button) findViewById(R.id.buttonContinue);

		valve=new Valve(this);
				
		pressure=new Pressure(this);
		
		disposalPressure=new Pressure(this);
		
		flow=new Flow(this);
		
		requestedFlow=new Flow(this);
		
		initialFlow=new Flow(this);
				
		temperature=new Temperature(this);
		medium=new Medium(this);
		concentration=new Concentration(this);
			
		// Needs both the views and the model objects created above.
		loadConfig();

		refreshTexts();
		refreshButtons();
		
		// cmChangeState ignores its View argument, so a null focus does no harm; it computes
		// options and Continue's state from the check boxes just loaded.
		cmChangeState(getCurrentFocus());
	}
	
	public void loadConfig()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// With no preferences, the models keep their constructor values.
		if (sharedPref==null)
			return;
		
		valve.manufacturerStr=sharedPref.getString("manufacturer", getString(R.string.default_manufacturer));
		// In the default valve resource, every '@' is replaced by a space before it is used as the
		// file string.
		valve.valveFileStr=sharedPref.getString("valve", getString(R.string.default_valve).replace('@',' '));
		// The valve is loaded only after manufacturer and file are set, and the saved presetting n
		// is applied after the load.
		valve.loadValve();
		valve.n=sharedPref.getFloat("presetting", 1.0f);
		valve.isDirectKv=false;
		valve.connectionType=sharedPref.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
		valve.group=sharedPref.getString("group", getString(R.string.default_group));

		try {boolean checked=sharedPref.getBoolean(CHECK_FLOW, false); checkBoxFlow.setChecked(checked); } catch (Exception e) {}
		// Pressure starts checked on every creation; the saved CHECK_PRESSURE value is not read
		// here.
		checkBoxPressure.setChecked(true);
		try {boolean checked=sharedPref.getBoolean(CHECK_TEMPERATURE, false); checkBoxTemperature.setChecked(checked); } catch (Exception e) {}
		
		// Numbers are stored as strings; a missing key uses the given default, e.g. "20" gives
		// 20.0f for temperature, and a parse failure is swallowed, leaving the constructor value.
		try {String value=sharedPref.getString("temperature_unit", "0"); temperature.unitIndex = Integer.valueOf(value);} catch (Exception e) {}
		try {String value=sharedPref.getString("concentration", "25"); concentration.value=Float.valueOf(value).floatValue();} catch (Exception e) {}
		try {String value=sharedPref.getString("medium", "0"); medium.unitIndex = Integer.valueOf(value);} catch (Exception e) {}
		try {String value=sharedPref.getString("temperature", "20"); temperature.value=Float.valueOf(value).floatValue();} catch (Exception e) {}
	}

	public void saveConfig()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		
		if (sharedPrefEditor==null)
			return;
		
		sharedPrefEditor.putString("manufacturer", valve.manufacturerStr);
		sharedPrefEditor.putString("valve", valve.valveFileStr);
		sharedPrefEditor.putInt("connection_type", valve.connectionType);
		sharedPrefEditor.putString("group", valve.group);
		// The presetting double is narrowed to float for storage.
		sharedPrefEditor.putFloat("presetting", (float) valve.n);
		
		sharedPrefEditor.putBoolean(CHECK_FLOW, checkBoxFlow.isChecked()); 
		sharedPrefEditor.putBoolean(CHECK_PRESSURE, checkBoxPressure.isChecked()); 
		sharedPrefEditor.putBoolean(CHECK_TEMPERATURE, checkBoxTemperature.isChecked());
		
		sharedPrefEditor.putInt(RECORD_OPTIONS, options);
		
		sharedPrefEditor.putString("medium", Integer.toString(medium.unitIndex));
		// Doubles are saved with Double.toString, e.g. 25.0 becomes "25.0", and loadConfig parses
		// them back with Float.valueOf, so digits beyond float precision do not survive a reload.
		sharedPrefEditor.putString("concentration", Double.toString(concentration.value));
		sharedPrefEditor.putString("temperature", Double.toString(temperature.value));
				
		// commit writes synchronously, so the values are stored before cmContinue starts the next
		// activity.
		sharedPrefEditor.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent )
	{    
		// RESULT_HAS_RECORDS is passed up to this activity's caller. finish() does not return, so
		// the switch below still runs.
		if (resultCode==RecordT650.RESULT_HAS_RECORDS)
		{
			setResult(RecordT650.RESULT_HAS_RECORDS);
			finish();
		}

		switch (requestCode) 
		{
		case MESSAGE_GO_SELECT_VALVE:
			if ((resultCode==RESULT_OK) && (intent!=null))
			{
				String manufacturerStr=intent.getStringExtra("manufacturer");
				String valveFileStr=intent.getStringExtra("valve_file_str");
				// Connection type and group are taken from the result even when the strings are
				// empty; the valve is replaced and reloaded only when both manufacturer and file
				// strings are non-empty.
				valve.connectionType=intent.getIntExtra("connection_type", Valve.NO_CONNECTION_TYPE);
				valve.group=intent.getStringExtra("group");
				if (!"".equals(manufacturerStr) && !"".equals(valveFileStr))
				{
					valve.manufacturerStr=manufacturerStr;
					valve.valveFileStr=valveFileStr;
					valve.loadValve();
				
					// refreshButtons is needed as well, because the new valve may or may not have
					// a presetting.
					refreshTexts();
					refreshButtons();
				}
			}                   
			break;

		case MESSAGE_GO_SET_TEMPERATURE:
			if ((resultCode==RESULT_OK) && (intent!=null))
			{
				temperature.value=intent.getDoubleExtra("temperature", temperature.value);
				
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SELECT_MEDIUM:
			if ((resultCode==RESULT_OK) && (intent!=null))
			{
				// The medium picker can also change the temperature; each extra falls back to the
				// current value when absent.
				medium.unitIndex=intent.getIntExtra("index", medium.unitIndex);
				concentration.value=intent.getDoubleExtra("concentration", concentration.value);
				temperature.value=intent.getDoubleExtra("temperature", temperature.value);
				
				refreshTexts();
			}
			break;

		case MESSAGE_GO_CHANGE_PRESETTING:
			if ((resultCode==RESULT_OK) && (intent!=null))
			{
				valve.n=intent.getDoubleExtra("presetting", valve.n);
				// Choosing a presetting switches the valve out of direct Kv mode.
				valve.isDirectKv=false;
			
				refreshTexts();
			}
			break;
			
		case MESSAGE_GO_CONTINUE:
			// The next screen's success closes this screen too and reports success upward.
			if (resultCode==RESULT_OK)
			{
				setResult(RESULT_OK); 
				finish(); 
			}
			break;

		default:
			break;
		}		
	}
	
	public void refreshTexts()
	{
		textViewValve.setText(valve.descriptionStr());
		textViewPresetting.setText(valve.presettingStr(false));
		textViewTemperature.setText(temperature.valueStr());
		textViewMedium.setText(medium.str(concentration));
	}

	public void refreshButtons()
	{
		// Caption, value and row are hidden together; GONE also removes them from the layout.
		int visibility=(valve.hasPresetting()) ? View.VISIBLE : View.GONE;  		
		textPresettingCaption.setVisibility(visibility);
		textPresetting.setVisibility(visibility);
		tableRowPresetting.setVisibility(visibility);
	}
	
	@Override
	public void onStart()
	{
		Log.d(this.toString(),"CalculationsAct - onStart");
		super.onStart();
		// Runs each time the screen becomes visible, including on return from a picker, so the
		// labels match the model values.
		refreshTexts();
	}

	@Override
	public synchronized void onResume() 
	{ 
		Log.d(this.toString(),"CalculationsAct - onResume");
		super.onResume(); 
	}

	@Override
	public void onDestroy()
	{
		Log.d(this.toString(),"CalculationsAct - onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		Log.d(this.toString(),"CalculationsAct - onStop");
		super.onStop();
	}
	
	// options bits: pressure = 1, temperature = 2, flow = 4
	public void cmChangeState( View v )
	{
		options=0;
		if (checkBoxPressure.isChecked())
			options+=RecordT650.OPTIONS_PRESSURE;
		if (checkBoxTemperature.isChecked())
			options+=RecordT650.OPTIONS_TEMPERATURE;
		if (checkBoxFlow.isChecked())
			options+=RecordT650.OPTIONS_FLOW;
		
		// With the bit values noted above, flow plus temperature gives 4+2=6 and disables
		// Continue, while pressure plus flow gives 1+4=5 and enables it; Continue is enabled
		// whenever pressure is checked, or when temperature is checked alone (2).
		if ((options==0) || (options==4) || (options==6))
			buttonContinue.setEnabled(false);
		else
			buttonContinue.setEnabled(true);
	}

	public void cmSelectValve(View v)
    {
    	Bundle bundle=new Bundle();
    	Intent pickerIntent;
    	
    	pickerIntent=new Intent(this,SelectValveAct.class);
    			
		// Starting values for the picker; its result is read under manufacturer, valve_file_str,
		// connection_type and group.
		bundle.putString("manufacturer", valve.manufacturerStr );
		bundle.putString("valve_name", valve.valveName() );
		bundle.putString("valve_file_str", valve.valveFileStr );
		bundle.putInt("connection_type", valve.connectionType );
		bundle.putString("group", valve.group);
		
		pickerIntent.putExtras(bundle);

		startActivityForResult(pickerIntent, MESSAGE_GO_SELECT_VALVE);
    }

    public void cmChangePresetting(View v)
    {
    	Bundle bundle=new Bundle();
    	Intent pickerIntent;
    	
    	pickerIntent=new Intent(this,ChangePresettingAct.class);
    	
		// Sends the current presetting with the valve's nMin and nMax bounds and the valve
		// identity; the result comes back under "presetting".
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
		
		pickerIntent.putExtras(bundle);

		startActivityForResult(pickerIntent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    public void cmSelectMedium(View v)
    {
    	Bundle bundle=new Bundle();
    	Intent pickerIntent;
    	
    	pickerIntent=new Intent(this,SelectMediumAct.class);
    	
		bundle.putDouble("concentration", concentration.value);
		// Sent under "medium_index", but the result handler reads the chosen medium under "index".
		bundle.putInt("medium_index", medium.unitIndex);
		bundle.putDouble("temperature", temperature.value);
		
		pickerIntent.putExtras(bundle);

		startActivityForResult(pickerIntent, MESSAGE_GO_SELECT_MEDIUM);
    }

    public void cmSetTemperature(View v)
    {
    	Bundle bundle=new Bundle();
    	Intent pickerIntent;
    	
    	pickerIntent=new Intent(this,SetTemperatureAct.class);
		
		bundle.putDouble("temperature", temperature.value);
		// Sends the temperature unit and the medium as context along with the value; only
		// "temperature" is read back.
		bundle.putInt("temperature_index", temperature.unitIndex);
		bundle.putInt("medium_index", medium.unitIndex);
		
		pickerIntent.putExtras(bundle);
		
		startActivityForResult(pickerIntent, MESSAGE_GO_SET_TEMPERATURE);
    }

    public void cmContinue(View v)
    {
    	Bundle bundle=new Bundle();
    	Intent pickerIntent;
    	    	
    	pickerIntent=new Intent(this,RecordsNewOptionsAct.class);
			
		// The bundle is empty, so the next screen gets no extras from here.
		pickerIntent.putExtras(bundle);

		// Saving first puts the current choices, including options, into the preferences before
		// the next activity starts.
		saveConfig();

		startActivityForResult(pickerIntent, MESSAGE_GO_CONTINUE);
    }
}
