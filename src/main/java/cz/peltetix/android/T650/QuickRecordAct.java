/*
 * Shows one measurement (pressure, flow, requested flow and valve settings) and, on confirmation,
 * appends it as a QuickRecord element to an XML file in the QuickRecords folder of the app's
 * external files directory. onCreate binds the views, then setupFirst fills the valve, flow and
 * pressure objects from the launching intent, stamps the date and time, overlays saved preferences
 * and shows everything. The buttons open helper activities, and onActivityResult writes their
 * answers back, redraws and saves preferences. Saving writes a new UTF-16 file with an All root,
 * or writes the record to append.tmp and splices it in before the existing closing All tag.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class QuickRecordAct extends Activity {

    private static final String LOG_TAG = "DEBUG";
    String version = "1.0";
    /**
     * Filled from the app_name string in setupFirst and written as the Device element of each
     * record.
     */
    String device; // v onCreate

    // dalsi promenne
    Context context; // v onCreate
    /**
     * dateStr and timeStr are set only by actualizeCalendar, which runs once in setupFirst, so a
     * record carries the time the screen was opened, not when OK was pressed.
     */
    String dateStr = "";
    String timeStr = "";
    String filename; // v onCreate
    /**
     * Copied from the edit box by readTexts; it must be read before saveConfig or saveQuickRecord,
     * or typed text would be lost.
     */
    String description = "";

    // implicitni soubor rychlych zaznamu
    public static final String QUICK_RECORD_FILENAME_DEFAULT = "1.qrec";
    /**
     * Preference key for the last used file name; QUICK_RECORD_FILENAME_DEFAULT is the fallback
     * when none is stored.
     */
    public static final String QUICK_RECORD_FILENAME = "quick_record_filename";
    public static final String QUICK_RECORD_DESCRIPTION_DEFAULT = "";
    public static final String QUICK_RECORD_DESCRIPTION = "quick_record_description";

    // ridici konstanty pro aktivity volane touto aktivitou
    public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105;
    public static final String REQUESTED_FLOW = "requested_flow";
    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;

    // konstanty pro ukladani do Bundle
    public static final String PRESSURE = "pressure";
    public static final String FLOW     = "flow";
    public static final String FLOW_INDEX     = "flow_index";
    public static final String MANUFACTURER = "manufacturer";
    public static final String VALVE_FILE   = "valve";
    public static final String CONNECTION_TYPE = "connection_type"; // 12 nebo 22
    public static final String PRESETTING   = "presetting";
    public static final String INITIAL_PRESETTING = "initial_presetting";
    public static final int MESSAGE_GO_SELECT_FILENAME = 110;

    // UI objekty
    private TextView textViewCaption;
    private TextView textViewPressureCaption;
    private TextView textViewPressure;
    private TextView textViewFlowCaption;
    private TextView textViewFlow;
    private TextView textViewRequestedFlowCaption;
    private TextView textViewRequestedFlow;
    private Button   buttonChangeRequestedFlow;
    private TextView textViewFlowDevianceCaption;
    private TextView textViewFlowDeviance;
    private TextView textViewValveCaption;
    private TextView textViewValve;
    private TextView textViewPresettingCaption;
    private TextView textViewPresetting;
    private TextView textViewInitialPresettingCaption;
    private TextView textViewInitialPresetting;
    private Button   buttonChangeInitialPresetting;
    private TextView textViewDateAndTime;
    private TextView textViewDescriptionCaption;
    private EditText editTextDescription;
    private TextView textViewFilename;
    private Button   buttonSelectFilename;
    private Button   buttonOk;

    // komunikacni a scitaci objekty
    private Valve valve;
    private Flow flow;
    private Pressure pressure;




    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.quick_record);
        Log.d(this.toString(), "on create");
        initUI();
        setupFirst();

    }


    void initUI() {
        // objekty hlavniho layoutu
        textViewCaption            = (TextView) findViewById(R.id.textViewCaption);
        textViewPressureCaption    = (TextView) findViewById(R.id.textViewPressureCaption);
        textViewPressure           = (TextView) findViewById(R.id.textViewPressure);
        textViewFlowCaption        = (TextView) findViewById(R.id.textViewFlowCaption);
        textViewFlow               = (TextView) findViewById(R.id.textViewFlow);

        textViewRequestedFlowCaption = (TextView) findViewById(R.id.textViewRequestedFlowCaption);
        textViewRequestedFlow        = (TextView) findViewById(R.id.textViewRequestedFlow);
        buttonChangeRequestedFlow    = (Button) findViewById(R.id.buttonChangeRequestedFlow);

        textViewFlowDevianceCaption = (TextView) findViewById(R.id.textViewFlowDevianceCaption);
        textViewFlowDeviance        = (TextView) findViewById(R.id.textViewFlowDeviance);

        textViewValveCaption            = (TextView) findViewById(R.id.textViewValveCaption);
        textViewValve               = (TextView) findViewById(R.id.textViewValve);

        textViewPresettingCaption   = (TextView) findViewById(R.id.textViewPresettingCaption);
        textViewPresetting          = (TextView) findViewById(R.id.textViewPresetting);

        textViewInitialPresettingCaption   = (TextView) findViewById(R.id.textViewInitialPresettingCaption);
        textViewInitialPresetting          = (TextView) findViewById(R.id.textViewInitialPresetting);
        buttonChangeInitialPresetting    = (Button) findViewById(R.id.buttonChangeInitialPresetting);

        textViewDateAndTime     = (TextView) findViewById(R.id.textViewDateAndTime);

        textViewDescriptionCaption  = (TextView) findViewById(R.id.textViewDescriptionCaption);
        editTextDescription         = (EditText) findViewById(R.id.editTextDescription);

        textViewFilename            = (TextView) findViewById(R.id.textViewFilename);
        buttonSelectFilename        = (Button) findViewById(R.id.buttonSelectFilename);

        buttonOk        = (Button) findViewById(R.id.buttonOk);
    }


    /**
     * Order matters: context must be set before actualizeCalendar, which passes it to
     * is24HourFormat, and loadConfig runs after the intent extras are read, so a stored requested
     * flow, initial presetting, description and file name replace the values from the intent.
     */
    private void setupFirst() {
        valve = new Valve(this);
        flow = new Flow(this);
        pressure = new Pressure(this);
        filename = QUICK_RECORD_FILENAME_DEFAULT;
        context = getApplicationContext();
        device = context.getString(R.string.app_name);


        // nacteni definice ventilu
        if ((getIntent().hasExtra(MANUFACTURER)) &&
                (getIntent().hasExtra(VALVE_FILE))) {
            valve.manufacturerStr    = getIntent().getStringExtra(MANUFACTURER);
            valve.valveFileStr       = getIntent().getStringExtra(VALVE_FILE);
            valve.connectionType     = getIntent().getIntExtra(CONNECTION_TYPE, Valve.CONNECTION_TYPE_DEFAULT);
            valve.loadValve();
            valve.isDirectKv = getIntent().getBooleanExtra("is_direct_kv", false);
            valve.directKv   = getIntent().getDoubleExtra("direct_kv", 1.0);
        }
        // Each optional extra passes the current value as its default, so a missing or mistyped
        // extra leaves the object's own value unchanged.
        if (getIntent().hasExtra(PRESETTING)) {
            valve.n  = getIntent().getDoubleExtra(PRESETTING, valve.n);
        }
        if (getIntent().hasExtra(PRESSURE)) {
            pressure.value  = getIntent().getDoubleExtra(PRESSURE, pressure.value);
        }
        if (getIntent().hasExtra(FLOW)) {
            flow.value  = getIntent().getDoubleExtra(FLOW, flow.value);
        }
        if (getIntent().hasExtra(REQUESTED_FLOW)) {
            flow.requestedValue  = getIntent().getDoubleExtra(REQUESTED_FLOW, flow.requestedValue);
        }
        actualizeCalendar();
        loadConfig();

        refreshTexts();

        // nenabiha klavesnice at zobrazime cely obsah
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Redraws every view from the valve, flow and pressure objects and the activity fields; called
     * after setup and after each helper activity returns a result.
     */
    public void refreshTexts() {
        textViewPressureCaption.setText(pressure.captionStr());
        textViewPressure.setText(pressure.valueStr());
        textViewFlowCaption.setText(flow.captionStr());
        textViewFlow.setText(flow.valueStr());

        textViewRequestedFlowCaption.setText(flow.captionStr(getString(R.string.requested_flow)));
        textViewRequestedFlow.setText(flow.requestedFlowValueStr());
        textViewFlowDevianceCaption.setText(getString(R.string.deviance));
        textViewFlowDevianceCaption.append(" [%]");
        textViewFlowDeviance.setText(flow.lambdaValueStr());
        textViewValve.setText(valve.descriptionStr());
        textViewPresetting.setText(valve.presettingStr(false));

        // postupne nastavime prednastaveni pro inicialni prednastaveni na n-initial - pouzijeme valve.n
        valve.backupPresetting();
        valve.n = valve.nInitial;
        // a upravime podle extremnich hodnot
        valve.checkN();
        textViewInitialPresetting.setText(valve.presettingStr(false));
        valve.restorePresetting();




        textViewDateAndTime.setText(getDateTimeFromCalendar());
        editTextDescription.setText(description);
        textViewFilename.setText(filename);
        // With a direct Kv value there is no initial presetting to change, so its button is
        // removed from the layout rather than just hidden.
        buttonChangeInitialPresetting.setVisibility(valve.isDirectKv ?
                View.GONE :
                View.VISIBLE);
    }






    // ...........................  Prace s tlacitky - ridici logika ........

    public void cmOk(View v) {
        // Order: take the description from the edit box, persist preferences, make sure the folder
        // exists, then write. Only a successful write returns RESULT_OK and closes the screen; on
        // failure the screen stays open with no message.
        readTexts();

        // ulozit udaje do konfigurace
        saveConfig();
        createDirs();
        boolean backtoPrevious = saveQuickRecord(filename);
        if (backtoPrevious)   {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }



    void actualizeCalendar() {
        GregorianCalendar kalendar = new GregorianCalendar();

        //................................. datum
        SimpleDateFormat sdfd = new SimpleDateFormat("dd MMMM yyyy");
        sdfd.setTimeZone(TimeZone.getDefault());
        this.dateStr = sdfd.format(kalendar.getTime());

        //................................. cas
        String timeFormat;
        boolean is24Setting = DateFormat.is24HourFormat(context);
        // Follows the device's 12/24-hour setting: 14:05:09 in 24-hour mode, 02:05:09 PM
        // otherwise.
        if (is24Setting) {
            timeFormat = "HH:mm:ss";
        }
        else {
            timeFormat = "hh:mm:ss a";
        }

        SimpleDateFormat sdft = new SimpleDateFormat(timeFormat);
        sdft.setTimeZone(TimeZone.getDefault());
        timeStr = sdft.format(kalendar.getTime());
    }

    String getDateTimeFromCalendar() {
        return this.dateStr + " " + this.timeStr;
    }




    void readTexts() {
        description = editTextDescription.getText().toString();
    }


    /**
     * Sends the current requested flow and the flow unit index; the answer comes back in
     * onActivityResult under MESSAGE_GO_SET_REQUESTED_FLOW.
     */
    public void cmSetRequestedFlow(View v) {
        readTexts();

        Bundle b = new Bundle();

        Intent i;
        i = new Intent(this, SetRequestedFlowAct.class);
        // flow
        b.putDouble(FLOW, flow.requestedValue);
        b.putInt(FLOW_INDEX, flow.unitIndex);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_SET_REQUESTED_FLOW);
    }//cmSetRequestedFlow

    /**
     * RenameAct receives two captions and the current name and is expected to return the chosen
     * name under the same "name" key.
     */
    public void cmSelectFilename(View v) {
        readTexts();

        Bundle b = new Bundle();

        Intent i;
        i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.quick_record));
        b.putString("caption2", getString(R.string.select_file_name));
        b.putString("name", filename);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_SELECT_FILENAME);
    }//cmSelectFilename


    /**
     * Passes nInitial with the valve's presetting limits and identity so the helper screen can
     * offer only values for this valve.
     */
    public void cmSetInitialPresetting(View v) {
        readTexts();

        Bundle b = new Bundle();

        Intent i;
        i = new Intent(this, ChangePresettingAct.class);
        b.putDouble(PRESETTING, valve.nInitial);
        b.putDouble("min_presetting", valve.nMin);
        b.putDouble("max_presetting", valve.nMax);
        b.putString(MANUFACTURER, valve.manufacturerStr);
        b.putString(VALVE_FILE, valve.valveName());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_CHANGE_PRESETTING);
    }//cmSetInitialPresetting


    /**
     * Each branch acts only on RESULT_OK with non-null data; on cancel nothing changes. Every
     * accepted result is saved to preferences at once, so it survives even if OK is never pressed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MESSAGE_GO_SET_REQUESTED_FLOW) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                flow.requestedValue  = data.getDoubleExtra(FLOW, flow.requestedValue);
                refreshTexts();
                saveConfig();
            }
        }
        else if (requestCode == MESSAGE_GO_CHANGE_PRESETTING) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                valve.nInitial = data.getDoubleExtra(PRESETTING, valve.nInitial);
                refreshTexts();
                saveConfig();
            }
        }
        else if (requestCode == MESSAGE_GO_SELECT_FILENAME) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                filename = data.getStringExtra("name");
                // Guarantees the .qrec suffix; for example "site" becomes "site.qrec" before it is
                // shown and stored.
                filename = addExtension(filename, ".qrec");
                textViewFilename.setText(filename);
                saveConfig();
            }
        }
    }// onActivityResult

    /**
     * Adds ext unless the name ends with it. "site" and "a.b" become "site.qrec" and "a.b.qrec",
     * while "site.qrec" stays as it is.
     */
    String addExtension(String s, String ext) {
        String s2;
        if (!s.endsWith(ext)) {
            s2 = s + ext;
        }
        else {
            s2 = s;
        }
        return s2;
    }

    /**
     * Returns false on any exception, including a failed append, and true once the record is in
     * place. For an existing file only the QuickRecord element goes to append.tmp, with no XML
     * declaration and no All start tag, because the file already has them.
     */
    boolean saveQuickRecord(String filename) {
        String dest    = defaultPath();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlSerializer serializer = factory.newSerializer();
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // zjistime, zda soubor existuje
            File file1 = new File(dest + filename);
            boolean fileExists = file1.exists();
            FileOutputStream fOutputStream;
            if (fileExists)  {
                // zaznam se zapise do pomocneho xml souboru, ktery pak pripojime k puvodnimu souboru
                fOutputStream = new FileOutputStream(new File(dest + "append.tmp"));
            }
            else {
                // soubor neexistuje a tak bude kodovan v UTF-16
                fOutputStream = new FileOutputStream(file1);
            }
            // The record is written as UTF-16 for both new files and the temporary part, so the
            // bytes appended by joinFile match the existing file's encoding.
            serializer.setOutput(fOutputStream,"UTF-16");

            if (! fileExists) {
                serializer.startDocument("UTF-16", true);
                serializer.startTag("", "All");
            }

            serializer.startTag("", "QuickRecord");

            serializer.startTag("", "Device");
            serializer.text(device);
            serializer.endTag("", "Device");

            serializer.startTag("", "Version");
            serializer.text(version);
            serializer.endTag("", "Version");

            serializer.startTag("", "Description");
            serializer.text(description);
            serializer.endTag("", "Description");

            serializer.startTag("", "Pressure");
            serializer.text(Double.toString(pressure.value));
            serializer.endTag("", "Pressure");

            serializer.startTag("", "Flow");
            serializer.text(Double.toString(flow.value));
            serializer.endTag("", "Flow");

            serializer.startTag("", "Requested_Flow");
            serializer.text(Double.toString(flow.requestedValue));
            serializer.endTag("", "Requested_Flow");

            serializer.startTag("", "Manufacturer");
            serializer.text(valve.manufacturerStr);
            serializer.endTag("", "Manufacturer");

            serializer.startTag("", "Valve_File");
            serializer.text(valve.valveFileStr);
            serializer.endTag("", "Valve_File");

            serializer.startTag("", "Connection_Type");
            serializer.text(Integer.toString(valve.connectionType));
            serializer.endTag("", "Connection_Type");

            serializer.startTag("", "Init_Presetting");
            serializer.text(Double.toString(valve.nInitial));
            serializer.endTag("", "Init_Presetting");

            serializer.startTag("", "Presetting");
            serializer.text(Double.toString(valve.n));
            serializer.endTag("", "Presetting");

            serializer.startTag("", "IsDirectKv");
            serializer.text(valve.isDirectKv ?
                    "1" :
                    "0");
            serializer.endTag("", "IsDirectKv");

            serializer.startTag("", "DirectKv");
            serializer.text(Double.toString(valve.directKv));
            serializer.endTag("", "DirectKv");

            serializer.startTag("", "Date");
            serializer.text(dateStr);
            serializer.endTag("", "Date");

            serializer.startTag("", "Time");
            serializer.text(timeStr);
            serializer.endTag("", "Time");

            serializer.endTag("", "QuickRecord");
            // endDocument closes every open tag, so for a new file it also writes the closing All
            // tag after the record.
            serializer.endDocument();
            fOutputStream.close();
            // pokud soubor existoval, pripojime k nemu novy zaznam
            if (fileExists) {
                // A failed append returns false, as a failed write does.
                if (!joinFile(dest + filename, dest + "append.tmp")) return false;
            }
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }//saveQuickRecord



    /**
     * Splices append.tmp into the destination: first cut the trailing closing tag, then append the
     * temporary bytes in 64 KiB chunks, then write a newline and the closing tag again. append.tmp
     * is deleted only when all of this succeeds.
     */
    boolean joinFile(String filenameDest, String filenameTmp) {
        // Nothing is copied when the closing tag was not found and removed.
        if (!deleteLastLineWithAll(filenameDest)) return false; //zajistim offset ke spravnemu misti
        try {
            final FileInputStream in = new FileInputStream(new File(filenameTmp));
            byte[] buffer = new byte[65536];
            int n;

            String endStr = "\n</All>";
            // Java's UTF-16 encoder puts a two-byte byte order mark before big-endian text, so
            // copying from index 2 leaves the 14 bytes of newline plus "</All>" without a mark.
            byte[] bendstr = (new String(endStr)).getBytes(Charset.forName("UTF-16"));
            // bez BOM
            byte[] endBytes = Arrays.copyOfRange(bendstr, 2, bendstr.length);

            File outFile= new File(filenameDest);
            final FileOutputStream out_file = new FileOutputStream(outFile, true);


            while ((n = in.read(buffer)) > 0) { //read
                out_file.write(buffer ,0, n);//write
                out_file.flush();
            }
            in.close(); //close stream
            out_file.write(endBytes);
            out_file.close(); //close stream
            File fileFrom = new File(filenameTmp);
            fileFrom.delete();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the last 12 bytes spell "</All>" and have been cut off with the 2
     * bytes before them. A file shorter than 12 bytes makes the seek or read throw, which gives
     * false.
     */
    boolean deleteLastLineWithAll(String io_filename) {
        try {
            RandomAccessFile f = new RandomAccessFile(io_filename, "rw");

            // posuneme se na poslednich 12 bytu - tam ocekavame "</All>" v UTF-16
            long idxAll = f.length() - 12;
            f.seek(idxAll);
            // projdu znaky
            boolean isSeq = true;
            for(int i=0; i < "</All>".length(); i++) {
                int b1  = f.readByte(); // znak 2bytovy, ale vzdy ma jednou hodnotu 0 a za nim znak
                int b2  = f.readByte();
                byte c = "</All>".getBytes()[i];
                // A character matches if either of its two bytes equals the ASCII code, so both
                // big- and little-endian files pass; the zero byte of each pair is simply ignored.
                if ((b1!=c)&&(b2!=c)) {
                    isSeq = false;
                    break;
                }
            }
            if (isSeq) {
                // odrizneme i predchazejici odradkovani
                f.setLength(idxAll - 2);
            }
            else {
                f.close();
                return false;
            }
            f.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }




    // funkce pro zakladni nacteni stavu ventilu
    public void loadConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp == null) { return; }

        valve.nInitial = sp.getFloat(INITIAL_PRESETTING, Valve.PRESETTING_DEFAULT);
        valve.checkNInitial();

        try {
            String flowStr = sp.getString("T650_requested_flow", "0.0");
            // The requested flow is stored by saveConfig as a Double string but read back here as
            // a Float.
            flow.requestedValue = Float.valueOf(flowStr);
        } catch (Exception e) {}

        try {
            String unitStr = sp.getString("pressure_unit", "5");
            pressure.unitIndex = Integer.valueOf(unitStr);
        } catch (Exception e) {}

        try {
            String unitStr = sp.getString("flow_unit", "5");
            flow.unitIndex = Integer.valueOf(unitStr);
        } catch (Exception e) {}

        description = sp.getString(QUICK_RECORD_DESCRIPTION,
                QUICK_RECORD_DESCRIPTION_DEFAULT);

        // The value stored here replaces the default file name set in setupFirst; that default is
        // used only when nothing is stored yet.
        filename = sp.getString(QUICK_RECORD_FILENAME,
                QUICK_RECORD_FILENAME_DEFAULT);

    }//loadConfig


    // funkce pro zakladni zapsani stavu ventilu
    public void saveConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) { return; }

        editor.putString("T650_requested_flow", Double.toString(flow.requestedValue));
        editor.putFloat(INITIAL_PRESETTING, (float)valve.nInitial);
        editor.putString(QUICK_RECORD_DESCRIPTION, description);
        editor.putString(QUICK_RECORD_FILENAME, filename);

        editor.commit();

    }//saveConfig


    // adresar pro ukladani souboru zaznamu
    private void createDirs() {
        File mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(null), "QuickRecords");


        // Create the storage directory if it does not exist
        if (! mediaStorageDir.mkdirs()){
            Log.e(LOG_TAG, "Directory not created");
        }


    }


    // zakladni adresar aplikace
    private String baseDir() {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    // implicitni adresar zaznamu
    private String baseRecordsDir() {
        return baseDir() + "/QuickRecords";
    }

    /**
     * Ends with a slash so callers can append a bare file name, as saveQuickRecord does for the
     * record file and append.tmp.
     */
    public String defaultPath() {
        return baseRecordsDir() + "/";
    }



}
