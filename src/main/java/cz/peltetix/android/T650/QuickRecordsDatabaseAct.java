/*
 * Shows a saved quick-record file as a ten-column list, and exports or mails it. On creation it
 * reads preferences into shared Valve, Flow and Pressure objects, sets the column captions, then
 * loads the last used file. Later files are picked through FileDialogAct, and export names come
 * back from RenameAct through onActivityResult. Loading parses XML into one reused QuickRecordItem
 * and the activity's Valve, and each closing QuickRecord element formats those values into ten
 * parallel string lists. The list adapter, the CSV writer and the XLS writer all read a row from
 * every list by the same index, so the lists must stay equal in length.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class QuickRecordsDatabaseAct extends Activity
{
    private final static String LOG_TAG = "DEBUG";
    private TextView textViewDescription;
    private TextView textViewRequestedFlow;
    private TextView textViewFlow;
    private TextView textViewDeviance;
    private TextView textViewValve;
    private TextView textViewInitialPresetting;
    private TextView textViewPresetting;
    private TextView textViewDate;
    private TextView textViewTime;
    private TextView textViewPressure;
    private ListView listItems;
    String version = "1.0";
    /**
     * Application context set in setupFirst; the mail methods pass it to FileProvider.
     */
    Context context;
    /**
     * Current record name, from preferences or from the file dialog. It is the base for suggested
     * export names and the file that cmSendRecord mails.
     */
    String fileName;
    String device;
    /**
     * Valve, Flow and Pressure are shared, mutable state: loadRecord writes their fields and
     * addItemToLists formats the row's strings from them.
     */
    Valve valve = null;
    Flow flow = null;
    Pressure pressure = null;
    QuickRecordItem quickRecordItem = null;
    /**
     * Read by onPrepareOptionsMenu; set only after a file has been loaded or picked.
     */
    boolean enabledExportMenu = false;

    // messages
    private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which
     * dialog is answering.
     */
    private static final int MESSAGE_GO_EXPORT_RECORD_CSV_AS = 103;
    private static final int MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV = 104;
    private static final int MESSAGE_GO_EXPORT_RECORD_XLS_AS = 203;
    private static final int MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS = 204;

    /**
     * One list per column, one entry per record row. addItemToLists appends to all ten and
     * clearLists empties all ten, which keeps them the same length.
     */
    List<String> listDescription = new ArrayList<String>();
    List<String> listRequestedFlow = new ArrayList<String>();
    List<String> listFlow = new ArrayList<String>();
    List<String> listDeviance = new ArrayList<String>();
    List<String> listValve = new ArrayList<String>();
    List<String> listInitialPresetting = new ArrayList<String>();
    List<String> listPressetting = new ArrayList<String>();
    List<String> listDate = new ArrayList<String>();
    List<String> listTime = new ArrayList<String>();
    List<String> listPressure = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_records_database);

        Log.d(this.toString(), "on create");

        valve = new Valve(this);
        flow = new Flow(this);
        pressure = new Pressure(this);
        quickRecordItem = new QuickRecordItem();

        // setupFirst loads the config before captions are built. The first showRecord binds an
        // adapter over the empty lists, so the view has one even if openLastFile fails to load.
        setupFirst();

        refreshTexts();

        showRecord();
        openLastFile();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_quick_records_database, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The four export items stay greyed until a file has been loaded. Open and send are not
        // toggled here.
        menu.findItem(R.id.itemRecordExportAsCsv).setEnabled(enabledExportMenu);
        menu.findItem(R.id.itemdExportAndMailRecordsAsCsv).setEnabled(enabledExportMenu);
        menu.findItem(R.id.itemRecordExportAsXls).setEnabled(enabledExportMenu);
        menu.findItem(R.id.itemdExportAndMailRecordsAsXls).setEnabled(enabledExportMenu);
        return true;
    }

    public void loadConfig()
    {
        // Restores the valve, the presetting, the last file name and the unit indexes from the
        // default shared preferences.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings == null)
            return;

        valve.manufacturerStr = settings.getString("manufacturer", getString(R.string.default_manufacturer));
        valve.valveFileStr = settings.getString("valve", getString(R.string.default_valve).replace('@', ' '));
        valve.n = settings.getFloat("presetting", Valve.PRESETTING_DEFAULT);
        // loadValve runs after manufacturerStr and valveFileStr are set, so it sees the preference
        // values.
        valve.loadValve();
        // Cleared so that addItemToLists fills the initial-presetting column, unless a loaded file
        // sets IsDirectKv to "1".
        valve.isDirectKv = false;
        // Defaults to "1.qrec", which openLastFile then tries to load.
        fileName = settings.getString("quick_record_filename", "1.qrec");
        try
        {
            String sUnits = settings.getString("pressure_unit", "2");
            // Units are stored as strings. A value that does not parse, for example "abc", throws
            // and is swallowed, leaving unitIndex as the constructor set it.
            pressure.unitIndex = Integer.valueOf(sUnits);

        }
        catch (Exception ex)
        {
        }
        try
        {
            String sUnits = settings.getString("flow_unit", "5");
            flow.unitIndex = Integer.valueOf(sUnits);
        }
        catch (Exception ex)
        {
        }
    }

    public void refreshTexts()
    {
        // Rebinds the header views on every call, then fills them. The flow and pressure captions
        // come from the Flow and Pressure objects, so this must run after loadConfig.
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        textViewRequestedFlow = (TextView) findViewById(R.id.textViewRequestedFlow);
        textViewFlow = (TextView) findViewById(R.id.textViewFlow);
        textViewDeviance = (TextView) findViewById(R.id.textViewDeviance);
        textViewValve = (TextView) findViewById(R.id.textViewValve);
        textViewInitialPresetting = (TextView) findViewById(R.id.textViewInitialPresetting);
        textViewPresetting = (TextView) findViewById(R.id.textViewPresetting);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        textViewPressure = (TextView) findViewById(R.id.textViewPressure);
        listItems = (ListView) findViewById(R.id.list);

        textViewDescription.setText(R.string.description);
        textViewRequestedFlow.setText(flow.captionStr(getString(R.string.requested_flow)));
        textViewFlow.setText(flow.captionStr());
        textViewDeviance.setText(R.string.deviance);
        // The deviance header gets a literal percent unit appended after the localized word.
        textViewDeviance.append(" [%]");
        textViewValve.setText(R.string.valve);
        textViewInitialPresetting.setText(R.string.initial_presetting);
        textViewPresetting.setText(R.string.presetting);
        textViewDate.setText(R.string.date);
        textViewTime.setText(R.string.time);
        textViewPressure.setText(pressure.captionStr());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(this.toString(), "on stop");
    }

    void setupFirst()
    {
        context = getApplicationContext();
        device = context.getString(R.string.app_name);

        loadConfig();

        refreshTexts();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.itemOpenRecord:
                cmOpenRecord(getCurrentFocus());
                return true;
            case R.id.itemRecordExportAsCsv:
                cmExportRecordAsCsv(getCurrentFocus());
                return true;
            case R.id.itemRecordSend:
                cmSendRecord(getCurrentFocus());
                return true;
            case R.id.itemRecordExportAsXls:
                cmExportRecordAsXls(getCurrentFocus());
                return true;
            case R.id.itemdExportAndMailRecordsAsCsv:
                cmExportAndMailRecordAsCsv(getCurrentFocus());
                return true;
            case R.id.itemdExportAndMailRecordsAsXls:
                cmExportAndMailRecordXls(getCurrentFocus());
                return true;
            default:
                return false;
        }
    }

    public void showRecord()
    {
        // A new adapter is made each time because ArrayAdapter copies listDescription's array when
        // it is built. An existing adapter would not see rows added or cleared later.
        listItems.setAdapter(new QuickRecordsAdapter());
    }

    class QuickRecordsAdapter extends ArrayAdapter
    {
        QuickRecordsAdapter()
        {
            // The item count is the number of descriptions at construction. getView uses the same
            // position in the other nine lists, so they need at least that many entries.
            super(QuickRecordsDatabaseAct.this, R.layout.quick_record_item_view, listDescription.toArray());
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewWrapper wrapper = null;

            // A row is inflated and given a holder only when there is no recycled view. A recycled
            // row carries its holder in its tag.
            if (row == null)
            {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.quick_record_item_view, parent, false);
                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);
            }
            else
            {
                wrapper = (ViewWrapper) row.getTag();
            }
            // Reads all ten columns for this position straight from the activity's lists, not from
            // the adapter's copied array.
            String description = listDescription.get(position);
            String requestedFlow = listRequestedFlow.get(position);
            String flow = listFlow.get(position);
            String deviance = listDeviance.get(position);
            String valve = listValve.get(position);
            String initialPresetting = listInitialPresetting.get(position);
            String presetting = listPressetting.get(position);
            String date = listDate.get(position);
            String time = listTime.get(position);
            String pressure = listPressure.get(position);

            wrapper.getDescription().setText(description);
            wrapper.getRequestedFlow().setText(requestedFlow);
            wrapper.getFlow().setText(flow);
            wrapper.getDeviance().setText(deviance);
            wrapper.getValve().setText(valve);
            wrapper.getInitialPresetting().setText(initialPresetting);
            wrapper.getPresetting().setText(presetting);
            wrapper.getDate().setText(date);
            wrapper.getTime().setText(time);
            wrapper.getPressure().setText(pressure);

            return (row);
        }
    }

    /**
     * Per-row holder. Each getter looks up its child view once and caches it, so recycled rows
     * skip repeated findViewById calls.
     */
    class ViewWrapper
    {
        TextView textViewDescription = null;
        TextView textViewRequestedFlow = null;
        TextView textViewFlow = null;
        TextView textViewDeviance = null;
        TextView textViewValve = null;
        TextView textViewInitialPresetting = null;
        TextView textViewPresetting = null;
        TextView textViewDate = null;
        TextView textViewTime = null;
        TextView textViewPressure = null;
        View base;

        ViewWrapper(View base)
        {
            this.base = base;
        }

        TextView getDescription()
        {
            if (textViewDescription == null)
            {
                textViewDescription = (TextView) base.findViewById(R.id.textViewDescription);
            }
            return (textViewDescription);
        }

        TextView getRequestedFlow()
        {
            if (textViewRequestedFlow == null)
            {
                textViewRequestedFlow = (TextView) base.findViewById(R.id.textViewRequestedFlow);
            }
            return (textViewRequestedFlow);
        }

        TextView getFlow()
        {
            if (textViewFlow == null)
            {
                textViewFlow = (TextView) base.findViewById(R.id.textViewFlow);
            }
            return (textViewFlow);
        }

        TextView getDeviance()
        {
            if (textViewDeviance == null)
            {
                textViewDeviance = (TextView) base.findViewById(R.id.textViewDeviance);
            }
            return (textViewDeviance);
        }

        TextView getValve()
        {
            if (textViewValve == null)
            {
                textViewValve = (TextView) base.findViewById(R.id.textViewValve);
            }
            return (textViewValve);
        }

        TextView getInitialPresetting()
        {
            if (textViewInitialPresetting == null)
            {
                textViewInitialPresetting = (TextView) base.findViewById(R.id.textViewInitialPresetting);
            }
            return (textViewInitialPresetting);
        }

        TextView getPresetting()
        {
            if (textViewPresetting == null)
            {
                textViewPresetting = (TextView) base.findViewById(R.id.textViewPresetting);
            }
            return (textViewPresetting);
        }

        TextView getDate()
        {
            if (textViewDate == null)
            {
                textViewDate = (TextView) base.findViewById(R.id.textViewDate);
            }
            return (textViewDate);
        }

        TextView getTime()
        {
            if (textViewTime == null)
            {
                textViewTime = (TextView) base.findViewById(R.id.textViewTime);
            }
            return (textViewTime);
        }

        TextView getPressure()
        {
            if (textViewPressure == null)
            {
                textViewPressure = (TextView) base.findViewById(R.id.textViewPressure);
            }
            return (textViewPressure);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are handled only when the user confirmed and data came back. Cancelled dialogs
        // fall through without any action.
        switch (requestCode)
        {
            case MESSAGE_GO_SELECT_FILE_OPEN:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    // fileName is replaced before loading, so later export suggestions and send
                    // use the new name whatever the load outcome.
                    fileName = data.getStringExtra("file_name");
                    String fileNameFull = data.getStringExtra("file_name_full");
                    boolean loadResult, loadResult1 = false;
                    // The bare name is tried first. loadRecord falls back to the records folder
                    // when the name does not exist as given. The full path from the dialog is
                    // tried second.
                    loadResult = loadRecord(fileName);
                    if (!loadResult)
                    {
                        loadResult1 = loadRecord(fileNameFull);
                    }
                    if (loadResult || loadResult1)
                    {
                        Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
                    }
                    // The list is redrawn and the export items enabled after either toast.
                    showRecord();
                    enabledExportMenu = true;
                }
                break;
            case MESSAGE_GO_EXPORT_RECORD_CSV_AS:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    // RenameAct returns the chosen file name under "name". It is written relative
                    // to the export folder.
                    String name = data.getStringExtra("name");
                    boolean exp = exportRecordAsCsv(name);
                    if (exp)
                        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                }
                break;
            case MESSAGE_GO_EXPORT_RECORD_XLS_AS:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    String name = data.getStringExtra("name");
                    boolean exp = exportRecordAsXls(name);
                    if (exp)
                        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                }
                break;
            // The two export-and-mail cases mail only after a successful write, and show no toast
            // for either outcome.
            case MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    String name = data.getStringExtra("name");
                    boolean exp = exportRecordAsCsv(name);
                    if (exp)
                        mailExportRecord(name);
                }
                break;
            case MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    String name = data.getStringExtra("name");
                    boolean exp = exportRecordAsXls(name);
                    if (exp)
                        mailExportRecord(name);
                }
                break;
        }

    }

    public void cmOpenRecord(View v)
    {
        // Creates the folders so that the dialog's default path exists before it opens.
        createDirs();
        Intent i = new Intent(getBaseContext(), FileDialogAct.class);
        i.putExtra("default_path", baseRecordsDir());
        i.putExtra("caption", getString(R.string.open_record));
        i.putExtra("filter", "*.qrec");
        startActivityForResult(i, MESSAGE_GO_SELECT_FILE_OPEN);
    }

    public void cmExportRecordAsCsv(View v)
    {
        Bundle b = new Bundle();
        Intent rena = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.export_record_as));
        // Suggests the current file's name with its extension swapped: "1.qrec" becomes "1.csv".
        // The four export commands differ only in extension and request code.
        b.putString("name", addExtension(fileName, ".csv"));
        rena.putExtras(b);
        startActivityForResult(rena, MESSAGE_GO_EXPORT_RECORD_CSV_AS);

    }

    public void cmExportRecordAsXls(View v)
    {
        Bundle b = new Bundle();
        Intent rena = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.export_record_as));
        b.putString("name", addExtension(fileName, ".xls"));
        rena.putExtras(b);
        startActivityForResult(rena, MESSAGE_GO_EXPORT_RECORD_XLS_AS);

    }

    public void cmExportAndMailRecordAsCsv(View v)
    {
        Bundle b = new Bundle();
        Intent rena = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.export_record_as));
        b.putString("name", addExtension(fileName, ".csv"));
        rena.putExtras(b);
        startActivityForResult(rena, MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV);
    }

    public void cmExportAndMailRecordXls(View v)
    {
        Bundle b = new Bundle();
        Intent rena = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.export_record_as));
        b.putString("name", addExtension(fileName, ".xls"));
        rena.putExtras(b);
        startActivityForResult(rena, MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS);
    }

    void cmSendRecord(View v)
    {
        // Mails the record file itself from the records folder, not an exported copy.
        mailRecord(fileName);
    }

    private void createDirs()
    {
        // Both folders live under the app's external files directory. mkdirs also returns false
        // when the folder already exists, so the log line does not by itself mean a failure.
        File file = new File(getApplicationContext().getExternalFilesDir(null), "QuickRecords");
        if (!file.mkdirs())
        {
            Log.e(LOG_TAG, "Directory not created");
        }

        file = new File(getApplicationContext().getExternalFilesDir(null), "Export");
        if (!file.mkdirs())
        {
            Log.e(LOG_TAG, "Directory not created");
        }
    }

    public String defaultPath()
    {
        // The trailing slash lets callers append a bare file name.
        return baseRecordsDir() + "/";
    }

    private String defaultExportPath()
    {
        return baseExportDir() + "/";
    }


    private String baseDir()
    {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    private String baseRecordsDir()
    {
        return baseDir() + "/QuickRecords";
    }

    private String baseExportDir()
    {
        return baseDir() + "/Export";
    }

    void clearLists()
    {
        listDescription.clear();
        listRequestedFlow.clear();
        listFlow.clear();
        listDeviance.clear();
        listValve.clear();
        listInitialPresetting.clear();
        listPressetting.clear();
        listDate.clear();
        listTime.clear();
        listPressure.clear();
    }

    void addItemToLists()
    {
        // The flow and pressure values are pushed into the shared objects before formatting,
        // because the Str methods format from those objects.
        listDescription.add(quickRecordItem.description);
        flow.setRequestedValue(quickRecordItem.requestedFlow);
        listRequestedFlow.add(flow.requestedFlowValueStr());
        flow.setValue(quickRecordItem.flow);
        listFlow.add(flow.valueStr());
        // Read after both the requested and the measured value are set, and fills the deviance
        // column.
        listDeviance.add(flow.lambdaValueStr());
        // The valve columns use whatever loadRecord last parsed into the shared valve. Values a
        // record does not repeat carry over from an earlier record.
        listValve.add(valve.descriptionStr());
        // With a direct Kv value the initial-presetting column is left blank. The other columns
        // stay filled so the lists keep their equal length.
        if (valve.isDirectKv)
            listInitialPresetting.add("");
        else
            listInitialPresetting.add(valve.initialPresettingStr(false));

        listPressetting.add(valve.presettingStr(false));
        listDate.add(quickRecordItem.date);
        listTime.add(quickRecordItem.time);
        pressure.setValue(quickRecordItem.pressure);
        listPressure.add(pressure.valueStr());

    }

    void openLastFile()
    {
        createDirs();
        // Tries the name from preferences. On failure the empty list from onCreate stays, and
        // export stays disabled.
        boolean result = loadRecord(fileName);
        if (result)
        {
            showRecord();
            enabledExportMenu = true;
        }
    }

    /**
     * Parses a record file into the row lists and returns false on an I/O, XML or number error.
     * Rows parsed before such an error stay in the lists. The parser returns whatever the path
     * resolves to, so an absolute path works as well as a bare name under the records folder.
     */
    boolean loadRecord(String name)
    {
        // Fallback path under the records folder, used when name does not exist as given.
        String fullName = defaultPath() + name;

        try
        {

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(false);
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

            File file = new File(name);
            if (!file.exists())
                file = new File(fullName);
            // record files are stored as UTF-16
            FileInputStream in = new FileInputStream(file);
            myparser.setInput(in, "UTF-16");

            // eName holds the name of the most recent start or end tag, and each text event is
            // attributed to it.
            String eName = "";
            String aText = "";
            int event = 0;


            // Cleared only after the file stream has opened, so a missing file leaves the previous
            // rows in place.
            clearLists();
            while (event != XmlPullParser.END_DOCUMENT)
            {

                event = myparser.next();

                if (event == XmlPullParser.START_TAG)
                {
                    eName = myparser.getName().trim();
                }
                if (event == XmlPullParser.END_TAG)
                {
                    eName = myparser.getName().trim();
                    // A closing QuickRecord commits the values gathered so far as one row.
                    // quickRecordItem is reused, so a field a record omits keeps the previous
                    // record's value.
                    if (eName.equals("QuickRecord"))
                    {
                        addItemToLists();
                    }
                }
                if (event == XmlPullParser.TEXT)
                {
                    // Whitespace between tags trims to empty and is skipped, so it does not
                    // overwrite a field.
                    aText = myparser.getText().trim();

                    if (aText.length() > 0)
                    {
                        if (eName.equals("Description"))
                            quickRecordItem.description = aText;
                        else if (eName.equals("Pressure"))
                        {
                            // Accepts a decimal comma: "12,5" becomes "12.5" and parses to 12.5. A
                            // value that still does not parse throws NumberFormatException, and
                            // the load returns false.
                            aText = aText.replace(',', '.');
                            quickRecordItem.pressure = Double.valueOf(aText);
                        }
                        else if (eName.equals("Flow"))
                        {
                            aText = aText.replace(',', '.');
                            quickRecordItem.flow = Double.valueOf(aText);
                        }
                        else if (eName.equals("Requested_Flow"))
                        {
                            aText = aText.replace(',', '.');
                            quickRecordItem.requestedFlow = Double.valueOf(aText);
                        }
                        else if (eName.equals("Manufacturer"))
                            valve.manufacturerStr = aText;
                        else if (eName.equals("Valve_File"))
                        {
                            valve.valveFileStr = aText;
                            // The valve data is reloaded each time a Valve_File element appears.
                            valve.loadValve();
                        }
                        else if (eName.equals("Connection_Type"))
                        {
                            // Parsed as an integer with no comma replacement, so "1,0" fails the
                            // load.
                            valve.connectionType = Integer.valueOf(aText);
                        }
                        else if (eName.equals("Init_Presetting"))
                        {
                            aText = aText.replace(',', '.');
                            valve.nInitial = Double.valueOf(aText);
                        }
                        else if (eName.equals("Presetting"))
                        {
                            aText = aText.replace(',', '.');
                            valve.n = Double.valueOf(aText);
                        }
                        else if (eName.equals("IsDirectKv"))
                        {
                            aText = aText.replace(',', '.');
                            // Only the exact text "1" sets direct Kv; any other text clears it.
                            valve.isDirectKv = aText.equals("1");
                        }
                        else if (eName.equals("DirectKv"))
                        {
                            aText = aText.replace(',', '.');
                            valve.directKv = Double.valueOf(aText);
                        }
                        else if (eName.equals("Date"))
                            quickRecordItem.date = aText;
                        else if (eName.equals("Time"))
                            quickRecordItem.time = aText;

                    }
                }
            }
            System.out.println("End document");
            in.close();
        }
        catch (IOException | NumberFormatException e)
        {
            return false;
        }
        catch (XmlPullParserException e1)
        {
            return false;
        }
        return true;
    }

    boolean exportRecordAsCsv(String name)
    {
        try
        {
            // The opencsv writer uses tab separators, '\0' (opencsv's no-quote marker, so fields
            // are written unquoted), '"' as the escape character and "\n" line ends. FileWriter
            // replaces any file of that name in the export folder.
            CSVWriter writer = new CSVWriter(new FileWriter(defaultExportPath() + name), '\t', '\0', '"', "\n");
            // The header row lists the ten captions in column order. The pressure caption uses the
            // differential-pressure text instead of the on-screen one.
            writer.writeNext(new String[]{
                    getResources().getText(R.string.description).toString(),
                    flow.captionStr(getString(R.string.requested_flow)),
                    flow.captionStr(),
                    getResources().getText(R.string.deviance).toString(),
                    getResources().getText(R.string.valve).toString(),
                    getResources().getText(R.string.initial_presetting).toString(),
                    getResources().getText(R.string.presetting).toString(),
                    getResources().getText(R.string.date).toString(),
                    getResources().getText(R.string.time).toString(),
                    pressure.captionStr(getResources().getText(R.string.differential_pressure_across_valve).toString())
            });

            // One output line per row. listDescription's size bounds the loop, relying on the
            // lists being equal in length.
            for (int i = 0; i < listDescription.size(); i++)
            {
                writer.writeNext(new String[]{
                        listDescription.get(i),
                        listRequestedFlow.get(i),
                        listFlow.get(i),
                        listDeviance.get(i),
                        listValve.get(i),
                        listInitialPresetting.get(i),
                        listPressetting.get(i),
                        listDate.get(i),
                        listTime.get(i),
                        listPressure.get(i)
                });


            }

            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    boolean exportRecordAsXls(String name)
    {
        try
        {
            // FileOutputStream truncates an existing file of the same name in the export folder.
            File file = new File(defaultExportPath(), name);
            final FileOutputStream fos;
            fos = new FileOutputStream(file);
            XLSWriter writer = new XLSWriter(fos);
            boolean xlsRes = writer.xlsWriteStart();
            // If the workbook start fails, the stream is closed here and nothing more is written.
            if (!xlsRes)
            {
                fos.close();
                return false;
            }

            /* Headers */
            writer.writeNextLabel(getResources().getText(R.string.description).toString());
            writer.writeNextLabel(flow.captionStr(getString(R.string.requested_flow)));
            writer.writeNextLabel(flow.captionStr());
            writer.writeNextLabel(getResources().getText(R.string.deviance).toString());
            writer.writeNextLabel(getResources().getText(R.string.valve).toString());
            writer.writeNextLabel(getResources().getText(R.string.initial_presetting).toString());
            writer.writeNextLabel(getResources().getText(R.string.presetting).toString());
            writer.writeNextLabel(getResources().getText(R.string.date).toString());
            writer.writeNextLabel(getResources().getText(R.string.time).toString());
            writer.writeNextLabel(pressure.captionStr(getResources().getText(R.string.differential_pressure_across_valve).toString()));

            // Each block of ten labels is ended by writeNewLine, first for the header, then for
            // every row.
            writer.writeNewLine();

            for (int i = 0; i < listDescription.size(); i++)
            {
                writer.writeNextLabel(listDescription.get(i));
                writer.writeNextLabel(listRequestedFlow.get(i));
                writer.writeNextLabel(listFlow.get(i));
                writer.writeNextLabel(listDeviance.get(i));
                writer.writeNextLabel(listValve.get(i));
                writer.writeNextLabel(listInitialPresetting.get(i));
                writer.writeNextLabel(listPressetting.get(i));
                writer.writeNextLabel(listDate.get(i));
                writer.writeNextLabel(listTime.get(i));
                writer.writeNextLabel(listPressure.get(i));

                writer.writeNewLine();
            }

            // The workbook is finished with xlsWriteEnd before the writer is closed.
            writer.xlsWriteEnd();

            writer.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    void mailExportRecord(String name)
    {
        // Mails a file from the export folder, so it must run after a successful export.
        String fullName = defaultExportPath() + name;

        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail. The single empty
        // recipient leaves the address for the user to fill in.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        email.putExtra(Intent.EXTRA_SUBJECT, "Records " + name);
        email.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
        File file_location = new File(fullName);
        // The authority must match a FileProvider declared as the package name plus ".provider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        final Uri file_uri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider", file_location);

        // Lets the receiving app read the content URI without storage permission.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (file_uri != null)
        {
            email.putExtra(Intent.EXTRA_STREAM, file_uri);
        }

        try
        {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, "Send mail..."));

        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


    void mailRecord(String name)
    {

        // Same intent as mailExportRecord, but the file is taken from the records folder.
        String fullName = defaultPath() + name;

        Intent email = new Intent();

        email.setAction(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        email.putExtra(Intent.EXTRA_SUBJECT, "Records " + name);
        email.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
        File file_location = new File(fullName);
        final Uri file_uri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider", file_location);

        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (file_uri != null)
        {
            email.putExtra(Intent.EXTRA_STREAM, file_uri);
        }

        try
        {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, "Send mail..."));

        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    String addExtension(String name, String ext)
    {
        String newFileName = name;
        // Replaces text after the last dot: "a.b.qrec" with ".csv" gives "a.b.csv", and "data"
        // gives "data.csv". A leading dot at index 0 is kept, so ".x" gives ".x.csv".
        int ext1Idx = name.lastIndexOf(".");
        if (ext1Idx > 0)
            newFileName = name.substring(0, ext1Idx);
        newFileName += ext;
        return newFileName;
    }

    String removeExtension(String name)
    {
        if (name == null)
            return "";
        if (name == "")
            return "";
        String newFileName = name;
        String extension = ".qrec";
        // Strips only from the last ".qrec": "site.qrec" gives "site". A name that starts with
        // ".qrec" (index 0) is returned unchanged.
        int ext1Idx = name.lastIndexOf(extension);
        if (ext1Idx > 0)
            newFileName = name.substring(0, ext1Idx);
        return newFileName;

    }
}
