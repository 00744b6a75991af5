/*
 * Holds one balancing project in memory and moves it to and from a UTF-16 XML file. The main valve
 * sits in branches[0] and the branches in slots 1 to branchCount. branchSelected marks which slot
 * the accessor and setter methods act on. A single shared Valve, plus Pressure and Flow
 * formatters, are reloaded or refilled on each call, so the formatted values and valve limits
 * always reflect the last slot that was loaded. Selecting, adding, moving and deleting branches
 * keep listBranchNames in step with slots 1 to branchCount, and loadProject and saveProject
 * rebuild or write that whole layout.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ProjectT650 {
    /**
     * Status codes stored in state and in each branch's state; stateStr and selectedBranchStatus
     * map only 0 to 9 to text.
     */
    public final int STATE_NEW = 0;
    public final int STATE_MEASURED = 1;
    public final int STATE_BALANCED = 2;
    public final int STATE_NOT_BALANCED = 3;
    public final int STATE_CHECKED = 4;
    public final int STATE_NOT_BALANCED_BIG = 5;
    public final int STATE_NOT_BALANCED_LOW = 6;
    public final int STATE_LOW_MINIMAL_P = 7;
    public final int STATE_PROPORTIONAL_MEASURED = 8;
    public final int STATE_ENTERED_MANUALY = 9;

    /**
     * Highest branch count the array can hold; the array has MAXBRANCHES+1 slots because slot 0 is
     * taken by the main valve.
     */
    public final int MAXBRANCHES = 100;

    /**
     * Written to the Version element on save; the value read back on load goes to the version
     * field instead.
     */
    public final String VERSION = "1.0";

    public static final String PROJECT_NAME = "project_name";
    public static final String PROJECT_FILENAME = "project_filename";
    public static final String RECENT_PROJECT_FILENAME = "recent_project_filename";


    /**
     * DEVICE is the app name written on save, while device and version receive what loadProject
     * reads from the file.
     */
    public String DEVICE;
    public String device;
    public String version;

    /**
     * Shared formatters and valve data, refilled by each accessor before it formats, so their
     * contents change with every call.
     */
    Pressure pressure = null;
    Flow flow = null;
    Temperature temperature = null;
    Valve valve = null;

    public String name;
    /**
     * isNew is true only between newProject and the first successful save or load; isChanged is
     * set by add, move and delete and cleared by save and load.
     */
    public boolean isNew;
    public boolean isChanged;
    public String lastChange;
    /**
     * Slot 0 is the main valve and slots 1 to branchCount are the branches; every slot holds an
     * object from the constructor on, so no element is null.
     */
    public BranchT650[] branches;
    public int branchCount;
    public double inputPressure;
    /**
     * Slot index into branches: 0 means the main valve, 1 to branchCount a branch, and -1 after
     * loading a file with no branches, a value that selectedBranch cannot index.
     */
    public int branchSelected;
    /**
     * Holds one branchSelected value for saveBranchIndex and restoreBranchIndex; a second save
     * overwrites the first.
     */
    int saveBranchSelected;
    /**
     * Entry i names branches[i+1], so list positions are slot numbers minus one and the main valve
     * never appears here.
     */
    public List<String> listBranchNames = new ArrayList<String>();
    public int state;
    public boolean useMainValve;
    private String stateArray[];

    Context context;

    /**
     * Fills all MAXBRANCHES+1 slots with fresh branches, so later code can index any slot without
     * a null check, then reads the status labels and app name from resources.
     */
    ProjectT650(Context c) {
        context = c;
        pressure = new Pressure(c);
        flow = new Flow(c);
        temperature = new Temperature(c);
        valve = new Valve(c);
        lastChange = "";
        branches = new BranchT650[MAXBRANCHES+1];
        branchCount = 0;
        for (int i = 0; i < MAXBRANCHES+1; i++) {
            branches[i] = new BranchT650(c);
        }
        branches[0].lastChange = lastChange; // Hlavni ventil
        // Status labels indexed by the STATE_ codes; stateStr and selectedBranchStatus read them.
        stateArray = c.getResources().getStringArray(R.array.project_status_list);

        DEVICE = c.getString(R.string.app_name);
    }
    /**
     * App-specific external storage directory; defaultPath appends Projects and a slash to it, and
     * both save and load build file paths from it.
     */
    private String baseDir() {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
    private String baseProjectsDir() {
        return baseDir() + "/Projects";
    }


    /**
     * Paired with restoreBranchIndex to put the selection back after code that moves it
     * temporarily; only one value is remembered.
     */
    void saveBranchIndex() {
        saveBranchSelected = branchSelected;
    }
    void restoreBranchIndex() {
        branchSelected = saveBranchSelected;
    }

    /**
     * index is a list position, 0 to branchCount-1; any other value leaves selection and valve
     * untouched. For example index 0 selects slot 1. Unlike the no-argument form, this one does
     * not copy the connection type into valve.
     */
    void selectBranch(int index) {
        if (index >= 0 && index < branchCount) {
            branchSelected = index + 1;
            // nacist ventil pro danou dividi do struktury valve
            valve.manufacturerStr = branches[branchSelected].manufacturer;
            valve.valveFileStr = branches[branchSelected].valveFile;

            // The valve must be loaded before checkN, so each presetting is checked against the
            // newly chosen valve and not the previous one.
            valve.loadValve();
            // nastavì presetting dané dividi
            valve.n = selectedBranch().presetting;
            valve.checkN();
            selectedBranch().presetting = valve.n;

            valve.n = selectedBranch().initialPresetting;
            valve.checkN();
            selectedBranch().initialPresetting = valve.n;
        }
    }

    /**
     * Reloads the shared valve for the slot already in branchSelected, which must be 0 or higher,
     * and also copies that slot's connection type into valve.
     */
    void selectBranch() {
        valve.manufacturerStr = branches[branchSelected].manufacturer;
        valve.valveFileStr = branches[branchSelected].valveFile;

        valve.loadValve();
        // nastavì presetting dané dividi
        valve.n = selectedBranch().presetting;
        valve.checkN();
        selectedBranch().presetting = valve.n;

        valve.n = selectedBranch().initialPresetting;
        valve.checkN();
        selectedBranch().initialPresetting = valve.n;

        valve.connectionType = selectedBranch().connectionType;
    }

    /**
     * Same steps as selectBranch() but always on the main valve in slot 0, whatever branchSelected
     * holds; afterwards the shared valve describes the main valve.
     */
    void selectProject() {
        valve.manufacturerStr = mainValve().manufacturer;
        valve.valveFileStr = mainValve().valveFile;

        valve.loadValve();
        // nastavì presetting dané dividi
        valve.n = mainValve().presetting;
        valve.checkN();
        mainValve().presetting = valve.n;

        valve.n = mainValve().initialPresetting;
        valve.checkN();
        mainValve().initialPresetting = valve.n;

        valve.connectionType = mainValve().connectionType;
    }
    /**
     * Throws ArrayIndexOutOfBoundsException while branchSelected is -1, so callers need a loaded
     * branch or main-valve selection first.
     */
    BranchT650 selectedBranch() {
        return branches[branchSelected];
    }


    /**
     * filename is relative to defaultPath. Returns true only when the whole document was written;
     * any exception is swallowed and gives false, and on false isChanged and isNew keep their old
     * values.
     */
    boolean saveProject(String filename) {
        String p = defaultPath();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlSerializer serializer = factory.newSerializer();
            // Indentation puts whitespace text right after each start tag; loadProject counts
            // branches by the text event that follows each Branch start tag.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            File file = new File(p+filename);
            FileOutputStream fileout = new FileOutputStream(file);

            // loadProject opens files with the same UTF-16 encoding, so the two must change
            // together.
            serializer.setOutput(fileout, "UTF-16");
            serializer.startDocument("UTF-16", true);
            serializer.startTag("","Project");
            serializer.startTag("", "Device").text(DEVICE).endTag("","Device");
            serializer.startTag("", "Version").text(VERSION).endTag("","Version");

            serializer.startTag("", "Name").text(name).endTag("","Name");
            serializer.startTag("", "State").text(Integer.toString(state)).endTag("","State");
            serializer.startTag("", "Branch_Count").text(Integer.toString(branchCount)).endTag("","Branch_Count");
            serializer.startTag("", "Input_Pressure").text(Double.toString(inputPressure)).endTag("", "Input_Pressure");
            // Stored as 1 or 0; loading treats any value above zero as true.
            serializer.startTag("", "Use_Main_Valve").text(Integer.toString(useMainValve?1:0)).endTag("","Use_Main_Valve");
            serializer.startTag("", "Branches");
            // Writes branchCount+1 Branch elements, the main valve first, so the file's branch
            // order is the slot order.
            for (int i = 0; i < branchCount+1; i++) {
                serializer.startTag("", "Branch");
                serializer.startTag("", "Name").text(branches[i].name).endTag("", "Name");
                serializer.startTag("", "Date").text(branches[i].lastChange).endTag("","Date");
                serializer.startTag("", "Manufacturer").text(branches[i].manufacturer).endTag("","Manufacturer");
                serializer.startTag("", "Valve").text(branches[i].valveFile).endTag("","Valve");
                serializer.startTag("", "Request_Flow").text(Double.toString(branches[i].requestFlow)).endTag("","Request_Flow");
                serializer.startTag("", "Close_Pressure").text(Double.toString(branches[i].closedPressure)).endTag("","Close_Pressure");
                serializer.startTag("", "Init_Presetting").text(Double.toString(branches[i].initialPresetting)).endTag("","Init_Presetting");
                serializer.startTag("", "Init_Flow").text(Double.toString(branches[i].initialFlow)).endTag("","Init_Flow");
                serializer.startTag("", "Presetting").text(Double.toString(branches[i].presetting)).endTag("","Presetting");
                serializer.startTag("", "Flow").text(Double.toString(branches[i].flow)).endTag("","Flow");
                serializer.startTag("", "State").text(Integer.toString(branches[i].state)).endTag("","State");
                serializer.startTag("", "Connection_Type").text(Integer.toString(branches[i].connectionType)).endTag("","Connection_Type");
                serializer.endTag("","Branch");
            }
            serializer.endTag("", "Branches");
            serializer.endTag("","Project");
            serializer.endDocument();
            fileout.close();

            isChanged = false;
            isNew = false;
            return true;
        } catch (Exception e) { }
        return false;
    }
    String defaultPath() {
        return baseProjectsDir() + "/";
    }

    /**
     * Tries filename as given first and falls back to defaultPath plus filename. Elements are
     * matched by name only, with inBranches telling project-level Name and State apart from branch
     * ones. Branch fields missing from the file keep whatever the slot objects already held.
     */
    boolean loadProject(String filename) {
        String tag = "";
        String l = "";
        String p = defaultPath();
        int    branchIndex = -1;
        boolean inBranches = false;
        File fIn;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);

            XmlPullParser  parser = factory.newPullParser();
            fIn = new File(filename);
            if (!fIn.exists()) {
                // soubor nemuze nacist pøed prvním sejvem projektu na disk
                // zkusíme nacist projekt pod pùvodním jménem
                fIn = new File(p+filename);
            }
            FileInputStream filein = new FileInputStream(fIn);

            parser.setInput(filein, "UTF-16");

            int eventType = 0;
            // tag keeps the name of the last start tag until the next one, so text after an end
            // tag is still filed under that name; empty text after trimming is skipped.
            do {
                eventType = parser.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName().trim();
                        Log.d(this.toString(),"Tag: "+tag);
                        break;
                    case XmlPullParser.TEXT:
                        l = parser.getText().trim();
                        // The whitespace after the Branches start tag switches all later Name,
                        // State and other elements to branch fields.
                        if(tag.equals("Branches")) {
                            inBranches = true;
                            break;
                        }
                        // branchIndex starts at -1, so the first Branch, the main valve, lands in
                        // slot 0. This relies on a text event, such as indentation whitespace,
                        // following each Branch start tag.
                        if(tag.equals("Branch")) {
                            branchIndex++;
                            break;
                        }
                        if (l.length() > 0) {
                            Log.d(this.toString(),"Parse Text "+l);
                            if (!inBranches) {
                                if (tag.equals("Device")) {
                                    device = l;
                                } else if (tag.equals("Version")) {
                                    version = l;
                                } else if (tag.equals("Name")) {
                                    name = l;
                                } else if (tag.equals("State")) {
                                    state = Integer.valueOf(l);
                                } else if (tag.equals("Branch_Count")) {
                                    branchCount = Integer.valueOf(l);
                                } else if (tag.equals("Input_Pressure")) {
                                    // Commas become dots so a decimal written as 1,5 still parses
                                    // as 1.5; the branch doubles below do the same.
                                    inputPressure = Double.valueOf(l.replace(',','.'));
                                } else if (tag.equals("Use_Main_Valve")) {
                                    useMainValve = Integer.valueOf(l) > 0;
                                }

                            } else {
                                // zapiseme hodnotu do pozice branchIndex
                                if (tag.equals("Name")) {
                                    branches[branchIndex].name = l;
                                } else if (tag.equals("Date")) {
                                    branches[branchIndex].lastChange = l;
                                } else if (tag.equals("Manufacturer")) {
                                    branches[branchIndex].manufacturer = l;
                                } else if (tag.equals("Valve")) {
                                    branches[branchIndex].valveFile = l;
                                } else if (tag.equals("Request_Flow")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].requestFlow = Double.valueOf(l);
                                } else if (tag.equals("Close_Pressure")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].closedPressure = Double.valueOf(l);
                                } else if (tag.equals("Init_Presetting")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].initialPresetting = Double.valueOf(l);
                                } else if (tag.equals("Init_Flow")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].initialFlow = Double.valueOf(l);
                                } else if (tag.equals("Presetting")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].presetting = Double.valueOf(l);
                                } else if (tag.equals("Flow")) {
                                    l = l.replace(',','.');
                                    branches[branchIndex].flow = Double.valueOf(l);
                                } else if (tag.equals("State")) {
                                    branches[branchIndex].state = Integer.valueOf(l);
                                }
                                else if (tag.equals("Connection_Type")) {
                                    branches[branchIndex].connectionType = Integer.valueOf(l);
                                }

                            }
                        }
                        break;
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
            System.out.println("End document");
            filein.close();
        } catch (XmlPullParserException e) {
            return false;
        }
        catch (IOException | NumberFormatException e) {
            return false;
        }
        // Vybrat vetev
        listBranchNames.clear();
        // The Branch_Count element is ignored in the end: the count becomes the number of Branch
        // elements minus the main valve. For example main valve plus three branches leaves
        // branchIndex at 3.
        branchCount = branchIndex;
        branchSelected = -1;
        // Selects the first branch when there is one; otherwise branchSelected stays -1 and
        // selectedBranch cannot be used until something sets it.
        if (branchCount > 0) branchSelected = 1;

        for (int i = 0; i < branchCount; i++) {
            listBranchNames.add(branches[i+1].name);
        }

        isChanged = false;
        isNew = false;
        // The project's last change date is taken from the main valve's Date element.
        lastChange = branches[0].lastChange;

        return true;
    }

    /**
     * Resets slots 0 and 1 only; slots 2 and up keep their old objects, which addBranch later
     * reuses.
     */
    boolean newProject(String pname, String bname) {
        branchCount = 1;
        branches[0] = new BranchT650(context); // hlavni ventil
        branches[1] = new BranchT650(context); // priva vetev
        listBranchNames.clear();
        // Adds the default name of the fresh branch so the list has one entry before
        // setSelectedBranchName replaces it.
        listBranchNames.add(branches[1].name);
        inputPressure = 0;

        isNew = true;
        isChanged = false;

        state = STATE_NEW;
        lastChange = "";

        useMainValve = false;
        // Selects slot 1 and loads its valve, which also gives setSelectedBranchName a slot above
        // 0 so it updates list entry 0.
        selectBranch(0);
        name = pname;
        setSelectedBranchName(bname);

        return true;
    }
    String inputPressureStr() {
        // The formatting helpers overwrite the shared value in pressure, flow or valve.n before
        // formatting, so the value left there is always the last one formatted.
        pressure.value = inputPressure;
        return pressure.valueStr();
    }
    String selectedBranchRequestedFlow() {
        flow.value = selectedBranch().requestFlow;
        return flow.valueStr();
    }
    Double selectedBranchRequestedFlowValue() {
        return selectedBranch().requestFlow;
    }
    String selectedBranchInitialFlow() {
        flow.value = selectedBranch().initialFlow;
        return flow.valueStr();
    }
    String selectedBranchRealFlow() {
        flow.value = selectedBranch().flow;
        return flow.valueStr();
    }
    String selectedBranchDisposalPressure() {
        pressure.value = selectedBranch().closedPressure;
        return pressure.valueStr();
    }
    String selectedBranchPresetting() {
        // The shared valve must already describe the selected branch, as after selectBranch, or
        // the presetting is formatted against another valve.
        valve.n = selectedBranch().presetting;
        return valve.presettingStr(false);
    }
    String selectedBranchInitialPresetting() {
        valve.n = selectedBranch().initialPresetting;
        return valve.presettingStr(false);
    }
    double selectedBranchInitialPresettingValue() {
        return selectedBranch().initialPresetting;
    }
    String selectedInitBranchPresetting() {
        valve.n = selectedBranch().initialPresetting;
        return valve.presettingStr(false);
    }

    /**
     * Call this before selectedBranchValveDescriptionStr, which only describes what the shared
     * valve holds at that moment.
     */
    void loadSelectedBranchValve() {
        valve.manufacturerStr = selectedBranch().manufacturer;
        valve.valveFileStr = selectedBranch().valveFile;
        valve.loadValve();
    }
    String selectedBranchValveDescriptionStr() {
        return valve.descriptionStr();
    }

    public String pressureCaptionStr(String c) {
        return pressure.captionStr(c);
    }
    public String pressureCaptionStr() {
        return pressure.captionStr();
    }
    public void setPressureUnit(int u) {
        pressure.unitIndex = u;
    }
    public void setFlowUnit(int u) {
        flow.unitIndex = u;
    }
    public void setTemperatureUnit(int u) {
        temperature.unitIndex = u;
    }
    public String flowCaptionStr(String c) {
        return flow.captionStr(c);
    }

    public int FlowUnit() {
        return flow.unitIndex;
    }
    public int PressureUnit() {
        return pressure.unitIndex;
    }
    public void setSelectedManufacturerAndValve(String m, String v) {
        ProjectT650 me = this;
        // Each chained assignment stores the same string in the branch and in the shared valve;
        // the reload and presetting checks then follow the same steps as selectBranch, without the
        // connection type.
        me.valve.manufacturerStr = me.selectedBranch().manufacturer = m;
        me.valve.valveFileStr = me.selectedBranch().valveFile = v;

        me.valve.loadValve();
        // nastavì presetting dané dividi
        me.valve.n = me.selectedBranch().presetting;
        me.valve.checkN();
        me.selectedBranch().presetting = me.valve.n;

        me.valve.n = me.selectedBranch().initialPresetting;
        me.valve.checkN();
        me.selectedBranch().initialPresetting = me.valve.n;

    }
    public void setSelectedConnectionType(Integer ct) {
        this.selectedBranch().connectionType = ct;
        valve.connectionType = ct;
    }
    /**
     * Limits of whatever valve the shared valve last loaded, normally the selected branch's after
     * selectBranch or setSelectedManufacturerAndValve.
     */
    public double selectedMinPresettingValue() {
        return valve.nMin;
    }
    public double selectedMaxPresettingValue() {
        return valve.nMax;
    }
    public String selectedBranchManufacturerStr() {
        return selectedBranch().manufacturer;
    }
    public String selectedBranchValveName() {
        return selectedBranch().valveName();
    }
    public double selectedBranchPresettingValue() {
        return selectedBranch().presetting;
    }
    public String selectedBranchLastChange() {
        return selectedBranch().lastChange;
    }
    public String mainValveLastChange() {
        return branches[0].lastChange;
    }
    public void setSelectedBranchPresettingValue(double n) {
        this.selectedBranch().presetting = n;
    }
    public void setSelectedBranchInitialPresettingValue(double n) {
        this.selectedBranch().initialPresetting = n;
    }
    public String selectedBranchName() {
        return this.selectedBranch().name;
    }
    public String selectedBranchValveFileStr() {
        return selectedBranch().valveFile;
    }
    public double selectedBranchDisposalPressureValue() {
        return selectedBranch().closedPressure;
    }
    public void setSelectedBranchDisposalPressureValue(double p) {
        this.selectedBranch().closedPressure = p;
        this.selectedBranch().lastChange = dateNow();
    }
    /**
     * Gives the current moment in the default time zone as a two-digit day, the full month name in
     * the default locale and a four-digit year.
     */
    private String dateNow() {
        GregorianCalendar date = new GregorianCalendar();
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date.getTime());
    }

    public double selectedBranchInitialFlowValue() {
        return this.selectedBranch().initialFlow;
    }
    public double selectedBranchRealFlowValue() {
        return this.selectedBranch().flow;
    }

    public void setSelectedBranchInitialFlowValue(double f) {
        this.selectedBranch().initialFlow = f;
        this.selectedBranch().lastChange = dateNow();
    }
    public void setSelectedBranchRealFlowValue(double f) {
        this.selectedBranch().flow = f;
        this.selectedBranch().lastChange = dateNow();
    }
    BranchT650 mainValve() {
        return branches[0];
    }

    /**
     * Reloads the shared valve with the main valve, so later branch accessors see main-valve data
     * until a branch is selected again.
     */
    public String mainValveStr() {
        valve.manufacturerStr = mainValve().manufacturer;
        valve.valveFileStr = mainValve().valveFile;
        valve.loadValve();
        return valve.descriptionStr();
    }
    public String mainValveInitialPresetting() {
        valve.n = mainValve().initialPresetting;
        return valve.presettingStr(false);
    }
    public String mainValvePresetting() {
        valve.n = mainValve().presetting;
        return valve.presettingStr(false);
    }
    public double mainValveInitialPresettingValue() {
        return mainValve().initialPresetting;
    }
    public double mainValveMinPresettingValue() {
        return mainValveLoaded().nMin;
    }
    public double mainValveMaxPresettingValue() {
        return mainValveLoaded().nMax;
    }
    public String mainValveManufacturerStr() {
        return mainValve().manufacturer;
    }
    /**
     * The main valve loaded on its own, so valve keeps the branch it holds.
     */
    private Valve mainValveLoaded() {
        Valve main = new Valve(context);
        main.manufacturerStr = mainValve().manufacturer;
        main.valveFileStr = mainValve().valveFile;
        main.loadValve();
        return main;
    }
    public String mainValveValveFileStr() {
        return mainValve().valveFile;
    }

    public String mainValveValveName() {
        return mainValve().valveName();
    }
    public double mainValvePresettingValue() {
        return mainValve().presetting;
    }


    public void setMainValveManufacturerAndValve(String m, String v) {
        ProjectT650 me = this;
        me.valve.manufacturerStr = me.mainValve().manufacturer = m;
        me.valve.valveFileStr = me.mainValve().valveFile = v;

        // Reloads the shared valve with the new main valve and checks both main presettings
        // against it.
        me.selectProject();
    }
    public void setMainGroup(String g) {
        this.mainValve().group = g;
    }
    public void setSelectedGroup(String g) {
        this.selectedBranch().group = g;
    }

    public void setMainConnectionType(Integer ct) {
        this.mainValve().connectionType = ct;
        valve.connectionType = ct;
    }

    public void setMainValvePresettingValue(double n) {
        this.mainValve().presetting = n;
    }
    public void setMainValveInitialPresettingValue(double n) {
        this.mainValve().initialPresetting = n;
    }
    /**
     * When slot 0 is selected only the main valve is renamed, since the list holds branch names
     * only.
     */
    public void setSelectedBranchName(String n) {
        this.selectedBranch().name = n;
        if (branchSelected > 0) listBranchNames.set(branchSelected-1, n);
    }
    public double mainValveInputPressureValue() {
        return this.inputPressure;
    }
    public void setMainValveInputPressureValue(double p) {
        // Input pressure belongs to the project but its change date is stamped on the main valve,
        // which loadProject then uses as the project date.
        this.inputPressure = p;
        this.branches[0].lastChange = dateNow();
    }
    /**
     * The new branch copies the valve and presettings of the current selection, or of the main
     * valve when no branch is selected, and becomes the selection itself. It goes into
     * branches[branchCount+1], so branchCount must stay below MAXBRANCHES.
     */
    public void addBranch(String bname) {

        ProjectT650 pr = this;
        // A selection of -1 is first turned into the main valve so the copy below has a slot to
        // read.
        if (pr.branchSelected < 0) pr.branchSelected = 0;
        String selectedBranchManufacturer = pr.selectedBranchManufacturerStr();
        String selectedBranchValveFile = pr.selectedBranchValveFileStr();
        Double selectedBranchPresetting = pr.selectedBranchPresettingValue();
        Double selectedBranchInitialPresetting = pr.selectedBranchInitialPresettingValue();

        // Increments the count and selects the new slot in one step; for example with two branches
        // the new branch goes to slot 3 and branchSelected becomes 3.
        pr.branchSelected = ++pr.branchCount;

        pr.selectedBranch().name = bname;
        pr.selectedBranch().manufacturer = selectedBranchManufacturer;
        pr.selectedBranch().valveFile = selectedBranchValveFile;
        pr.selectedBranch().presetting = selectedBranchPresetting;
        pr.selectedBranch().initialPresetting = selectedBranchInitialPresetting;

        // The slot object is reused, so fields other than name, valve and presettings keep what
        // that object held; this call reloads the shared valve and checks both presettings against
        // it.
        pr.setSelectedManufacturerAndValve(selectedBranchManufacturer, selectedBranchValveFile);

        if (pr.branchSelected > 0)
            listBranchNames.add(bname);
        isChanged = true;
    }


    public boolean moveBranchUp() {
        // With one branch there is nothing to reorder.
        if (branchCount <= 1) return false;

        // Slot 1 cannot move up because slot 0 is the main valve. For example branchSelected 3
        // swaps slots 3 and 2 and leaves the selection on slot 2, so the same branch stays
        // selected.
        if (branchSelected > 1) {
            // lze posunout
            BranchT650 temp = new BranchT650(context);
            temp = branches[branchSelected];
            branches[branchSelected] = branches[branchSelected-1];
            branches[branchSelected-1] = temp;
            isChanged = true;
            branchSelected--;
            listBranchNames.clear();
            // The list is rebuilt from the slots instead of swapping two entries, so it always
            // matches slot order.
            for (int i = 0; i < branchCount; i++) {
                listBranchNames.add(branches[i+1].name);
            }
            return true;
        }
        return false;
    }
    public boolean moveBranchDown() {
        if (branchCount <= 1) return false;

        // The last branch, slot branchCount, cannot move down; the selection follows the moved
        // branch to its new slot.
        if (branchSelected < branchCount) {
            // lze posunout
            BranchT650 temp = new BranchT650(context);
            temp = branches[branchSelected];
            branches[branchSelected] = branches[branchSelected+1];
            branches[branchSelected+1] = temp;
            isChanged = true;
            branchSelected++;
            listBranchNames.clear();
            for (int i = 0; i < branchCount; i++) {
                listBranchNames.add(branches[i+1].name);
            }
            return true;
        }
        return false;
    }

    /**
     * At least one branch is always kept. Later branches shift down by one. For example, with
     * branchCount 3 and branch 2 selected, branches[2] becomes the old branches[3], slot 3 gets a
     * fresh object, branchCount becomes 2, and list entry 1 is removed. When the last branch is
     * deleted, the one before it becomes the selection.
     */
    public void deleteBranch() {
        if (branchCount <= 1) return;

        // Needs a branch selected, branchSelected 1 or more, because the list entry removed below
        // is branchSelected-1.
        for (int i = branchSelected; i < branchCount; i++) {
            branches[i] = branches[i+1];
        }
        // The shift leaves the old last slot pointing at the same object as the slot before it, so
        // it gets a fresh object.
        branches[branchCount] = new BranchT650(context);
        branchCount--;
        listBranchNames.remove(branchSelected-1);
        if (branchSelected > branchCount) branchSelected = branchCount;
        isChanged = true;
    }

    public String mainValveDateofMeasurement() {
        return branches[0].lastChange;
    }

    public void setState(int st) {
        state = st;
    }

    public String stateStr() {
        // Codes outside 0 to 9, the range from STATE_NEW to STATE_ENTERED_MANUALY, give an empty
        // string instead of indexing stateArray.
        if (state >=0 && state <= 9 )
            return stateArray[state];
        return "";
    }
    public String selectedBranchStatus() {
        int s = selectedBranch().state;
        if (s >=0 && s <= 9 )
            return stateArray[s];
        return "";
    }
    public void setSelectedBranchState(int s) {
        selectedBranch().state = s;
    }

    private String MyPath(String s) {
        String sr = "";
        return sr;
    }

}
