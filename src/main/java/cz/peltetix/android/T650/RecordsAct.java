/*
 * Shows one measurement record in two tabs: header details, and a list with one row per recorded
 * item. The record comes from a file or from the device, and unit, medium and valve settings are
 * read from the default shared preferences into a RecordT650. Menu commands start child activities
 * (file picker, rename dialog, device communication), and their results come back in
 * onActivityResult, which loads, saves or decodes the record and then calls showRecord. showRecord
 * formats every item into five parallel string lists. The list adapter and the CSV and XLS
 * exporters both read these lists, so an export contains what the last showRecord call produced.
 * Files live in the Records and Export directories under the app's external files directory, and
 * the mail commands share them through FileProvider.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordsAct extends Activity {

    private static final String LOG_TAG = "DEBUG";
    /**
     * Request codes for startActivityForResult. Of these, onActivityResult handles only
     * SELECT_FILE_OPEN and RECORD_SAVE_AS; the other two codes it handles come from
     * RecordsComunicationAct.
     */
    private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    private static final int MESSAGE_GO_RECORD_SAVE_AS = 101;
    private static final int MESSAGE_GO_EXPORT_RECORD_CSV_AS = 103;
    private static final int MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS = 204;
    private static final int MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV = 104;
    private static final int MESSAGE_GO_EXPORT_RECORD_XLS_AS = 203;
	
    public static final int MESSAGE_RECORDS_FOR_DECODING = 1000;

    /**
     * Application context, set in onCreate. The mail methods pass it to
     * FileProvider.getUriForFile.
     */
    Context context;
    
    /**
     * Holds the app name string, set in onCreate.
     */
    public String DEVICE;
    
    /**
     * Holds the record header, the item array and the flow, pressure, temperature and medium unit
     * objects. It is created in onCreate before loadConfig, which writes settings into it.
     */
    private RecordT650 recordT650; 

	Fix12 fix12 = null;

    /**
     * Name of the current record file, set when a file is opened or saved. It stays null until
     * then. Export names are derived from it: null gives removeExtension "" and so an export named
     * ".csv" or ".xls".
     */
    private String fileName;

	/**
	 * Read by onPrepareOptionsMenu to enable the export and mail items. It is set after a file is
	 * picked to open, or after a device read returns RESULT_OK.
	 */
	boolean enabledExportMenu = false;
	
    private ListView listItems;
	private TextView textPlace;    
	private TextView textDate;    
	private TextView textDescription;    
	private TextView textValve;    
	private TextView textPresetting;    
	private TextView textMedium;    
	private TextView textTemperature;    
	private TextView textTemperatureCaption2;    
	private TextView textFileName;

	private TextView textDateCaption;    
	private TextView textTimeCaption;    
	private TextView textFlowCaption;    
	private TextView textPressureCaption;    
	private TextView textTemperatureCaption;    

	public Ubyte ubyte = new Ubyte();

	/**
	 * Parallel lists filled by showRecord, where the same index means the same recorded item. The
	 * exporters loop over listPressure.size(), and the adapter count comes from listFlow.
	 */
	List<String> listFlow = new ArrayList<String>();
	List<String> listPressure = new ArrayList<String>();
	List<String> listTemperature = new ArrayList<String>();
	List<String> listDate = new ArrayList<String>();
	List<String> listTime = new ArrayList<String>();
	
	TabHost tabHost;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records2);

        DEVICE = getString(R.string.app_name); 
        
        // A TabHost obtained with findViewById needs setup() before addTab can be called.
        tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup();
        
        // tab 1
        TabHost.TabSpec spec;
        spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.record));
        tabHost.addTab(spec);

        // tab 2
        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.record_items));
        tabHost.addTab(spec);
       
        // set black text color 
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			// Each tab indicator holds its label in a child view with the platform id
			// android.R.id.title.
			TextView textView = 
				    (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
			textView.setTextColor(getResources().getColor(R.color.colorBlack));
		}        
        
		// Must come before loadConfig, because loadConfig assigns fields of recordT650 and its
		// valve.
		recordT650 = new RecordT650(this);
		fix12 = new Fix12();
		
		// Runs before refreshTexts, so the column captions use the configured units.
		loadConfig();
		
		context = getApplicationContext();
    	
		textPlace = (TextView)findViewById(R.id.textViewPlace);
		textDate = (TextView)findViewById(R.id.textViewDate);
		textDescription = (TextView)findViewById(R.id.textViewDescription);
		textValve = (TextView)findViewById(R.id.textViewValve);
		textPresetting = (TextView)findViewById(R.id.textViewPresetting);
		textMedium = (TextView)findViewById(R.id.textViewMedium);
		textTemperature = (TextView)findViewById(R.id.textViewTemperature);
		textTemperatureCaption2 = (TextView)findViewById(R.id.textViewTemperatureCaption2);
		
		textFileName = (TextView)findViewById(R.id.textViewFileName);
		
	    textDateCaption = (TextView)findViewById(R.id.textDateCaption2); 
	    textTimeCaption= (TextView)findViewById(R.id.textTimeCaption); 
	    textFlowCaption= (TextView)findViewById(R.id.textFlowCaption); 
	    textPressureCaption= (TextView)findViewById(R.id.textPressureCaption); 
	    textTemperatureCaption = (TextView)findViewById(R.id.textTemperatureCaption);
	    
	    listItems = (ListView)findViewById(R.id.list);
		
		refreshTexts();
		
		// At this point the lists are still empty, so the item list starts with no rows until
		// showRecord builds a new adapter.
		listItems.setAdapter(new RecordsAdapter());
		
    }
    
    /**
     * Each numeric setting is stored as a string and parsed inside its own try block. A value that
     * fails to parse leaves that one field as it was, and the remaining settings still load. The
     * valve fields are assigned before loadValve is called, so it sees the configured
     * manufacturer, valve name and presetting.
     */
    public void loadConfig() {

    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	if (sharedPreferences == null) return;
    
    	recordT650.valve.manufacturerStr = 
    			sharedPreferences.getString("manufacturer", getString(R.string.default_manufacturer));
    	// In the default valve name, every '@' is replaced by a space before it is used.
    	recordT650.valve.valveFileStr = 
    			sharedPreferences.getString("valve", getString(R.string.default_valve).replace('@', ' '));
    	recordT650.valve.n = 
    			sharedPreferences.getFloat("presetting", Valve.PRESETTING_DEFAULT);
    	
    	recordT650.valve.loadValve();

    	// Assigned after loadValve, so this value holds whatever loadValve may have set.
    	recordT650.valve.isDirectKv = false;

    	try {
	   		String number = sharedPreferences.getString("pressure_unit", "2");
	        recordT650.pressure.unitIndex = Integer.valueOf(number);
    	} catch (Exception ex) {
    	}
	   	
    	try {
	   		String number = sharedPreferences.getString("flow_unit", "5");
	        recordT650.flow.unitIndex = Integer.valueOf(number);
    	} catch (Exception ex) {
    	}
    	
    	try {
	   		String number = sharedPreferences.getString("temperature_unit", "0");
	        recordT650.temperature.unitIndex = Integer.valueOf(number);
    	} catch (Exception ex) {
    	}
    	    	
    	try {
	   		String number = sharedPreferences.getString("medium", "0");
	        recordT650.medium.unitIndex = Integer.valueOf(number);
    	} catch (Exception ex) {
    	}
	   	
    	try {
	   		String number = sharedPreferences.getString("concentration", "25");
	        recordT650.concentration.value = Float.valueOf(number);
    	} catch (Exception ex) {
    	}
	   	

    	try {
	   		String number = sharedPreferences.getString("temperature", "20"); 
	        recordT650.temperature.value = Float.valueOf(number);
    	} catch (Exception ex) {
    	}
	   	
    }

    /**
     * Captions come from the unit objects, so after loadConfig they name the configured units
     * rather than fixed text.
     */
    public void refreshTexts() {
        textDateCaption.setText(R.string.date);
        textTimeCaption.setText(R.string.time);
         
        textFlowCaption.setText(recordT650.flow.captionStr());
        textPressureCaption.setText(recordT650.pressure.captionStr());
        textTemperatureCaption.setText(recordT650.temperature.captionStr());  
        textTemperatureCaption2.setText(recordT650.temperature.captionStr());
    }

    @Override
    public void onStop() {
    	super.onStop();
		Log.d(this.toString(), "on stop");
    }

    /**
     * Copies the header fields into the text views, then rebuilds all five item lists from the
     * first recordT650.count entries of records. It also runs after a failed open, so the views
     * show whatever recordT650 holds at that point.
     */
    public void showRecord() {
    	textPlace.setText(recordT650.place);
       	textDate.setText(recordT650.date);
    	textDescription.setText(recordT650.description);
    	textValve.setText(recordT650.valve.descriptionStr());
    	textPresetting.setText(recordT650.valve.presettingStr(false));
    	textMedium.setText(recordT650.medium.str(recordT650.concentration));
    	textTemperature.setText(recordT650.temperature.valueStr());
    	textFileName.setText(fileName);
    	
    	listFlow.clear();
    	listPressure.clear();
    	listTemperature.clear();
    	listDate.clear();
    	listTime.clear();
    	
    	// The flow, pressure and temperature objects serve as formatters. Each item's value is
    	// stored in them before valueStr is called; the record's own temperature is put back after.
    	double temperature = recordT650.temperature.value;
    	for (int i = 0; i < recordT650.count; i++) {
    		recordT650.flow.value = recordT650.records[i].flow;  
    		listFlow.add(recordT650.flow.valueStr());
    		recordT650.pressure.value = recordT650.records[i].pressure;  
    		listPressure.add(recordT650.pressure.valueStr());
    		recordT650.temperature.value = recordT650.records[i].temperature;  
    		listTemperature.add(recordT650.temperature.valueStr()); 
    		listDate.add(recordT650.records[i].date);
    		listTime.add(recordT650.records[i].time); 
    	}
    	recordT650.temperature.value = temperature;
    	
		// A new adapter is needed because RecordsAdapter takes its row count from a
		// listFlow.toArray() snapshot made when it is constructed.
		listItems.setAdapter(new RecordsAdapter());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_records, menu);	
        return true;
    }
    
   @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       // All five export and mail items share the one flag, so they are enabled or disabled
       // together.
       menu.findItem(R.id.itemRecordExportAsCsv).setEnabled(enabledExportMenu);
       menu.findItem(R.id.itemdExportAndMailRecordsAsCsv).setEnabled(enabledExportMenu);
       menu.findItem(R.id.itemRecordExportAsXls).setEnabled(enabledExportMenu);
       menu.findItem(R.id.itemdExportAndMailRecordsAsXls).setEnabled(enabledExportMenu);
       menu.findItem(R.id.itemMailRecord).setEnabled(enabledExportMenu);
       return true;
    }    
      
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Every command passes the focused view, but none of the cm methods read their view
    	// argument.
    	switch (item.getItemId()) {
    	   
    	case R.id.itemNewRecord:
    		cmNewRecord(getCurrentFocus());
    		return true;
    		
    	case R.id.itemReadRecord:
    		cmReadRecord(getCurrentFocus());
    		return true;
    		
    	case R.id.itemOpenRecord:
    		cmOpenRecord(getCurrentFocus());
    		return true;
    	
    	case R.id.itemRecordSaveAs:
    		cmRecordSaveAs(getCurrentFocus());
    		return true;
    	case R.id.itemMailRecord:
    		cmMailRecord(getCurrentFocus());
    		return true;
    		
    	case R.id.itemRecordExportAsCsv:
    		cmExportRecordAsCsv(getCurrentFocus());
    		return true;
    		
    	case R.id.itemdExportAndMailRecordsAsCsv:
    		cmExportAndMailRecordAsCsv(getCurrentFocus());
    		return true;

    	case R.id.itemRecordExportAsXls:
    		cmExportRecordAsXls(getCurrentFocus());
    		return true;
    		
    	case R.id.itemdExportAndMailRecordsAsXls:
    		cmExportAndMailRecordXls(getCurrentFocus());
    		return true;
    	    		
    	default:
    		return false;
    	}
    	
    }

    public void cmReadRecord(View view) {
    	// Creates the Records and Export directories before the read starts. The request code is
    	// sent both as an extra and as the result request code, so RecordsComunicationAct knows
    	// which operation to perform.
    	createDirs();
		Intent intent = new Intent(getBaseContext(), RecordsComunicationAct.class);
		intent.putExtra("request_code", RecordsComunicationAct.REQUEST_READ_RECORD); 
		startActivityForResult(intent, RecordsComunicationAct.REQUEST_READ_RECORD);
    }

  
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code. The device-read and new-record cases also act on the
        // RecordT650 result codes, besides RESULT_OK.
        switch (requestCode) {
	        case MESSAGE_GO_SELECT_FILE_OPEN:	// open file
	            if (resultCode == RESULT_OK) 
	            {
	            	if (data != null) 
	            	{
	            		// FileDialogAct returns the picked file both as a plain name and as a full
	            		// path.
	            		fileName = data.getStringExtra("file_name"); 
	            		String fileNameFull = data.getStringExtra("file_name_full");

            			// The plain name is tried first. When that fails, the full path is tried
            			// and isChanged is set to true whatever that second attempt returns.
            			boolean result = recordT650.loadRecord(fileName);
	                	if (result == false) {	// fall back to the full path
	                		result = recordT650.loadRecord(fileNameFull);
	                		recordT650.isChanged = true;
	                	}
	            		
	                	if (result == false) Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
	                	else Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
	                	
	            		showRecord();
	            		// Set even when opening failed, so the export items then work on the lists
	            		// showRecord just rebuilt.
	            		enabledExportMenu = true;
	            	}
	            }
	            break;
	        case MESSAGE_GO_RECORD_SAVE_AS:	// save record as
	            if (resultCode == RESULT_OK) 
	            {
	            	if (data != null) 
	            	{
	            		fileName = data.getStringExtra("name"); 
	            		// ".reco" is added unless the name ends with it: "site" and "site.2"
	            		// become "site.reco" and "site.2.reco".
	            		fileName = addExtension(fileName, ".reco");
	            		
	            		// RenameAct returns the name without the extension, so the handler re-adds
	            		// ".reco" before saving. The file name view is then updated whether or not
	            		// the save succeeded.
	            		if (recordT650.saveRecord(fileName)) 
	            			Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
	            		else 
	            			Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
	            		
	            		textFileName.setText(fileName);
	            	}
	            }
	            break;
	            
	       case RecordsComunicationAct.REQUEST_READ_RECORD:	// read record from device  
	            if (resultCode == RESULT_OK) 
	            {
	            	// The data has to be decoded into recordT650 before showRecord can format its
	            	// items.
	            	recordT650.decodeRecord();
	            	showRecord();
            		// A freshly read record goes straight into the save-as dialog; its result
            		// comes back under MESSAGE_GO_RECORD_SAVE_AS.
            		cmRecordSaveAs(getCurrentFocus());
	            	enabledExportMenu = true;
	            }
	            // RecordsComunicationAct gives these codes for reading failed, no records, and
	            // device still recording.
	            if (resultCode == RecordT650.RESULT_ERROR_READING) 
	            {
	            	showMessageBox(getString(R.string.read_record), getString(R.string.reading_record_failed));
	            }
	            
	            if (resultCode == RecordT650.RESULT_NO_RECORDS) 
	            {
	            	showMessageBox(getString(R.string.read_record), getString(R.string.no_records));
	            }
	            
	            if (resultCode == RecordT650.RESULT_HAS_RECORDS) 
	            {
	            	showMessageBox(getString(R.string.new_record), getString(R.string.device_is_recording_please_read_records_first));
	            }
	            break;
	            
	       case RecordsComunicationAct.REQUEST_NEW_RECORD:	// new record   
	    	   
	            // This is the same code as when reading: the device is still recording.
	            if (resultCode == RecordT650.RESULT_HAS_RECORDS) // device is recording, please read records first
	            {
	            	showMessageBox(getString(R.string.new_record), getString(R.string.device_is_recording_please_read_records_first));
	            }

	            if (resultCode == RESULT_OK) // new record was started 
	            {
	            	showMessageBox(getString(R.string.new_record), getString(R.string.new_record_was_started));
	            }
	                    	   
	    	   break;
	    }
	}
    
    /**
     * Modal-style message with a single OK button. Its listener is empty, so tapping OK or
     * cancelling only dismisses the dialog.
     */
    private void showMessageBox(String cap, String msg) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle(cap);
        alertDialogBuilder.setCancelable(true).setIcon(R.drawable.records);
        
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), 
        		new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // create alert dialog and show it
        AlertDialog alertDialog = alertDialogBuilder.create();	
        alertDialog.show();					            	
    }

    /**
     * Sends an export file from the Export directory as a mail attachment. The content URI comes
     * from FileProvider under the authority package name + ".provider", and the read-grant flag
     * lets the chosen mail app open it. If no app handles the chooser intent, a toast is shown
     * instead.
     */
    void mailExportRecord(String fileName) {
    
		String path = defaultExportPath() + fileName;

	    Intent emailIntent = new Intent();
    	emailIntent.setAction(Intent.ACTION_SEND);
    	emailIntent.setType("message/rfc822");
    	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); // recipients
		
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Records " + fileName); 
    	emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
        
    	File file = new File(path);
		// getUriForFile needs a provider declared with this authority whose paths cover the Export
		// directory.
		Uri url = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		
    	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
    
    	if (url != null) emailIntent.putExtra(Intent.EXTRA_STREAM, url);
    	
    	try {
    		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    	} catch (ActivityNotFoundException ex) {
    		Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show(); 
    	}
    
    }

	/**
	 * Same flow as mailExportRecord, but attaches the record file itself from the Records
	 * directory. cmMailRecord passes the current fileName.
	 */
	void mailRecord(String fileName) {
	    
		String path = defaultPath() + fileName;

	    Intent emailIntent = new Intent();
    	emailIntent.setAction(Intent.ACTION_SEND);
    	emailIntent.setType("message/rfc822");
    	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); // recipients
		
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Records " + fileName); 
    	emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
        
    	File file = new File(path);
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		
    	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
    
    	if (uri != null) emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    
    	try {
    		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    	} catch (ActivityNotFoundException ex) {
    		Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show(); 
    	}
    }
    
  
    /**
     * Appends ext only when it is missing: "site" with ".csv" becomes "site.csv", while "site.csv"
     * stays unchanged.
     */
    String addExtension(String s, String ext) {
    	if (!s.endsWith(ext)) return s + ext;
    	else return s; 
    }
    
    /**
     * Cuts at the last ".reco" found anywhere in the name: "site.reco" gives "site" and
     * "a.reco.bak" gives "a". A name that starts with ".reco" (index 0) is returned unchanged.
     */
    String removeExtension(String s) {      
    
    	if (s == null) return "";
        if (s == "") return ""; 
        
        int ii =  s.lastIndexOf(".reco");
                
    	if (ii > 0) return s.substring(0, ii);
    	else return s;
    }
    
    
    /**
     * RecordNewSelectionAct answers under REQUEST_NEW_RECORD. onActivityResult reports either that
     * a new record was started or that the device is still recording.
     */
    public void cmNewRecord(View view) {
    	createDirs();
		Intent intent = new Intent(getBaseContext(), RecordNewSelectionAct.class);
		startActivityForResult(intent, RecordsComunicationAct.REQUEST_NEW_RECORD);
    }

    /**
     * FileDialogAct opens in the Records directory with a "*.reco" filter. Its result arrives
     * under MESSAGE_GO_SELECT_FILE_OPEN with the file_name and file_name_full extras.
     */
    public void cmOpenRecord(View view) {
    	createDirs();
		Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
		intent.putExtra("default_path", baseRecordsDir());
		intent.putExtra("caption", getString(R.string.open_record));
		intent.putExtra("filter", "*.reco");

		startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
    }
 
    /**
     * The rename dialog is given the current name without ".reco": "site.reco" shows as "site".
     * The chosen name comes back under MESSAGE_GO_RECORD_SAVE_AS, where ".reco" is added again.
     */
    public void cmRecordSaveAs(View view) {
        Bundle b = new Bundle();
        Intent intent = new Intent(RecordsAct.this, RenameAct.class);

        b.putString("caption",		getString(R.string.save_record_as));
        b.putString("caption2",		getString(R.string.file_name));
        b.putString("name",			removeExtension(fileName));
        b.putString("directory", baseRecordsDir());
        b.putString("extension", "reco");
        intent.putExtras(b);
        startActivityForResult(intent, MESSAGE_GO_RECORD_SAVE_AS);
    }
 
    public void cmMailRecord(View view) {
    	mailRecord(fileName);
    }
    
    /**
     * Derives the export name from the record name, for example "site.reco" becomes "site.csv" in
     * the Export directory. A toast reports the result.
     */
    public void cmExportRecordAsCsv(View view) {
    	String csvFileName = addExtension(removeExtension(fileName), ".csv");
    	if (exportRecordAsCsv(csvFileName)) Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
		else Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();    	
    }
    
    public void cmExportRecordAsXls(View view) {
    	String xlsFileName = addExtension(removeExtension(fileName), ".xls");
    	
    	if (exportRecordAsXls(xlsFileName)) Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
		else Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();    	
    }
   
    /**
     * Mails the file only if the export returned true. A failed export shows no message here.
     */
    public void cmExportAndMailRecordAsCsv(View view) {
    	String csvFileName = addExtension(removeExtension(fileName), ".csv");
    	if (exportRecordAsCsv(csvFileName)) mailExportRecord(csvFileName);
    }

    public void cmExportAndMailRecordXls(View view) {
    	String xlsFileName = addExtension(removeExtension(fileName), ".xls");
    	if (exportRecordAsXls(xlsFileName)) mailExportRecord(xlsFileName);
    }
    
    /**
     * File.mkdirs returns false when the directory already exists, so this log line also appears
     * on calls after the first successful one.
     */
    private void createDirs() {
        File topDirectory = new File(this.getApplicationContext().getExternalFilesDir(null), "Records");
        if (!topDirectory.mkdirs()) Log.e(LOG_TAG, "Directory not created");
        
        topDirectory = new File(this.getApplicationContext().getExternalFilesDir(null), "Export");
        if (!topDirectory.mkdirs()) Log.e(LOG_TAG, "Directory not created");
    }
    
    /**
     * Paths are built as strings: the external files directory followed by "/Records/" or
     * "/Export/", and callers append a bare file name.
     */
    public String defaultPath() {
    	
		return baseRecordsDir() + "/";
	}
    
    
    private String baseDir() {
    	return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }
    
    private String baseRecordsDir() {
    	return baseDir() + "/Records";
    }
    
    private String baseExportDir() {
    	return baseDir() + "/Export";
    }
    
    private String defaultExportPath() {
    	return baseExportDir() + "/";
	}
    

    /**
     * Writes a tab-separated file: a header row with the date, time and unit captions, then one
     * row per item from the formatted lists. The values therefore carry the display units and
     * formatting that showRecord produced. The quote character '\0' is the opencsv no-quote
     * setting, so fields are written without surrounding quotes. Any IOException makes the method
     * return false.
     */
    boolean exportRecordAsCsv(String fileName) {
		CSVWriter csv;
		
		try {
			
			String path = defaultExportPath() + fileName;
			
			csv = new CSVWriter(new FileWriter(path), '\t', '\0', '"', "\n");
    	
			String[] header = {"", "", "", "", ""};
	
			header[0] = getResources().getText(R.string.date).toString();
			header[1] = getResources().getText(R.string.time).toString();
			header[2] = recordT650.flow.captionStr();
			header[3] = recordT650.pressure.captionStr();
			header[4] = recordT650.temperature.captionStr();
			
			csv.writeNext(header);
	    
			for (int i = 0; i < listPressure.size(); i++) {
				String[] row = {"", "", "", "", ""};
	  
			    row[0] = listDate.get(i);
			    row[1] = listTime.get(i);
			    row[2] = listFlow.get(i);
			    row[3] = listPressure.get(i);
			    row[4] = listTemperature.get(i);
	
			    csv.writeNext(row);
			}      
    
			// Closing flushes the FileWriter. Until then, rows may sit in its buffer.
			csv.close();
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Writes the same header and rows as the CSV export, with every cell as a text label and
     * writeNewLine ending each row. xlsWriteStart has to succeed before any cell is written, and
     * xlsWriteEnd is called before close. Returns false if the start fails or an IOException
     * occurs.
     */
    boolean exportRecordAsXls(String fileName) {
   		
		try {
			
			File path = new File(defaultExportPath(),fileName); 
			FileOutputStream fileOut = new FileOutputStream(path);
			XLSWriter xls = new XLSWriter(fileOut);
						
			if (!xls.xlsWriteStart()) { xls.close(); return false; }
			
			xls.writeNextLabel(getResources().getText(R.string.date).toString());
			xls.writeNextLabel(getResources().getText(R.string.time).toString());
			xls.writeNextLabel(recordT650.flow.captionStr());
			xls.writeNextLabel(recordT650.pressure.captionStr());
			xls.writeNextLabel(recordT650.temperature.captionStr());
	
			xls.writeNewLine();
			
			for (int i = 0; i < listPressure.size(); i++) {
			    xls.writeNextLabel(listDate.get(i));
			    xls.writeNextLabel(listTime.get(i));
			    xls.writeNextLabel(listFlow.get(i));
			    xls.writeNextLabel(listPressure.get(i));
			    xls.writeNextLabel(listTemperature.get(i));
			    xls.writeNewLine();
			}
			xls.xlsWriteEnd();
			xls.close();
    	
			return true;
    	
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    }

    // list adapter showing one row per recorded item
    class RecordsAdapter extends ArrayAdapter {
    	RecordsAdapter() {
    		// The row count is fixed by the listFlow snapshot taken here. Later changes to the
    		// lists do not change the count until a new adapter is set.
    		super(RecordsAct.this, R.layout.record_item_view, listFlow.toArray());
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ViewWrapper wrapper;

    		if (row == null) {
    			row = getLayoutInflater().inflate(R.layout.record_item_view, parent, false);
    			wrapper = new ViewWrapper(row);
    			row.setTag(wrapper);
    		} else {
    			wrapper = (ViewWrapper) row.getTag();
    		}

    		wrapper.getDate().setText(recordT650.records[position].date);
    		wrapper.getTime().setText(recordT650.records[position].time);
    		wrapper.getFlow().setText(listFlow.get(position));
    		wrapper.getPressure().setText(listPressure.get(position));
    		wrapper.getTemperature().setText(listTemperature.get(position));

    		return row;
    	}
    }

    // caches the text views of one list row
    class ViewWrapper {
    	TextView textDate = null;
    	TextView textTime = null;
    	TextView textFlow = null;
    	TextView textPressure = null;
    	TextView textTemperature = null;
    	View base;

    	ViewWrapper(View base) {
    		this.base = base;
    	}

    	/**
    	 * Each getter looks up its view on first use only and then returns the cached reference
    	 * for later bindings of the same row.
    	 */
    	TextView getDate() {
    		if (textDate == null) textDate = (TextView)base.findViewById(R.id.textDate);
    		return textDate;
    	}

    	TextView getTime() {
    		if (textTime == null) textTime = (TextView)base.findViewById(R.id.textTime);
    		return textTime;
    	}

    	TextView getFlow() {
    		if (textFlow == null) textFlow = (TextView)base.findViewById(R.id.textFlow);
    		return textFlow;
    	}

    	TextView getPressure() {
    		if (textPressure == null) textPressure = (TextView)base.findViewById(R.id.textPressure);
    		return textPressure;
    	}

    	TextView getTemperature() {
    		if (textTemperature == null) textTemperature = (TextView)base.findViewById(R.id.textTemperature);
    		return textTemperature;
    	}
    }
}
