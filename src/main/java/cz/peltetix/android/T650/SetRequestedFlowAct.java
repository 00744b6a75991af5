/*
 * Edits a requested flow in the unit chosen in the shared preference "flow_unit". The incoming
 * "flow" extra is multiplied by flow.unitKoef() for display. cmOk parses the typed text through
 * flow.fromStr, checks flow.value against Flow.MINFLOW and Flow.MAXFLOW, and returns flow.value
 * under "flow".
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

public class SetRequestedFlowAct extends Activity {

	TextView textViewCaption = null;
	TextView textViewRecent = null;  // objekt na formulari
	TextView textViewMin = null;  // objekt na formulari
	TextView textViewMax = null;  // objekt na formulari

	EditText editFlow = null;  // objekt na formulari

	private double requestedFlow;
	String flowStr;
	/**
	 * Carries the unit index from loadConfig, then the value parsed in cmOk.
	 */
	Flow flow = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(this.toString(), "SetRequestedFlowAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_requested_flow);
		editFlow = (EditText)findViewById(R.id.editTextFlow);
		Bundle extras = getIntent().getExtras();
		flow = new Flow(this);
        // Runs before the extras are read, so unitIndex is set before unitStr() and unitKoef() are
        // called.
        loadConfig();
		if (extras != null) {
			textViewCaption = (TextView)findViewById(R.id.textViewCaption);
			textViewCaption.setText(R.string.flow);
			textViewCaption.append("  [" + flow.unitStr() + "]");
			flow.value=extras.getDouble("flow");
			// For example, a value of 2.0 with unitKoef() 1000 is shown as "2000.00".
			requestedFlow=flow.value*flow.unitKoef();
			flowStr = String.format("%.2f", requestedFlow);

			Log.i("dd", "Extra:" + flowStr);
			editFlow.setText(flowStr);

			textViewRecent = (TextView)findViewById(R.id.textViewRecent);
			textViewRecent.setText(R.string.recent);
			textViewRecent.append(": " + String.format("%.1f", requestedFlow));
			textViewMin = (TextView)findViewById(R.id.textViewMin);
			textViewMin.setText(R.string.min);
			// The range is printed from the raw constants, with no unitKoef() applied.
			textViewMin.append(": " + String.format("%.1f", Flow.MINFLOW));
			textViewMax = (TextView)findViewById(R.id.textViewMax);
			textViewMax.setText(R.string.max);
			textViewMax.append(": " + String.format("%.1f", Flow.MAXFLOW));
		}
	}

	@Override
	public void onStart() {
		Log.d(this.toString(), "SetRequestedFlowAct - onStart");
		super.onStart();
	}

	@Override
	synchronized public void onResume() {
		Log.d(this.toString(), "SetRequestedFlowAct - onResume");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(this.toString(), "SetRequestedFlowAct - onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.d(this.toString(), "SetRequestedFlowAct - onStop");
		super.onStop();
	}	
	
	/**
	 * Unlike SetDirectKvAct, it does not stop on an empty field. A value outside the range, or a
	 * NumberFormatException from fromStr, shows a toast and keeps the activity open.
	 */
	public void cmOk(View target) {
		Intent intent = new Intent();
		String valueStr = editFlow.getText().toString();
		valueStr = valueStr.replace(',', '.');

		// An empty field skips parsing and returns the recent flow.value unchanged.
		if (valueStr.length() > 0)
			try {
				// fromStr sets flow.value, which the range checks and the result then read.
				flow.fromStr(valueStr);
				if (flow.value > Flow.MAXFLOW) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				} else if (flow.value < Flow.MINFLOW) {
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}
			} catch(NumberFormatException nfe) {
				Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				return;
			}
		intent.putExtra("flow", flow.value);
		setResult(RESULT_OK, intent);
		finish(); // finish the activity
		return;
	}

	public void cmClear(View target)
	{
		editFlow.setText("");
	}

	/**
	 * Reads "flow_unit" as a string, defaulting to "5", and stores it as an int in flow.unitIndex.
	 * Any failure, such as non-numeric text, leaves unitIndex as it was.
	 */
	public void loadConfig() {
		SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPreferences == null)
			return;
 		try {
			String str;
			str = sharedPreferences.getString("flow_unit", "5");
			flow.unitIndex = Integer.valueOf(str);
        } catch (Exception e) { };
	}



}
