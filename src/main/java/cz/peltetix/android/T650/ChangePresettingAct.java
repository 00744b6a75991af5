/*
 * Edits a valve presetting. onCreate fills the field and the recent, min and max captions from the
 * extras. cmOk parses the typed number, checks it against the limits and returns it with
 * RESULT_OK. Bad or out-of-range input shows a toast and keeps the screen open, with no result
 * set.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits a presetting in the range "min_presetting" to "max_presetting" inclusive. It takes
 * "presetting", "manufacturer" and "valve" in the extras and returns the result under
 * "presetting".
 */
public class ChangePresettingAct extends Activity {
    TextView textViewTitle = null;  // objekt na formulari
    TextView textViewName = null;  // objekt na formulari
    TextView textViewRecent = null;  // objekt na formulari
    TextView textViewMin = null;  // objekt na formulari
    TextView textViewMax = null;  // objekt na formulari

    EditText editTextPresetting = null;  // objekt na formulari

    /**
     * Starts as the "presetting" extra and is overwritten by each value cmOk parses, even one it
     * then rejects.
     */
    private double presetting;
    private double minPresetting;
    private double maxPresetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_presetting);
        Bundle extras = getIntent().getExtras();

        editTextPresetting = (EditText)findViewById(R.id.editTextPresetting);

        if (extras != null) {
            textViewTitle = (TextView)findViewById(R.id.textViewTitle);
            textViewName = (TextView)findViewById(R.id.textViewName);
            textViewTitle.setText(extras.getString("manufacturer"));
            textViewName.setText(extras.getString("valve"));
            presetting = extras.getDouble("presetting");
            // A missing limit reads as 0.0 from getDouble; without extras at all, both limits stay
            // 0.0.
            minPresetting = extras.getDouble("min_presetting");
            maxPresetting = extras.getDouble("max_presetting");
            // The field shows two decimals but the captions only one, so 3.456 appears as "3.46"
            // to edit and "3.5" as recent. In a comma locale the field holds "3,46", which cmOk
            // turns back into a point.
            editTextPresetting.setText(String.format("%.2f", presetting));

            textViewRecent = (TextView)findViewById(R.id.textViewRecent);
            textViewRecent.setText(R.string.recent);
            textViewRecent.append(": " + String.format("%.1f", presetting));
            textViewMin = (TextView)findViewById(R.id.textViewMin);
            textViewMin.setText(R.string.min);
            textViewMin.append(": " + String.format("%.1f", minPresetting));
            textViewMax = (TextView)findViewById(R.id.textViewMax);
            textViewMax.setText(R.string.max);
            textViewMax.append(": " + String.format("%.1f", maxPresetting));
        }
    }

    public void cmOk(View target) {
        // An empty field does nothing at all: there is no toast and no result.
        if (editTextPresetting.getText().toString().isEmpty()) return;
        Intent intent = new Intent();
        // Lets "2,5" parse as 2.5.
        String valueStr = editTextPresetting.getText().toString().replace(',', '.');
        try {
            presetting = Double.valueOf(valueStr);
            // The limits are inclusive: with a maximum of 6, the value 6.0 is returned and 6.01 is
            // refused.
            if (presetting > maxPresetting) {
                Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
                return;
            } else if (presetting < minPresetting) {
                Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
                return;
            }
        } catch(NumberFormatException nfe) {
            Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra("presetting", presetting);
        setResult(RESULT_OK, intent);
        finish(); // finish the activity
    }

    public void cmClear(View target) {
        editTextPresetting.setText("");
    }
}
