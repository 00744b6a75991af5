/*
 * Edits one kvcv value. Title, name and the recent value come from intent extras, and the allowed
 * range is Valve.DIRECT_KV_MIN to Valve.DIRECT_KV_MAX. cmOk parses the field, accepts comma or dot
 * as the decimal mark, rejects out-of-range or unparsable input with a toast, and returns the
 * value under "kvcv".
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetDirectKvAct extends Activity {
    TextView textViewTitle = null;  // objekt na formulari
    TextView textViewName = null;  // objekt na formulari
    TextView textViewRecent = null;  // objekt na formulari
    TextView textViewMin = null;  // objekt na formulari
    TextView textViewMax = null;  // objekt na formulari

    EditText editTextKv = null;  // objekt na formulari
    
    /**
     * Holds the incoming value, then the parsed value that cmOk returns.
     */
    private double kvcv;
    String kvStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "SetDirectKvAct - onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_direct_kv);
        Bundle extras = getIntent().getExtras();
        
        editTextKv = (EditText)findViewById(R.id.editTextKv);
        
        // Without extras, the labels stay unset and the edit field stays empty.
        if (extras != null) {
        	textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        	textViewName = (TextView)findViewById(R.id.textViewName);

            String title = extras.getString("title");
            String name = extras.getString("name");
        	textViewTitle.setText(title);
        	textViewName.setText(name);
        	kvcv=extras.getDouble("kvcv");
        	// String.format uses the default locale, so the field may show a comma decimal mark;
        	// cmOk turns it back into a dot.
        	kvStr = String.format("%.2f", kvcv);
        			
        	Log.i("dd", "Extra:" + kvStr);
        	editTextKv.setText(kvStr);

        	textViewRecent = (TextView)findViewById(R.id.textViewRecent);
        	textViewRecent.setText(R.string.recent);
        	// The recent value is shown with one decimal, while the field holds two.
        	textViewRecent.append(": " + String.format("%.1f", kvcv));
        	textViewMin = (TextView)findViewById(R.id.textViewMin);
        	textViewMin.setText(R.string.min);
        	textViewMin.append(": " + String.format("%.1f", Valve.DIRECT_KV_MIN));
        	textViewMax = (TextView)findViewById(R.id.textViewMax);
        	textViewMax.setText(R.string.max);
        	textViewMax.append(": " + String.format("%.1f", Valve.DIRECT_KV_MAX));
        }
    }

    @Override
    public void onStart() {
        Log.d(this.toString(), "SetDirectKvAct - onStart");
        super.onStart();
    }

    @Override
    synchronized public void onResume() {
        Log.d(this.toString(), "SetDirectKvAct - onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(this.toString(), "SetDirectKvAct - onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d(this.toString(), "SetDirectKvAct - onStop");
        super.onStop();
    }



    /**
     * An empty field returns without a result, leaving the activity open. "1,5" becomes "1.5" and
     * is parsed to 1.5. A value above the maximum or below the minimum, or text that does not
     * parse, shows a toast and keeps the activity open. Only a value within the range is put in
     * the result.
     */
    public void cmOk(View target) {
    	if (editTextKv.getText().toString().isEmpty()) return;
        Intent intent = new Intent();
        String valueStr = editTextKv.getText().toString();
        valueStr = valueStr.replace(',', '.');
        if (valueStr.length()>0)
        try {
        	kvcv=Double.valueOf(valueStr);
            if (kvcv > Valve.DIRECT_KV_MAX)
            {
            	Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            	return;
            } else if (kvcv < Valve.DIRECT_KV_MIN)
            {
            	Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            	return;
            }
        } catch(NumberFormatException nfe) {
        	Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
        	return;
        }
        // Returned under the same "kvcv" key the caller passed in.
        intent.putExtra("kvcv", kvcv);
        setResult(RESULT_OK, intent);
        finish(); // finish the activity
        return;
    }
    /**
     * Empties the field; a following cmOk then does nothing.
     */
    public void cmClear(View target)
    {
    	editTextKv.setText("");
    }

}
