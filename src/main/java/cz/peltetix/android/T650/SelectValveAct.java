/*
 * Lets the user pick a manufacturer, an optional group, a valve and a connection type from bundled
 * assets, then returns that choice to the activity that started it. onCreate reads the starting
 * selection from intent extras. onStart fills the manufacturer spinner from Valves/MANFLIST.XML.
 * Whenever that spinner reports a selection, including the initial one after layout, refreshGroups
 * loads the manufacturer's group file and fills the valve spinner, filtered by group or not. Each
 * valve selection reloads the picture and the connection-type options. The spinners' listeners
 * share the selection fields and the parallel lists, and cmOk packs them into the result.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Spinner positions index directly into the lists below, so each list must stay the backing list
 * of its adapter.
 */
public class SelectValveAct extends Activity {
    private Spinner mSpinnerManufacturers = null; // objekt na formulari
    private Spinner mSpinnerValves = null; // objekt na formulari
    private Spinner spinnerConnectionTypes = null; // objekt na formulari
    private Spinner spinnerGroups = null; // objekt na formulari
    private TextView textViewConnectionType = null;
    private TextView textViewGroups = null;

    private ImageView imageValve = null;
    private LinearLayout layoutConnectionType;
    /**
     * Type code of the valve loaded last by loadImageAndType; its switch decides which connection
     * types are offered.
     */
    int valveType;
    /**
     * True when the group file for the current manufacturer was parsed; it decides the group
     * widgets' visibility and whether valves are filtered.
     */
    private boolean hasGroups;


    /**
     * The same keys read the starting selection in onCreate and carry the result in cmOk, so the
     * caller must use them for both directions.
     */
    public static final String MANUFACTURER	= "manufacturer";
    public static final String CONNECTION_TYPE	= "connection_type";
    public static final String VALVE_NAME	=  "valve_name";
    public static final String VALVE_FILE_STR	= "valve_file_str";
    public static final String GROUP	= "group";


    String manufacturerStr;
    String valveName;
    String valveFileStr;
    /**
     * Starts from the caller's extra, may be forced or remapped by loadImageAndType, and is
     * recomputed from the spinner text in cmOk.
     */
    private int connectionType;

    /**
     * listNames and listFiles are parallel: the valve at spinner position i is shown as
     * listNames.get(i) and stored as listFiles.get(i).
     */
    List<String> listNames = new ArrayList<String>();
    List<String> listFiles = new ArrayList<String>();
    List<String> listManufacturers = new ArrayList<String>();
    List<String> listConnectionTypes = new ArrayList<String>();
    /**
     * Filled in file order, so a group's name and filter share an index only when each group in
     * the XML gives one Name followed by one Filter.
     */
    List<String> listGroupNames = new ArrayList<String>();
    List<String> listGroupFilters = new ArrayList<String>();

    /**
     * groupStr can become null in onCreate when the extra is absent; refreshGroups turns null back
     * into "".
     */
    String groupStr = "";
    String filterStr = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.toString(), "selectvalve - onCreate");
        setContentView(R.layout.select_valve);
        mSpinnerManufacturers = (Spinner)findViewById(R.id.spinnerManufacturers);
        mSpinnerValves = (Spinner)findViewById(R.id.spinnerValves);
        spinnerConnectionTypes= (Spinner)findViewById(R.id.spinnerConnectionType);
        spinnerGroups= (Spinner)findViewById(R.id.spinnerGroups); 
        textViewGroups= (TextView)findViewById(R.id.textViewSelectGroupCapt); 
        
        textViewConnectionType= (TextView)findViewById(R.id.textViewConnectionType);
        layoutConnectionType = (LinearLayout) findViewById(R.id.layoutConnectionType);

        imageValve= (ImageView)findViewById(R.id.imageValve);
        // Without extras, the strings stay null and connectionType stays at the int default 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            manufacturerStr = extras.getString(MANUFACTURER);
            groupStr = extras.getString(GROUP);
            valveName = extras.getString(VALVE_NAME);
            valveFileStr = extras.getString(VALVE_FILE_STR);
            // A missing key yields Valve.NO_CONNECTION_TYPE rather than 0.
            connectionType = extras.getInt(CONNECTION_TYPE, Valve.NO_CONNECTION_TYPE);
        }
        if (listConnectionTypes != null)
            listConnectionTypes.clear();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.toString(), "selectvalve - onStart");
        spinnerGroups.setVisibility(View.GONE); // groups nejdříve skryjeme
        textViewGroups.setVisibility(View.GONE); // groups nejdříve skryjeme
        // Only the manufacturer list is built here; groups, valves and the picture follow from the
        // manufacturer spinner's listener.
        loadManufacturers(manufacturerStr);
        Log.d(this.toString(), "selectvalve - loaded");
    }
    
    /**
     * Loads groups once with the current groupStr. If groups exist but none is known yet, it picks
     * one whose filter occurs in valveName and reloads, so filterStr and the group selection match
     * it. For example, filters "AB" and "CD" with valveName "XCD 20" give the second group. Then
     * it fills the valves filtered or unfiltered and refreshes the picture for valveFileStr.
     */
    public void refreshGroups() {
    	hasGroups = loadGroups(manufacturerStr, groupStr);
    	
    	// Needed before isEmpty below; the first loadGroups call already copes with a null
    	// default, because neither equals nor getPosition matches it.
    	if (groupStr == null) groupStr="";
    	if (hasGroups && groupStr.isEmpty())
    	{
    		groupStr = findGroup(valveName);
    		hasGroups = loadGroups(manufacturerStr, groupStr);
    	}
    	    	
    	// Group widgets appear only when the group file loaded; onStart hid them.
    	spinnerGroups.setVisibility(hasGroups ? View.VISIBLE : View.GONE);
    	textViewGroups.setVisibility(hasGroups ? View.VISIBLE : View.GONE);

    	if (hasGroups) loadValvesWithFilter(manufacturerStr, filterStr, valveName);
    	else loadValves(manufacturerStr, valveName);

        // Uses valveFileStr as it stands, either from the extras or from the last valve selection,
        // not the first entry of the new list.
        loadImageAndType(manufacturerStr, valveFileStr);
    }

    @Override
    synchronized public void onResume() {
        super.onResume();
        Log.d(this.toString(), "selectvalve - onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "selectvalve - onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.toString(), "selectvalve - onStop");
    }

    /**
     * Treats every non-blank text node in the XML as one manufacturer name, whatever its tag. It
     * then binds the list to the spinner and preselects mainManufacturer. A parse or read error
     * returns false before the adapter and listener are installed.
     */
    public boolean loadManufacturers(String mainManufacturer)  {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = pullParserFactory.newPullParser();
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            InputStream in_s = getAssets().open("Valves/MANFLIST.XML");

            int parserEvent = XmlPullParser.START_DOCUMENT;
            // The asset is decoded as UTF-16, so the file must be stored in that encoding.
            parser.setInput(in_s, "UTF-16");
            parserEvent = parser.getEventType();
            listManufacturers.clear();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.TEXT:
                    // Trimming drops the whitespace-only text between tags, so only real names are
                    // added.
                    String str = parser.getText().trim();
                    if (str.length()>0)
                    {
                        Log.d(this.toString(), "Parse Text " + parser.getText());
                        listManufacturers.add(str);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                parserEvent = parser.next();
            }
            in_s.close();
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listManufacturers);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerManufacturers.setAdapter(spinnerArrayAdapter);
            // getPosition gives -1 for a null or unknown name; the spinner then stays at position
            // 0.
            int item = spinnerArrayAdapter.getPosition(mainManufacturer);
            if (item >= 0) mSpinnerManufacturers.setSelection(item);

            mSpinnerManufacturers.setOnItemSelectedListener
            (new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                           long selectedId) {
                	// Updates the shared manufacturer before refreshGroups, because every later
                	// load reads manufacturerStr.
                	manufacturerStr = listManufacturers.get(selectedItemPosition);
                	refreshGroups();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        catch (XmlPullParserException e) { return false; }
        catch (IOException e) { return false; }

        return true;
    }
    
    /**
     * Linear scan that returns the name of the first group whose filter appears anywhere in
     * findValveName. It returns "" when none matches or no groups are loaded. It relies on
     * listGroupFilters and listGroupNames being parallel.
     */
    public String findGroup(String findValveName)
    {
    	for (int i = 0; i < listGroupFilters.size(); i++)
    	{
    		String filter = listGroupFilters.get(i);
    		if (findValveName.indexOf(filter)  >= 0) return listGroupNames.get(i);
    	}
    	return "";
    }

    /**
     * Parses Valves/<manufacturer>-groups.XML. It remembers the last start tag and files each
     * non-blank text under Name or Filter into the two lists, choosing filterStr as it goes. A
     * missing file throws IOException from open and yields false, which callers treat as "no
     * groups". On success it binds the names to the group spinner and preselects defaultGroup.
     */
    public boolean loadGroups(String mainManufacturer, String defaultGroup)  {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = pullParserFactory.newPullParser();
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            InputStream in_s = getAssets().open("Valves/" + mainManufacturer + "-groups.XML");

            if (in_s == null) { return false; }
            int parserEvent = XmlPullParser.START_DOCUMENT;
            parser.setInput(in_s, "UTF-16");
            parserEvent = parser.getEventType();
            String tag = "";
            listGroupNames.clear();
            listGroupFilters.clear();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                case XmlPullParser.START_TAG:
                	tag = parser.getName().trim();
                	Log.d(this.toString(), "Tag: " + tag);
                    break;
                case XmlPullParser.TEXT:
                    String str = parser.getText().trim();
                    if (str.length()>0)
                    {
                        Log.d(this.toString(), "Parse Text " + parser.getText());
                        if (tag.equals("Name")) listGroupNames.add(str);
                        if (tag.equals("Filter")) 
                        {
                        	// Text is trimmed above, so a filter cannot end in a space directly;
                        	// '~' stands in for it, e.g. "AB~" becomes "AB ".
                        	str = str.replace('~', ' ');
                        	listGroupFilters.add(str);
                        	// The filter of defaultGroup, else the first in the file, becomes
                        	// the filter, so none is kept from another manufacturer.
                        	if (listGroupFilters.size() == 1
                        			|| listGroupNames.get(listGroupFilters.size() - 1).equals(defaultGroup)) filterStr = str;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break; 
                }
                parserEvent = parser.next();
            }
            in_s.close();
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listGroupNames);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGroups.setAdapter(spinnerArrayAdapter);
            int item = spinnerArrayAdapter.getPosition(defaultGroup);
            if (item >= 0) spinnerGroups.setSelection(item);

            // A group choice updates groupStr and filterStr, then refilters the valves, keeping
            // valveName selected when it is still in the list.
            spinnerGroups.setOnItemSelectedListener
            (new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                           long selectedId) {
                	groupStr = listGroupNames.get(selectedItemPosition);
                	filterStr = listGroupFilters.get(selectedItemPosition);
                    loadValvesWithFilter(manufacturerStr, filterStr, valveName);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        catch (XmlPullParserException e) { return false; }
        catch (IOException e) { return false; }

        return true;
    }


    /**
     * Lists every asset file under Valves/<manufacturer>. Each file gets a display name from a
     * single reused Valve, and the result is bound to the valve spinner. valveName is preselected
     * by an exact match first, then in its addSpaceDN form.
     */
    public void loadValves(String manufacturerName, String valveName)
    {
        Valve valve = new Valve(this);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String manuPath = "Valves/" + manufacturerName;
        
        listFiles.clear();
        listNames.clear();

        try
        {
            // An IOException leaves both lists empty, so the spinner gets an empty adapter.
            String[] fileList = getAssets().list(manuPath);
            for (String fileName : fileList)	{
                if (fileName != null)
                {
                    // One Valve is reused; only valveFileStr changes per file, and valveName() is
                    // read right after each change.
                    valve.valveFileStr = fileName;
                    listFiles.add(valve.valveFileStr);
                    listNames.add(valve.valveName().trim());
                }
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerValves.setAdapter(spinnerArrayAdapter);
        // Neither match leaves the spinner at position 0 with no selection call.
        int findValve = spinnerArrayAdapter.getPosition(valveName);
        if (findValve < 0) // próba s mezerou
        {
           findValve = spinnerArrayAdapter.getPosition(valve.addSpaceDN(valveName));
        } 
        if (findValve >= 0) mSpinnerValves.setSelection(findValve);

        mSpinnerValves.setOnItemSelectedListener
        (new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId) {
                // The file and name at the chosen position replace the shared fields that cmOk and
                // refreshGroups read.
                valveFileStr = listFiles.get(selectedItemPosition);
                SelectValveAct.this.valveName = listNames.get(selectedItemPosition);
                loadImageAndType(manufacturerStr, valveFileStr);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }
    

    /**
     * Same as loadValves, but it keeps only files whose name starts with filter, since indexOf
     * must be 0. With filter "AB ", "AB 15.XML" is kept and "XAB 15.XML" is dropped. A null filter
     * keeps nothing.
     */
    public void loadValvesWithFilter(String manufacturerName, String filter, String valveName)
    {
        Valve valve = new Valve(this);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String manuPath = "Valves/" + manufacturerName;
        
        listFiles.clear();
        listNames.clear();

        try
        {
            String[] fileList = getAssets().list(manuPath);
            for (String fileName : fileList)	{
                if (fileName != null)
                {
                    valve.valveFileStr = fileName;
                    if (filter !=null && fileName.indexOf(filter) == 0)   // uplatníme filtr
                    {
                    	listFiles.add(valve.valveFileStr);
                    	listNames.add(valve.valveName().trim());
                    }
                 }
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerValves.setAdapter(spinnerArrayAdapter);
        int findValve = spinnerArrayAdapter.getPosition(valveName);
        if (findValve < 0) // pokus o mezeru
           findValve = spinnerArrayAdapter.getPosition( valve.addSpaceDN(valveName));
        if (findValve >= 0) mSpinnerValves.setSelection(findValve);

        mSpinnerValves.setOnItemSelectedListener
        (new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId) {
                valveFileStr = listFiles.get(selectedItemPosition);
                SelectValveAct.this.valveName = listNames.get(selectedItemPosition);
                loadImageAndType(manufacturerStr, valveFileStr);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Loads the valve definition for the given file and shows ValveImages/<image>.png, or no_image
     * when that asset cannot be opened. It then rebuilds the connection-type spinner from the
     * valve type and adjusts connectionType to an offered value. Types outside the listed cases
     * hide the whole section.
     */
    public void loadImageAndType(String manufacturerStr, String valveFileStr) 	{
        // zjisti ještě typ ventilu a podle něj vypiš dodatečné možnosti
        Valve valve = new Valve(this);
        valve.manufacturerStr = manufacturerStr;
        valve.valveFileStr = valveFileStr;
        valve.loadValve();
        // The image name is lowercased, so image assets must be named in lowercase.
        String imageFileStr = "ValveImages/" + valve.image.toLowerCase() + ".png";
        valveType = valve.type;

        try {
            AssetManager assets = this.getAssets();
            BufferedInputStream buf = new BufferedInputStream(assets.open(imageFileStr));
            Bitmap bitmap = BitmapFactory.decodeStream(buf);
            imageValve.setImageBitmap(bitmap);
            buf.close();
        } catch (IOException e)
        {
            imageValve.setImageResource(R.drawable.no_image);
        }


        // Resets to the first position before the list is rebuilt, so a stale position does not
        // carry over.
        spinnerConnectionTypes.setSelection(0);
        listConnectionTypes.clear();
        // connection types: 12 = P1P2, 13 = P1P3, 23 = P2P3
        switch (valveType)
        {
        case Valve.DANFOSS_ABQM_DN10_DN32:
        case Valve.DANFOSS_ABQM_NOVOCON_DN10_DN32:
        case Valve.SCHNEIDER_SMARTX_DN10_DN32:
        {
            listConnectionTypes.add("P2P3");
        	// This group offers only P2P3, so any incoming type is replaced.
        	connectionType = Valve.DANFOSS_CONNECTION_TYPE_P2P3;
        }
        	break;
        case Valve.DANFOSS_ABQM_DN40_DN100:
        case Valve.DANFOSS_ABQM_DN125_DN250:
        case Valve.DANFOSS_ABQM_NOVOCON_DN40_DN100:
        case Valve.SCHNEIDER_SMARTX_DN40_DN250:
        case Valve.HERZ_F4006:
        {
            listConnectionTypes.add("P1P2");
            listConnectionTypes.add("P1P3");
            // A P1P2 or P1P3 from the caller is kept; P2P3 is not offered here, so it is mapped to
            // P1P2.
            if (connectionType == Valve.DANFOSS_CONNECTION_TYPE_P2P3) connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
        }
        	break;
        case Valve.DANFOSS_ABQM40_DN10_DN32:
        case Valve.DANFOSS_ABQM40_DN40_DN250:
            listConnectionTypes.add("P1P2");
            connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
        	break;
        default:    
        {
            // Returning here skips building the adapter; cmOk sees the hidden spinner and reports
            // NO_CONNECTION_TYPE.
            spinnerConnectionTypes.setVisibility(View.GONE); 
            textViewConnectionType.setVisibility(View.GONE); 
            layoutConnectionType.setVisibility(View.GONE); 
            return;
        }
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listConnectionTypes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Position 1 exists only in the two-entry list. The other groups force P2P3 or P1P2, so
        // only that group can reach the P1P3 selection below.
        spinnerConnectionTypes.setAdapter(spinnerArrayAdapter);
        // PokudP1P3 zpět 
        if (connectionType == Valve.DANFOSS_CONNECTION_TYPE_P1P3) spinnerConnectionTypes.setSelection(1);
        spinnerConnectionTypes.setVisibility(View.VISIBLE); 
        textViewConnectionType.setVisibility(View.VISIBLE); 
        layoutConnectionType.setVisibility(View.VISIBLE); 

    }



    /**
     * Reads the current spinner selections and returns manufacturer, file, name, connection type
     * and group as extras. It then closes the activity.
     */
    public void cmOk(View target)
    {
        Intent intent = new Intent();

        int ind = mSpinnerValves.getSelectedItemPosition();
        // getSelectedItemPosition gives -1 when nothing is selected, so position 0 is used.
        if (ind<0) ind = 0;
        if (ind > listFiles.size()) ind = 0;
        manufacturerStr = mSpinnerManufacturers.getItemAtPosition(mSpinnerManufacturers.getSelectedItemPosition()).toString();
        // With an empty valve list, the previous valveFileStr is returned unchanged.
        if (listFiles.size() > 0) valveFileStr = listFiles.get(ind);
        
        // connection type
        connectionType = Valve.NO_CONNECTION_TYPE;
        // The type is read back from the spinner text only when the section is shown; otherwise it
        // stays NO_CONNECTION_TYPE.
        if (spinnerConnectionTypes.getVisibility() == View.VISIBLE)
        {
        String connTypeStr = spinnerConnectionTypes.getItemAtPosition(spinnerConnectionTypes.
        		getSelectedItemPosition()).toString();
        if (connTypeStr.equals("P1P2")) connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
        if (connTypeStr.equals("P1P3")) connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P3;
        if (connTypeStr.equals("P2P3")) connectionType = Valve.DANFOSS_CONNECTION_TYPE_P2P3;
        }
        intent.putExtra(MANUFACTURER, manufacturerStr);
        intent.putExtra(VALVE_FILE_STR, valveFileStr);
        // valveName comes from the last valve selection or the extras, not from ind.
        intent.putExtra(VALVE_NAME, valveName);
        intent.putExtra(CONNECTION_TYPE, connectionType);
        intent.putExtra(GROUP, groupStr);

        setResult(RESULT_OK, intent);
        finish(); // finish the activity
        return;
    }

}
