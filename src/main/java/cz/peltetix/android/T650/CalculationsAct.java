/*
 * Runs valve calculations as chains of child screens started with startActivityForResult: each
 * step returns to onActivityResult, whose request code picks the value to store and the next
 * screen to open, and the last step calls a calculate method that writes its result into the
 * results text view. Presetting goes requested flow, initial flow, disposal pressure, then
 * calculatePresettingResults. Pressure loss goes requested flow straight to
 * calulatePressureLossResults. Available pressure goes requested flow, initial flow, disposal
 * pressure, then calculateResultAP. Valve authority goes available pressure, full open pressure,
 * then calculateResultsVA. Measured values wait in shared fields between steps, and the valve
 * setup is loaded from default shared preferences in onCreate and written back in onPause.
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
import android.widget.TextView;

public class CalculationsAct extends Activity {
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each code
	 * must stay distinct across all groups (plain, _AP, _VA and FLOW2), or two steps would land in
	 * one case.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;
	
	public static final int MESSAGE_GO_SELECT_VALVE_AP = 302;
	private static final int MESSAGE_GO_CHANGE_PRESETTING_AP = 303;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW_AP = 301;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP = 305;
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP = 304;

	private static final int MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA = 401;
	private static final int MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA = 402;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW2 = 202;

	TextView textViewValve;
	TextView textViewPresetting;
	TextView textViewPresettingCaption;
	TextView textViewResults;
	Button buttonCalculatePresetting;
	Button buttonCalculatePressureLoss;
	
	Valve valve = null;
	Pressure pressure = null; // final output pressure
	Pressure disposalPressure = null; // used for calculating of required presetting (RS)
	Pressure fullOpenPressure = null; // full open pressure (VA)
	Pressure initialPressure = null;
	double valveAuthority = 0.0;
	
	/**
	 * Set by calculateOptimalNandKv: optimalKv is the mean of kv at nMin and nMax, and optimalN is
	 * the presetting found for it.
	 */
	double optimalKv = 0.0;
	double optimalN = 0.0;
	/**
	 * Holds the presetting kept by saveN while the presetting search moves valve.n; restoreN puts
	 * it back.
	 */
	double savedN = 0.0;

	Flow flow = null;
	Flow requestedFlow = null; // used for calculating of required presetting (RS)
	Flow initialFlow = null; // used for calculating of required presetting (RS)
	
	Temperature temperature = null;
	Medium medium = null;
	Concentration concentration = null;
	
	int calculationType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.d(toString(),"CalculationsAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculations);
		
		textViewValve = (TextView) findViewById(R.id.textValve);
		textViewPresetting = (TextView) findViewById(R.id.textPresetting);
		textViewPresettingCaption = (TextView) findViewById(R.id.textPresettingCaption);
		textViewResults = (TextView) findViewById(R.id.textResults);
		buttonCalculatePresetting = (Button) findViewById(R.id.buttonCalculatePresetting);
		buttonCalculatePressureLoss = (Button) findViewById(R.id.buttonCalculatePressureLoss);
		
		// The value holders must exist before loadConfig writes into them, and before refreshTexts
		// and refreshButtons read the valve.
		valve = new Valve(this);
		pressure = new Pressure(this);
		disposalPressure = new Pressure(this);
		fullOpenPressure = new Pressure(this);
		initialPressure = new Pressure(this);
		flow = new Flow(this);
		requestedFlow = new Flow(this);
		initialFlow = new Flow(this);
		temperature = new Temperature(this);
		medium = new Medium(this);
		concentration = new Concentration(this);
		loadConfig();
		refreshTexts();
		refreshButtons();
	}
	@Override
	public void onPause() {
    	super.onPause();
    	Log.d(toString(),"on pause");
		
    	saveConfig();
	}
    /**
     * Reads the valve setup and unit choices from default shared preferences. The stored
     * presetting n is set before loadValve, and calculateKv runs only after the valve data is
     * loaded and isDirectKv is cleared.
     */
    public void loadConfig(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this); 
        if(settings == null)
        	return;
        
        valve.manufacturerStr = settings.getString("manufacturer", getString(R.string.default_manufacturer));
        // The default valve resource has each '@' turned into a space before use.
        valve.valveFileStr = settings.getString("valve", getString(R.string.default_valve).replace('@', ' '));
        valve.n = settings.getFloat("presetting", Valve.PRESETTING_DEFAULT);
        valve.loadValve();
        valve.connectionType = settings.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
        valve.group = settings.getString("group", getString(R.string.default_group));
        valve.isDirectKv = false;
        valve.calculateKv();
        {
	        // Each setting is parsed in its own try block. A stored or default string that is not
	        // a number leaves only that field as it was, and the remaining settings still load.
	        try {
	        	String value = settings.getString("pressure_unit", "pressure_unit");
	        	pressure.unitIndex = Integer.valueOf(value);
	        } catch(Exception e) {}
        }
        {
	        try {
	        	String value = settings.getString("flow_unit", "5");
	        	flow.unitIndex = Integer.valueOf(value);
	        } catch(Exception e) {}
        }
        
        {
	        try {
	        	String value = settings.getString("temperature_unit", "0");
	        	temperature.unitIndex = Integer.valueOf(value);
	        } catch(Exception e) {}
        }
        
        {
	        try {
	        	String value = settings.getString("medium", "0");
	        	medium.unitIndex = Integer.valueOf(value);
	        } catch(Exception e) {}
        }

        {
	        try {
	        	String value = settings.getString("concentration", "25");
	        	concentration.value = Float.valueOf(value);
	        } catch(Exception e) {}
        }
        
        {
	        try {
	        	String value = settings.getString("temperature", "20");
	        	temperature.value = Float.valueOf(value);
	        } catch(Exception e) {}
        }
        
        {
	        try {
	        	String value = settings.getString("requested_flow", "0.0");
	        	requestedFlow.value = Float.valueOf(value);
	        } catch(Exception e) {}
        }

	}
	/**
	 * Writes back only the valve fields that loadConfig reads; units, temperature, concentration
	 * and requested flow are not written here. commit stores synchronously before onPause returns.
	 */
	public void saveConfig(){
        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit(); 
        if(settingsEditor == null)
        	return;
        
        settingsEditor.putString("manufacturer", valve.manufacturerStr);
        settingsEditor.putString("valve", valve.valveFileStr);
        settingsEditor.putInt("connection_type", valve.connectionType);
        settingsEditor.putString("group", valve.group);
        settingsEditor.putFloat("presetting", (float)valve.n);
        settingsEditor.commit();
	}
    public void showMessagePossible() {
		if(!valve.hasCalculationPresetting()) {
			Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
		} else {
			Message("");
		}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String manufacturer, valveFileStr, group;
		Integer connectionType;
	    // Each case acts only on RESULT_OK with data, so backing out of any screen ends its chain
	    // and leaves the earlier fields as they were.
	    switch(requestCode) {
	    case MESSAGE_GO_SELECT_VALVE:
			if(resultCode == RESULT_OK && data != null){
				manufacturer = data.getStringExtra("manufacturer");
				valveFileStr = data.getStringExtra("valve_file_str");
				connectionType = data.getIntExtra("connection_type", Valve.NO_CONNECTION_TYPE);
				group = data.getStringExtra("group");
				if(!"".equals(manufacturer) && !"".equals(valveFileStr)) {
					valve.manufacturerStr = manufacturer;
					valve.valveFileStr = valveFileStr;
					valve.loadValve();
					valve.group = group;
					valve.connectionType = connectionType;
					refreshTexts();
					refreshButtons();
					showMessagePossible();
				}
			}
		  break;
	    case MESSAGE_GO_CHANGE_PRESETTING:
			if(resultCode == RESULT_OK && data != null){
				valve.n = data.getDoubleExtra("presetting", valve.n);
				valve.isDirectKv = false;
				refreshTexts();
			}
		  break;
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW:
			if(resultCode == RESULT_OK && data != null){
				requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);
				// Next presetting step: once the requested flow is stored, the initial-flow
				// measurement opens.
				measureInitialFlow();
			}
		  break;
	    case MESSAGE_GO_MEASURE_INITIAL_FLOW:
			if(resultCode == RESULT_OK && data != null){
				initialFlow.value = data.getDoubleExtra("flow", 0.0);
				measureDisposalPressure();
			}
		  break;
	    case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:
			if(resultCode == RESULT_OK && data != null){
				disposalPressure.value = data.getDoubleExtra("pressure", 0.0);
				// Last presetting step. The presetting kept by cmCalculatePresetting is still in
				// savedN here.
				calculatePresettingResults();
			}
		  break;
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW2:
			if(resultCode == RESULT_OK && data != null){
				requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);
				calulatePressureLossResults();
			}
		  break;
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW_AP:
			if(resultCode == RESULT_OK && data != null){
				requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);
				measureInitialFlowAndPreesureAP();
			}
		  break;
	    case MESSAGE_GO_SELECT_VALVE_AP:
			if(resultCode == RESULT_OK && data != null){
				manufacturer = data.getStringExtra("manufacturer");
				valveFileStr = data.getStringExtra("valve_file_str");
				if(!"".equals(manufacturer) && !"".equals(valveFileStr)) {
					valve.manufacturerStr = manufacturer;
					valve.valveFileStr = valveFileStr;
					valve.loadValve();
					refreshTexts();
					refreshButtons();
					// A valve picked this way leads on to the presetting screen, whose result case
					// then opens measureInitialFlowAndPreesureAP.
					changePresettingAP();
				}
			}
		  break;
	    case MESSAGE_GO_CHANGE_PRESETTING_AP:
			if(resultCode == RESULT_OK && data != null){
				valve.n = data.getDoubleExtra("presetting", valve.n);
				valve.isDirectKv = false;
				refreshTexts();
				measureInitialFlowAndPreesureAP();
			}
		  break;
	    case MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP:
			if(resultCode == RESULT_OK && data != null){
				initialFlow.value = data.getDoubleExtra("flow", 0.0);
				// A missing extra defaults to 0.0, so a screen that returns only flow leaves
				// initialPressure at 0.0.
				initialPressure.value = data.getDoubleExtra("pressure", 0.0);
				measureDisposalPressureAP();
			}
		  break;
	    case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP:
			if(resultCode == RESULT_OK && data != null){
				disposalPressure.value = data.getDoubleExtra("pressure", 0.0);
				calculateResultAP();
			}
		  break;
		// VA
	    case MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA:
			if(resultCode == RESULT_OK && data != null){
				// The VA chain reuses disposalPressure for the available pressure, which is read
				// with the valve closed.
				disposalPressure.value = data.getDoubleExtra("pressure", 0.0);
				measureFullOpenPressureVA();
			}
		  break;
	    case MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA:
			if(resultCode == RESULT_OK && data != null){
				fullOpenPressure.value = data.getDoubleExtra("pressure", 0.0);
				calculateResultsVA();
			}
		  break;
	    }
	}
	/**
	 * A negative value from calculatePressureLoss is treated as failure and shown as an error.
	 * Zero or more is shown with its caption.
	 */
	private void calulatePressureLossResults() {
		pressure.value = valve.calculatePressureLoss(requestedFlow.value, medium, temperature, concentration);
		if(pressure.value >= 0.0) {
			Message(pressure.captionStr(getString(R.string.pressure_loss)) + ": " + pressure.valueStr());
		} else {
			Message(getString(R.string.error));
		}
	}
	/**
	 * Clamps negative input to 0 so that Math.sqrt never returns NaN. For example, asqrt(-0.01) is
	 * 0.0.
	 */
	double asqrt(double a)
	{
		if(a < 0.0)
			return 0.0;

		return Math.sqrt(a);
	}
	
	/**
	 * Returns sqrt(c² − K11²), what remains of c once K11 is taken out in root-sum-of-squares
	 * form, or -1.0 when c < K11. A square root is never negative, so -1.0 cannot be mistaken for
	 * a result. For example, c = 5 and K11 = 3 give 4, and c = K11 gives 0.
	 */
	double SERMINUS(double c, double K11)
	{
		if(c < K11)
			return -1.0;

		return asqrt(c*c-K11*K11);
	}
	void Message(String message) {
		textViewResults.setText(message);
	}
	// binary search of presetting n giving the requested Kv
	boolean vypocetNzKv(double K) {
		int iterace;
		double dn;
		
		// Both bounds are tried first. If even nMax gives less than K, or nMin already gives more,
		// no presetting fits and false is returned. These checks and the search below rely on kv
		// growing with n.
		valve.n = valve.nMax;
		valve.calculateKv();
		if(valve.kv < K)
			return false;
			
		valve.n = valve.nMin;
		valve.calculateKv();
		if(valve.kv > K)
			return false;
			
		// dn is built from halving steps 32, 16, 8, ... down to 64/2^20. A step is kept when kv at
		// dn stays at or below K and taken back when kv exceeds K. Example with nMin 0, nMax 6 and
		// an answer near 2.5: steps 32, 16 and 8 pass nMax and are undone, 4 gives kv > K and is
		// undone, 2 is kept, 3 is undone, then 2.5 is tried.
		dn = 0.0;
		double step = 64.0;
		for(iterace = 0; iterace < 20; iterace++) 
		{
			step /= 2.0;
			dn += step;
			
			if(dn > valve.nMax)
			{
				dn -= step;
				continue;
			}
			// A value below nMin is not tried; the next, smaller steps go on from it.
			if(dn < valve.nMin)
				continue;
				
			valve.n = dn;
			valve.calculateKv();
			
			// valve.n stays at the last dn tried, which can be one final step above the dn that is
			// kept.
			if(valve.kv > K)
				dn -= step;
		};
		return true;
	}
	/**
	 * Treats 1/kv and sqrt(10·pressure)/flow as resistances that add as squares. K1 is the valve's
	 * resistance at its current n. The first SERMINUS takes K1 out of the measured total to leave
	 * the rest of the circuit. The second takes that rest out of the total at the requested flow
	 * to leave the resistance the valve needs, and vypocetNzKv then searches for n giving Kv =
	 * 1/K11. Example: kv 2, pressure 0.25, initial flow 1 and requested flow 0.8 give K1 0.5, L1
	 * 1.581 and rest 1.5, then L1 1.976, needed 1.287 and target Kv 0.777.
	 */
	private void calculatePresettingResults() {
		double K11;
		double L1, K1;

		valve.calculateKv();
		K1 = 1.0 / valve.kv;
		
		L1 = asqrt(disposalPressure.value*10.0) / initialFlow.value;
		K11 = SERMINUS(L1, K1);
		
		if(K11 == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();
			return;
		}
		L1 = asqrt(disposalPressure.value*10.0) / requestedFlow.value;
		K11 = SERMINUS(L1, K11);
		if(K11 == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();
			return;
		}
		
		if(!vypocetNzKv(1.0 / K11))
		{
			Message(getString(R.string.presetting_is_out_of_range));
			// loadValve runs before restoreN, so the saved n and its kv are applied to the
			// reloaded valve data.
			valve.loadValve();
			restoreN();
			return;
		}
		
		// The presetting shown is the one the search left in valve.n. restoreN then puts back the
		// value saved by cmCalculatePresetting, with its kv.
		Message(getString(R.string.presetting) + ": " + valve.presettingStr(false));
		restoreN();
	}

	public void refreshTexts() {
		textViewValve.setText(valve.descriptionStr());
		textViewPresetting.setText(valve.presettingStr(false));
	}

	public void refreshButtons() {
		// Both buttons depend on hasPresetting. Each calculation also checks its own
		// hasCalculation flag when it starts.
		buttonCalculatePresetting.setEnabled(valve.hasPresetting());
		buttonCalculatePressureLoss.setEnabled(valve.hasPresetting());
	}
	
	@Override
	public void onStart() {
    	Log.d(toString(),"CalculationsAct - onStart");
        super.onStart();
	}
    @Override
    public synchronized void onResume() {
    	Log.d(toString(),"CalculationsAct - onResume");
        super.onResume();
    }
	public void onDestroy() {
    	Log.d(toString(),"CalculationsAct - onDestroy");
    	super.onDestroy();
	}
	
	public void onStop() {
    	Log.d(toString(),"CalculationsAct - onStop");
    	super.onStop();
	}
	/**
	 * Sends the current selection to the chooser. The result comes back under
	 * MESSAGE_GO_SELECT_VALVE.
	 */
	public void cmSelectValve(View view) {
		Message("");
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SelectValveAct.class);
		
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_name", valve.valveName());
		bundle.putString("valve_file_str", valve.valveFileStr);
		bundle.putInt("connection_type", valve.connectionType);
		bundle.putString("group", valve.group);

		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
	}

	public void cmChangePresetting(View view) {
		// Does nothing for a valve without presetting. Otherwise the screen receives the current n
		// together with the nMin and nMax bounds.
		if(!valve.hasPresetting())
			return; 
		Message("");
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangePresettingAct.class);
		
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
	}
	
	public void cmCalculatePresetting(View view) {
		Message("");
		if(!valve.hasCalculationPresetting()) {
			Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
			return;
		}
		
		// n must be saved before the chain starts, because vypocetNzKv overwrites valve.n while it
		// searches. calculatePresettingResults calls restoreN on each of its exits.
		saveN();
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW);
	}
	
	public void cmCalculatePressureLoss(View view) {
		Message("");
		if(!valve.hasCalculationPressureLoss()) {
			Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
			return;
		}
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW2);
	}

	/**
	 * Shared by the presetting and pressure-loss chains. The request code passed in decides which
	 * onActivityResult case receives the flow.
	 */
	public void changeRequestFlow(int requestCode) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SetRequestedFlowAct.class);
		
		bundle.putDouble("flow", requestedFlow.value);
		bundle.putInt("flow_index", flow.unitIndex);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}
	public void measureInitialFlow(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.initial_flow));
		bundle.putString("caption2", getString(R.string.calculations));
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW);
	}
	public void measureDisposalPressure(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.disposal_pressure));
		bundle.putString("caption2", getString(R.string.calculations));
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
	}

	public void cmCalculateAvailablePressure(View view) {
		Message("");
		if(!valve.hasCalculationAvailablePressure()) {
			Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
			return;
		}
		changeRequestFlowAP();
	}
	public void changeRequestFlowAP() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SetRequestedFlowAct.class);
		
		bundle.putDouble("flow", requestedFlow.value);
		bundle.putInt("flow_index", flow.unitIndex);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_CHANGE_REQUEST_FLOW_AP);
	}
	/**
	 * Unlike cmSelectValve, this sends no connection type or group, and its result case reads
	 * neither.
	 */
	public void selectValveAP() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SelectValveAct.class);
		
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_name", valve.valveName());
		bundle.putString("valve_file_str", valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE_AP);
	}
	public void changePresettingAP() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangePresettingAct.class);
		
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING_AP);
	}
	public void measureInitialFlowAndPreesureAP(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.initial_flow));
		bundle.putString("caption2", getString(R.string.calculations) );
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP);
	}
	public void measureDisposalPressureAP(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.available_pressure));
		bundle.putString("caption2", getString(R.string.close_valve_and_confirm_pressure_value));
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP);
	}
	/**
	 * Scans n upward from nMin in steps of 0.1 until kv first exceeds the mean of kv at nMin and
	 * nMax, then takes the point 0.05 below that n, halfway back to the previous step. For
	 * example, kv 0.2 at nMin and 1.8 at nMax give optimalKv 1.0. If no step exceeds the mean, the
	 * loop stops at the first n at or past nMax. valve.n is put back, but kv keeps the value for
	 * the last n scanned.
	 */
	public boolean calculateOptimalNandKv() {
		double originalN;
		double Kv1, Kv2;
		double newN;

		originalN = valve.n;
		
		valve.n = valve.nMin;
		valve.calculateKv();
		Kv1 = valve.kv;
		
		valve.n = valve.nMax;
		valve.calculateKv();
		Kv2 = valve.kv;
		
		optimalKv = (Kv1 + Kv2) / 2.0;
		for(newN = valve.nMin; newN < valve.nMax; newN += 0.1) 
		{
			valve.n = newN;
			valve.calculateKv();
			if(valve.kv > optimalKv)
				break;
		}
		optimalN = newN - 0.05;
		valve.n = originalN;
		
		return true;
	}
	/**
	 * Splits the circuit the same way as calculatePresettingResults: K1 for the valve at its
	 * current n, and K11 for the rest, from disposal pressure and initial flow.
	 * valve.calculatePressure is applied to each at the requested flow, and the two results are
	 * added into pressure.value. A negative result, or a disposal-pressure resistance below K1,
	 * reports out of range and returns false.
	 */
	public boolean calculateRsP() {
		double Kv20;
		double L1;
		double Alfa;
		double K1, K11;

		// kv is recomputed first because calculateOptimalNandKv restores valve.n without
		// recomputing its kv.
		valve.calculateKv();
		K1 = 1.0 / valve.kv;
		L1 = asqrt(disposalPressure.value*10.0) / initialFlow.value;
		K11 = SERMINUS(L1, K1);
		if(K11 == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			return false;
		}
		
		Kv20 = valve.calculatePressure(K1, requestedFlow.value, medium, temperature, concentration);
		if(Kv20 < 0) {
			Message(getString(R.string.presetting_is_out_of_range));
			return false;
		}
		
		Alfa = valve.calculatePressure(K11, requestedFlow.value, medium, temperature, concentration);
		if(Alfa < 0) {
			Message(getString(R.string.presetting_is_out_of_range));
			return false;
		}
		
		pressure.value = Kv20 + Alfa;
		
		return true;
	}
	/**
	 * Stops without a message of its own when calculateRsP fails, because calculateRsP has already
	 * shown one.
	 */
	public void calculateResultAP() {	
		if(!calculateOptimalNandKv())
				return;
		if(!calculateRsP())
				return;
		
		Message(getString(R.string.available_pressure) + ": " +pressure.valueStr() + pressure.unitStr());
	}
	public void cmCalculateValveAuthority(View view) {
		Message("");
		if(!valve.hasCalculationAuthority()) {
			Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
			return;
		}
		measureAvailablePressureVA();
		
	}
	public void measureAvailablePressureVA(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.available_pressure));
		bundle.putString("caption2", getString(R.string.close_valve_and_confirm_pressure_value));
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA);
	}
	public void measureFullOpenPressureVA(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		
		bundle.putString("caption", getString(R.string.full_open_pressure));
		bundle.putString("caption2", getString(R.string.open_valve_full_and_confirm_pressure_value));
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer",valve.manufacturerStr);
		bundle.putString("valve_file",valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA);
	}

	/**
	 * Authority is the full-open pressure as a percentage of the available pressure; for example,
	 * 10 over 40 gives 25.0%. The checks run after the division, so they only decide whether the
	 * result is shown. With positive pressures that pass both checks, the result lies between 0
	 * and 100.
	 */
	private void calculateResultsVA() {
		double authority;

		authority = fullOpenPressure.value / disposalPressure.value * 100.0;
		if(fullOpenPressure.value < 0.0) 
		{
			Message(getString(R.string.error_pressure_is_less_then_zero));
			return;
		}
		if(disposalPressure.value < fullOpenPressure.value)
		{
			Message(getString(R.string.error_disposal_pressure_is_less_then_full_open_pressure));
			return;
		}
		
		Message(getString(R.string.valve_authority) + ": " + String.format("%3.1f%%", authority));
	}
	/**
	 * Only n is saved; restoreN recomputes kv for it.
	 */
	void saveN() {
		savedN = valve.n;
	}
	
	/**
	 * kv is recalculated here because the search left kv computed for a different n.
	 */
	void restoreN() {
		valve.n = savedN;
		valve.calculateKv();
	}

	double na2(double a)
	{
		return a*a;
	}
}
