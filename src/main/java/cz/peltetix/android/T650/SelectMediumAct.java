/*
 * Lets the user pick a medium and, for anything but water, a concentration from 20.0 to 60.0
 * percent, then returns the choice to the caller. The launching intent supplies the current medium
 * index, concentration and temperature; cmOk validates the field, raises the temperature to the
 * medium's minimum if it is lower, and returns index, concentration and temperature as result
 * extras. Selecting water in the spinner hides all concentration controls.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SelectMediumAct extends Activity {

    Spinner spinnerMedium;
    EditText editTextConcentration;
    TextView textViewConcentrationCapt;
    TextView textViewRecent;
    TextView textViewMin;
    TextView textViewMax;
    Button buttonClear;
    /**
     * Spinner position treated as water: the concentration controls are hidden and the field is
     * not read for it.
     */
    public int INDEX_WATTER = 0;

    Temperature temperature = null;
    Medium medium = null;
    Concentration concentration = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(toString(),"SelectMediumAct - onCreate");

        setContentView(R.layout.select_medium);

        spinnerMedium = findViewById(R.id.spinnerMedium);
        editTextConcentration = findViewById(R.id.editTextConcentration);
        buttonClear = findViewById(R.id.buttonClear);

        concentration = new Concentration(this);
        temperature = new Temperature(this);
        medium = new Medium(this);

        // Values from the intent replace those set by the constructors; without extras the
        // constructors' values stay.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            medium.unitIndex = extras.getInt("medium_index");
            concentration.value = extras.getDouble("concentration");
            temperature.value = extras.getDouble("temperature");
        }

        editTextConcentration.setText(concentration.valueStr());

        textViewRecent = findViewById(R.id.textViewRecent);
        textViewRecent.setText(R.string.recent);
        // "%.1f" uses the default locale, so the decimal separator may be a comma; cmOk turns
        // commas into dots before parsing.
        textViewRecent.append(": " + String.format("%.1f", concentration.value));

        textViewMin = findViewById(R.id.textViewMin);
        textViewMin.setText(R.string.min);
        // The minimum and maximum shown match the bounds checked in cmOk.
        textViewMin.append(": " + String.format("%.1f",20.0));

        textViewMax = findViewById(R.id.textViewMax);
        textViewMax.setText(R.string.max);
        textViewMax.append(": " + String.format("%.1f",60.0));

        ArrayAdapter<CharSequence> adapter;

        adapter = ArrayAdapter.createFromResource(this, R.array.medium_list, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        spinnerMedium.setAdapter(adapter);

        spinnerMedium.setSelection(medium.unitIndex);

        // The handler also sets the visibility of textViewConcentrationCapt, which is bound only
        // further down, so that lookup must stay ahead of the first selection callback.
        spinnerMedium.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // All six concentration-related views are shown or hidden together.
                boolean isWater = position == INDEX_WATTER ? true : false;

                editTextConcentration.setVisibility( isWater ? View.GONE : View.VISIBLE );
                textViewConcentrationCapt.setVisibility( isWater ? View.GONE : View.VISIBLE );
                textViewRecent.setVisibility( isWater ? View.GONE : View.VISIBLE );
                textViewMin.setVisibility( isWater ? View.GONE : View.VISIBLE );
                textViewMax.setVisibility( isWater ? View.GONE : View.VISIBLE );
                buttonClear.setVisibility( isWater ? View.GONE : View.VISIBLE );

            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        textViewConcentrationCapt = findViewById(R.id.textViewConcentrationCapt);
        textViewConcentrationCapt.setText(R.string.concentration);
        textViewConcentrationCapt.append(" [%]");

    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(toString(),"SelectMediumAct - onStart");

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(toString(),"SelectMediumAct - onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(toString(),"SelectMediumAct - onDestroy");
    }

    @Override
    public void onStop() {

        Log.d(toString(),"SelectMediumAct - onStop");

        super.onStop();
    }

    public void cmOk(View view) {

        Intent intent = new Intent();
        String str = editTextConcentration.getText().toString();
        // A typed comma such as 35,5 parses as 35.5.
        str = str.replace(',', '.');
        // getSelectedItemPosition gives -1 when nothing is selected, which after a valid
        // concentration leads to RESULT_CANCELED below.
        medium.unitIndex = spinnerMedium.getSelectedItemPosition();

        // Accepts 20.0 to 60.0 inclusive. Values out of range or badly formatted show a toast and
        // keep the screen open. For water the hidden field is not read.
        if( str.length() > 0 && medium.unitIndex != INDEX_WATTER ) {
            try {
                // The value is stored before the range checks, so 70 is written to concentration
                // and then rejected with the maximum toast.
                concentration.value = Double.valueOf(str);

                if(concentration.value > 60.0) {
                    Toast toast = Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if(concentration.value < 20.0) {
                    Toast toast = Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

            } catch (NumberFormatException e) {
                Toast toast = Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        } else {

            // Water is accepted, and concentration then keeps its previous value. For other media
            // an empty field keeps the screen open without a message.
            if(medium.unitIndex != INDEX_WATTER )
                return;
        }

        // Raising the temperature here keeps the returned temperature at or above the selected
        // medium's minimum.
        if( temperature.value < medium.minTemperature() )
            temperature.value = medium.minTemperature();


        if(medium.unitIndex != -1 ) {

            // Result keys differ from the input ones: the medium comes back under index rather
            // than medium_index.
            intent.putExtra("index", medium.unitIndex);
            intent.putExtra("concentration", concentration.value);
            intent.putExtra("temperature", temperature.value);

            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }

        finish();    }

    public void cmClear(View view) {
        editTextConcentration.setText("");
    }

}
