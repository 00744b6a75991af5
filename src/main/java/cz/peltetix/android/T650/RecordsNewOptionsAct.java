/*
 * Lets the user set up a new recording (place, description, period with its unit, and number of
 * records) and then opens the communication screen to start it. A RecordT650 instance holds the
 * settings: loadConfig fills it from the default shared preferences, refreshTexts copies it into
 * the edit fields, and readTexts copies the fields back before saveConfig writes them out.
 * Settings are saved whenever the screen stops and again, after validation, when recording is
 * started. The communication screen's result is passed on to this screen's caller when it is
 * RESULT_OK or RESULT_HAS_RECORDS.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class RecordsNewOptionsAct extends Activity {

    /**
     * Request code for the communication screen; onActivityResult reacts only to results carrying
     * it.
     */
    private static final int MESSAGE_GO_NEW_RECORD = 100;

    /**
     * Spinner positions of the period unit in R.array.period_list order; the same numbers are
     * stored as the period type and switched on in checkPeriod and saveConfig.
     */
    private static final int INDEX_SEC = 0;
    private static final int INDEX_MINUTE = 1;
    private static final int INDEX_HOUR = 2;

    /**
     * Inclusive bounds that checkPeriod applies per unit, so a seconds or minutes period runs from
     * 1 to 59 and an hours period from 1 to 24.
     */
    private static final int  MIN_SEC_PERIOD = 1;
    private static final int  MIN_MINUTE_PERIOD = 1;
    private static final int  MIN_HOUR_PERIOD = 1;

    private static final int  MAX_SEC_PERIOD = 59;
    private static final int  MAX_MINUTE_PERIOD = 59;
    private static final int  MAX_HOUR_PERIOD = 24;

    private static final int  MIN_NUMBER_OF_RECORDS = 1;
    private static final int  MAX_NUMBER_OF_RECORDS = 2270;

    EditText editPlace, editDescription, editPeriodOfRecords, editNumberOfRecords;
    Spinner spinnerPeriodList;
    int maxPeriodNumber;

    RecordT650 record = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(toString(),"RecordsNewOptionsAct - onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.records_new_options);

        // Must exist before loadConfig, which writes its fields, and before the spinner selection
        // below reads its period type.
        record = new RecordT650(this);

        loadConfig();

        editPlace = findViewById(R.id.editTextPlace);
        editDescription = findViewById(R.id.editTextDescription);
        editPeriodOfRecords = findViewById(R.id.editTextPeriodOfRecords);
        editNumberOfRecords = findViewById(R.id.editTextNumberOfRecords);

        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(this, R.array.period_list, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPeriodList = findViewById(R.id.spinnerPeriodTypeHHMMSS);
        spinnerPeriodList.setAdapter(adapter);

        spinnerPeriodList.setSelection(record.periodTypeHHMMSS);

        spinnerPeriodList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if( position == INDEX_HOUR )
                    maxPeriodNumber = MAX_HOUR_PERIOD;
                else
                    maxPeriodNumber = 60;

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        refreshTexts();

    }

    private void refreshTexts() {

        editPlace.setText(record.place);
        editDescription.setText(record.description);
        editPeriodOfRecords.setText(record.periodStr());
        editNumberOfRecords.setText(record.countStr());
    }

    /**
     * Copies the fields into the record without range checks, so a number that parses but is out
     * of range, such as period 0, is still stored; range checks run only in cmStartRecording.
     */
    private void readTexts() {

        record.place = editPlace.getText().toString();
        record.description = editDescription.getText().toString();

        // a field that is not a number keeps the previous value
        String strPeriod = editPeriodOfRecords.getText().toString();
        try {
            record.period = Integer.parseInt(strPeriod);
        } catch(NumberFormatException ex) {
        }

        String strCount = editNumberOfRecords.getText().toString();
        try {
            record.count = Integer.parseInt(strCount);
        } catch(NumberFormatException ex) {
        }

        record.periodTypeHHMMSS = spinnerPeriodList.getSelectedItemPosition();


    }

    /**
     * Preference keys. The three per-unit period keys are written by saveConfig but not read back
     * by loadConfig, which restores the period from RECORD_PERIOD and RECORD_PERIOD_TYPE.
     */
    public static final String RECORD_PLACE = "record_place";
    public static final String RECORD_DESCRIPTION = "record_description";
    public static final String RECORD_PERIOD = "record_period";
    public static final String RECORD_PERIOD_TYPE = "record_period_type";
    public static final String RECORD_PERIOD_HOUR = "record_period_hour";
    public static final String RECORD_PERIOD_MIN = "record_period_min";
    public static final String RECORD_PERIOD_SEC = "record_period_sec";
    public static final String RECORD_COUNT = "record_count";


    /**
     * Overwrites the record's place, description, period, period type and count; missing keys fall
     * back to place1, description1, period 1, the minute unit and a count of 1.
     */
    public void loadConfig() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if( prefs == null ) return;

        record.place = prefs.getString(RECORD_PLACE, "place1");
        record.description = prefs.getString(RECORD_DESCRIPTION, "description1");

        record.period = prefs.getInt(RECORD_PERIOD, 1);
        record.periodTypeHHMMSS = prefs.getInt(RECORD_PERIOD_TYPE, INDEX_MINUTE);
        record.count = prefs.getInt(RECORD_COUNT, 1);

    }

    /**
     * Reads the fields first so that what is written matches what the user sees; commit writes
     * synchronously.
     */
    public void saveConfig() {

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if( edit == null) return;

        readTexts();

        edit.putString(RECORD_PLACE,record.place);
        edit.putString(RECORD_DESCRIPTION,record.description);

        edit.putInt(RECORD_PERIOD,record.period);
        edit.putInt(RECORD_PERIOD_TYPE, record.periodTypeHHMMSS);

        // Splits the period into second, minute and hour values with only the selected unit
        // non-zero; for example period 3 with the hour unit stores sec 0, min 0 and hour 3.
        int periodSec = (record.periodTypeHHMMSS == INDEX_SEC) ? record.period : 0;
        int periodMin = (record.periodTypeHHMMSS == INDEX_MINUTE) ? record.period : 0;
        int periodHour = (record.periodTypeHHMMSS == INDEX_HOUR) ? record.period : 0;

        edit.putInt(RECORD_PERIOD_SEC, periodSec);
        edit.putInt(RECORD_PERIOD_MIN, periodMin);
        edit.putInt(RECORD_PERIOD_HOUR, periodHour);
        edit.putInt(RECORD_COUNT,record.count);

        edit.commit();
    }



    @Override
    public void onStart() {

        Log.d(toString(),"RecordsNewOptionsAct - onStart");

        super.onStart();

        refreshTexts();

    }


    @Override
    public synchronized void onResume() {

        Log.d(toString(),"RecordsNewOptionsAct - onResume");

        super.onResume();
    }

    @Override
    public void onDestroy() {

        Log.d(toString(),"RecordsNewOptionsAct - onDestroy");

        super.onDestroy();
    }

    @Override
    public void onStop() {

        Log.d(toString(),"RecordsNewOptionsAct - onStop");

        super.onStop();

        // Persists edits whenever the screen leaves view, including when the communication screen
        // opened by cmStartRecording covers it.
        saveConfig();
    }

    /**
     * Checks the period field against the unit currently selected in the spinner, not the one in
     * the record. Empty text, text Integer.valueOf cannot parse (including numbers beyond int
     * range) and a position outside the three units all give false. For example 60 fails with
     * minutes, and 25 fails with hours.
     */
    boolean checkPeriod() {

        int periodType = spinnerPeriodList.getSelectedItemPosition();

        String ed_text = editPeriodOfRecords.getText().toString();

        if( ed_text.isEmpty() == true )
            return false;

        int number;

        try {
            number = Integer.valueOf(ed_text);
        } catch(NumberFormatException ex){
            return false;
        }

        switch( periodType ) {

            case INDEX_SEC :
                if( number < MIN_SEC_PERIOD )
                    return false;
                if( number > MAX_SEC_PERIOD )
                    return false;
                break;

            case INDEX_MINUTE :

                if( number < MIN_MINUTE_PERIOD )
                    return false;
                if( number > MAX_MINUTE_PERIOD )
                    return false;

                break;

            case INDEX_HOUR :

                if( number < MIN_HOUR_PERIOD )
                    return false;
                if( number > MAX_HOUR_PERIOD )
                    return false;
                break;

            default: return false;
        }

        return true;
    }

    /**
     * Accepts counts from 1 to 2270 inclusive; empty or unparsable text such as 12a gives false.
     */
    boolean checkNumberOfRecord() {

        String ed_text = editNumberOfRecords.getText().toString();

        if( ed_text.isEmpty() == true )
            return false;

        int number;

        try {
            number = Integer.valueOf(ed_text);
        } catch(NumberFormatException ex){
            return false;
        }

        if( number < MIN_NUMBER_OF_RECORDS )
            return false;

        if( number > MAX_NUMBER_OF_RECORDS )
            return false;

        return true;

    }

    /**
     * Both checks run before saveConfig, so an invalid value shows a toast and neither writes
     * preferences nor opens the next screen.
     */
    public void cmStartRecording(View v) {

        if( checkPeriod() == false ) {
            Toast.makeText(this, R.string.invalid_number_in_the_period , Toast.LENGTH_SHORT).show();
            return;
        }

        if( checkNumberOfRecord() == false) {
            Toast.makeText(this, R.string.number_of_records_out_of_range , Toast.LENGTH_SHORT).show();
            return;
        }

        saveConfig();

        Bundle bundle = new Bundle();
        Intent callingActivityIntent = new Intent(RecordsNewOptionsAct.this, RecordsComunicationAct.class);

        callingActivityIntent.putExtra("request_code", RecordsComunicationAct.REQUEST_NEW_RECORD);
        // The bundle is empty, so request_code is the only extra passed on.
        callingActivityIntent.putExtras(bundle);

        startActivityForResult(callingActivityIntent, MESSAGE_GO_NEW_RECORD);

    }


    /**
     * RESULT_OK and RESULT_HAS_RECORDS are passed through to the caller and close this screen; any
     * other result, such as a cancel, leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for any other request code are ignored.
        switch(requestCode) {
            case MESSAGE_GO_NEW_RECORD:

                if( resultCode == RESULT_OK ) {

                    setResult(RESULT_OK);
                    finish();

                }

                if( resultCode == RecordT650.RESULT_HAS_RECORDS ) {

                    setResult(RecordT650.RESULT_HAS_RECORDS);
                    finish();

                }

                break;

        }

    }




}
