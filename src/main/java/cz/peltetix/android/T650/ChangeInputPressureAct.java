package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the input pressure of a project in the unit "pressure_index". It takes "pressure" in Pa
 * in the extras and returns the result in Pa under "pressure".
 */
public class ChangeInputPressureAct extends Activity {

	TextView textViewCaption = null;
	TextView textViewRecent = null;  // objekt na formulari
	TextView textViewMin = null;  // objekt na formulari
	TextView textViewMax = null;  // objekt na formulari

	EditText editPressure = null;  // objekt na formulari

	Pressure pressure = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_input_pressure);
		editPressure = (EditText)findViewById(R.id.editTextPressure);
		Bundle extras = getIntent().getExtras();
		pressure = new Pressure(this);
		if (extras != null) {
			pressure.unitIndex = extras.getInt("pressure_index", pressure.unitIndex);
			textViewCaption = (TextView)findViewById(R.id.textViewCaption);
			textViewCaption.setText(pressure.captionStr(getString(R.string.input_pressure)));
			pressure.setValue(extras.getDouble("pressure"));
			editPressure.setText(pressure.valueStr());

			textViewRecent = (TextView)findViewById(R.id.textViewRecent);
			textViewRecent.setText(R.string.recent);
			textViewRecent.append(": " + pressure.valueStr());
			textViewMin = (TextView)findViewById(R.id.textViewMin);
			textViewMin.setText(R.string.min);
			textViewMin.append(": " + pressure.valueStr(0.0));
			textViewMax = (TextView)findViewById(R.id.textViewMax);
			textViewMax.setText(R.string.max);
			textViewMax.append(": " + pressure.valueStr(Pressure.MAXPRESS));
		}
	}

	public void cmOk(View target) {
		Intent intent = new Intent();
		String valueStr = editPressure.getText().toString();
		// Accepts a comma as the decimal separator, which String.format in a comma locale also
		// produces.
		valueStr = valueStr.replace(',', '.');

		// An empty field skips parsing and returns pressure.value unchanged.
		if (valueStr.length() > 0)
			try {
				pressure.fromStr(valueStr);
				if (pressure.value > Pressure.MAXPRESS) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				} else if (pressure.value < 0) {
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}
			} catch(NumberFormatException nfe) {
				Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				return;
			}
		intent.putExtra("pressure", pressure.value);
		setResult(RESULT_OK, intent);
		finish(); // finish the activity
	}

	public void cmClear(View target)
	{
		editPressure.setText("");
	}
}
