/*
 * Edits one project made of a project-level record plus a list of branches, shown on a project tab
 * and a branches tab, and keeps it in the shared projectT650 model. Most edits start a child
 * activity with a request code, and onActivityResult writes the returned value into projectT650,
 * marks it changed and redraws the views with showProject or showBranch. Project files are read
 * and written through projectT650; their names sit in fileName, and the last one is remembered in
 * shared preferences. The state field records whether a child activity or dialog is pending: it
 * blocks the autosave in onStop and carries a pending new or open action across a save-as. The
 * project can also be exported as tab-separated CSV or XLS and shared through an email chooser.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class ProjectsAct extends Activity {

	public String DEVICE;
    private static final String LOG_TAG = "DEBUG";
    /**
     * Index of the first tab added in initTabs. onPrepareOptionsMenu compares the current tab with
     * it to choose between the project items and the branch items.
     */
    private static final int TAB_PROJECT=0;
    /**
     * Filled by loadConfig from preferences, falling back to localized strings. They name the
     * project, first branch and file created when no project can be opened or the user starts a
     * new one.
     */
    private String defaultProjectName,defaultBranchName,defaultProjectFilename;

    /**
     * Bare file name of the current project, without its directory, for example "Site.proj". It is
     * the target of saveProject, autosave and export names, and saveConfig stores it as
     * recent_project_filename.
     */
    public String  fileName;

    /**
     * STATE_DONE means nothing is pending. STATE_ACTIVITY means a child activity or confirmation
     * dialog is open. STATE_NEW_PRJ and STATE_OPEN_PRJ mean a new or open action waits for a
     * save-as to finish. onStop autosaves only in STATE_DONE, and onActivityResult sets STATE_DONE
     * after every result.
     */
    private static final int STATE_ACTIVITY=203;
    private static final int STATE_NEW_PRJ=201;
    private static final int STATE_DONE=200;
    private static final int STATE_OPEN_PRJ=202;
    private int state=STATE_DONE;

    /**
     * Each MESSAGE_GO_ constant is a request code passed to startActivityForResult and matched by
     * one case in onActivityResult. The values must stay distinct, or a result would be applied to
     * the wrong field.
     */
    private static final int MESSAGE_GO_SELECT_FILE_OPEN=100;
    private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE=103;
    private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW=104;
    private static final int MESSAGE_GO_MEASURE_REAL_FLOW=105;
    private static final int MESSAGE_GO_SELECT_VALVE=108;
    private static final int MESSAGE_GO_CHANGE_INITIAL_PRESETTING=106; 
    private static final int MESSAGE_GO_CHANGE_PRESETTING=107;

    private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW=102;
    // Project-level actions
    private static final int MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING=109; 
    private static final int MESSAGE_GO_PROJECT_CHANGE_PRESETTING=110;
    private static final int MESSAGE_GO_PROJECT_SELECT_VALVE=111;
    private static final int MESSAGE_GO_PROJECT_BALANCING=112; 
    private static final int MESSAGE_GO_PROJECT_RENAME=113;
    private static final int MESSAGE_GO_RENAME_BRANCH=114;
    private static final int MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE=115;
    private static final int MESSAGE_GO_PROJECT_SAVE_AS=116;
    private static final int MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE=117;
    private static final int MESSAGE_GO_ADD_BRANCH=118;
    private TextView textFileName;

    /**
     * The single project model. Views read from it, result handlers write to it, and its isChanged
     * and isNew flags decide between autosave, direct save and save-as.
     */
    ProjectT650 projectT650;
    
    private TextView textInputPressureCaption;
    private TextView textInputPressure;
    private TextView textProjectDate;
    private TextView textProjectValveCaption;
    private TextView textProjectValve;
    private TextView textProjectInitialPresettingCaption;
    private TextView textProjectInitialPresetting;
    private TextView textProjectPresettingCaption;
    private TextView textProjectPresetting;
    private TextView textValve; 

    private TextView textBranchDate;
    private TextView textBranchStatus;

    private TextView textRequestedFlowCaption;
    private TextView textRequestedFlow;
    private TextView textDisposalPressureCaption;
    private TextView textDisposalPressure;
    private TextView textInitialFlowCaption;
    private TextView textInitialFlow;
    private TextView textRealFlowCaption;
    private TextView textRealFlow; 
    private TextView textInitialPresettingCaption;
    private TextView textInitialPresetting;
    private TextView textPresettingCaption;
    private TextView textPresetting;

    private Button   buttonMeasureDisposalPressure;
    private Button   buttonMeasureInitialFlow;
    private Button   buttonMeasureRealFlow;


    private TextView  textViewProjectStatus;

    private Spinner spinnerBranches;
    private Button buttonProjectName; 


    /**
     * Adapter over projectT650.listBranchNames. showProject rebuilds it, and showBranch calls
     * notifyDataSetChanged so renamed, added or moved branches show up in the spinner.
     */
    ArrayAdapter<String> dataAdapter;
    TabHost tabHost;
    CheckBox checkBoxCommonValve;

    /**
     * Application context, set in onCreate. The mail helpers use it to build FileProvider URIs.
     */
    Context context;

    int ret;

    /**
     * Startup order matters. Views and tabs are bound first, and projectT650 is built before
     * loadConfig because loadConfig sets units on it. The folders are created before any project
     * is loaded. Then a project is opened from an incoming intent, from the recent file, or
     * created new.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projects2);

        DEVICE=getString(R.string.app_name); 

        context=getApplicationContext();
        initTabs();
        projectT650=new ProjectT650(this);

     	loadConfig();
     	initUI();
     	createDirs();

        // started by another app with an intent carrying a project file?
        Intent received;
        // A launch from another app carries both an action and a MIME type. In that case the
        // project is read from the path of the intent's data URI instead of the recent file.
        if (((received=getIntent())!=null)&&(received.getAction()!=null)&&(received.getType()!=null)) {
            final String path=received.getData().getPath();
            if (projectT650.loadProject(path)) {
            	Toast.makeText(this,
                               R.string.successfully_opened,
                               Toast.LENGTH_LONG).show(); 
                                    
            } else {
                Toast.makeText(this,
                               R.string.opening_error,
                               Toast.LENGTH_LONG).show();                                 
            }
            // Keeps only the part after the last slash: "/storage/x/Site.proj" gives "Site.proj".
            // A path with no slash gives lastIndexOf -1, so substring starts at 0 and the whole
            // string is kept.
            fileName=path.substring(path.lastIndexOf("/")+1);
            // Marking the project new and changed makes a later save go through save-as into the
            // projects folder. It also lets onStop autosave it under the short name.
            projectT650.isNew=true;
            projectT650.isChanged=true;
        } else {
            // fileName here comes from loadConfig, which reads the recently used file name. With
            // no stored name it is the empty string, and the load is expected to fail.
            if (projectT650.loadProject(fileName)) {
                        Toast.makeText(this,
                                   R.string.successfully_opened,
                                   Toast.LENGTH_LONG).show(); 
            }
            else {
  
                   Toast.makeText(this,
                           R.string.opening_error,
                           Toast.LENGTH_LONG).show();
		// When loading fails, a new project is built from the default names and the user is asked
		// to name it at once. The result arrives as MESSAGE_GO_PROJECT_RENAME.
		projectT650.newProject(defaultProjectName,defaultBranchName); 
                fileName=defaultProjectFilename;
                cmRenameNewProject(getCurrentFocus());
            }

        }

        // Captions are built through projectT650 so they carry the units that loadConfig set,
        // which is why this runs after the config is loaded.
        textInputPressureCaption.setText(projectT650.pressureCaptionStr(getString(R.string.input_pressure)));
        textRequestedFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.requested_flow)));
        textDisposalPressureCaption.setText(projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)));

        textInitialFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.initial_flow)));
        textRealFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.real_flow)));
		showProject();    
        refreshButtons();
        // showProject has just copied useMainValve into the checkbox, so this call only sets the
        // visibility of the project valve rows. It leaves isChanged untouched because the two
        // values match.
        cmChangeCommonValve(getCurrentFocus());
    }


    /**
     * Tab order fixes the tab indices. The project tab must be added first so that its index
     * equals TAB_PROJECT.
     */
    void initTabs() { 
		tabHost=(TabHost)findViewById(R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec spec; // Reusable TabSpec for each tab


		// Tab 1.
        spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.project));
		tabHost.addTab(spec);
		// Tab 2
		spec=tabHost.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.branches));
		
		tabHost.addTab(spec);
		// Sets each tab title to black by looking up the standard android.R.id.title text view
		// inside each tab indicator.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			 TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
			 tv.setTextColor(getResources().getColor(R.color.colorBlack));
		}
    } 
    				     
    /**
     * Binds every view field once. It must run before the caption and show methods, which all
     * assume these fields are set.
     */
    void initUI() {
    	buttonProjectName=(Button)findViewById(R.id.buttonProjectName);

		textFileName=(TextView)findViewById(R.id.textFileName);
		textInputPressureCaption=(TextView)findViewById(R.id.textInputPressureCaption); 
		textInputPressure=       (TextView)findViewById(R.id.textInputPressure);
		textProjectDate=         (TextView)findViewById(R.id.textProjectDate);
		textProjectValveCaption= (TextView)findViewById(R.id.textProjectValveCaption);           
		textProjectValve=        (TextView)findViewById(R.id.textProjectValve);
		textProjectInitialPresettingCaption=(TextView)findViewById(R.id.textProjectInitialPresettingCaption);
		textProjectInitialPresetting=(TextView)findViewById(R.id.textProjectInitialPresetting);
		textProjectPresettingCaption=(TextView)findViewById(R.id.textProjectPresettingCaption);
		textProjectPresetting=(TextView)findViewById(R.id.textProjectPresetting);
		checkBoxCommonValve=(CheckBox)findViewById(R.id.checkBoxCommonValve); 

        textViewProjectStatus=(TextView)findViewById(R.id.textViewProjectStatus);         
        
        spinnerBranches=(Spinner)findViewById(R.id.spinnerBranches);
        textValve=        (TextView)findViewById(R.id.textValve);        
        textBranchDate=   (TextView)findViewById(R.id.textBranchDate);
        textBranchStatus= (TextView)findViewById(R.id.textBranchStatus);
        textRequestedFlowCaption=(TextView)findViewById(R.id.textRequestedFlowCaption);
        textRequestedFlow=       (TextView)findViewById(R.id.textRequestedFlow);
        textDisposalPressureCaption=(TextView)findViewById(R.id.textDisposalPressureCaption);
        textDisposalPressure=    (TextView)findViewById(R.id.textDisposalPressure);
        textInitialFlowCaption=  (TextView)findViewById(R.id.textInitialFlowCaption);
        textInitialFlow=         (TextView)findViewById(R.id.textInitialFlow);
        textRealFlowCaption=     (TextView)findViewById(R.id.textRealFlowCaption);
        textRealFlow=            (TextView)findViewById(R.id.textRealFlow);
        textInitialPresettingCaption=(TextView)findViewById(R.id.textInitialPresettingCaption);
        textInitialPresetting=   (TextView)findViewById(R.id.textInitialPresetting);
        textPresettingCaption=   (TextView)findViewById(R.id.textPresettingCaption);
        textPresetting=          (TextView)findViewById(R.id.textPresetting);

        buttonMeasureDisposalPressure=(Button)findViewById(R.id.buttonMeasureDisposalPressure); 
        buttonMeasureInitialFlow=     (Button)findViewById(R.id.buttonMeasureInitialFlow);
        buttonMeasureRealFlow=        (Button)findViewById(R.id.buttonMeasureRealFlow);
    }

    /**
     * Autosaves on every stop while nothing is pending and the project has unsaved changes. In any
     * other state, for example while a child activity is open, the save is skipped so an
     * unfinished action is not written halfway.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((state==STATE_DONE)&&(projectT650.isChanged)) {
                projectT650.saveProject(fileName);
                Toast.makeText(getApplicationContext(),
                               R.string.project_was_saved,
                               Toast.LENGTH_SHORT).show(); 

        }
    }
// create menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_projects,menu);
		return true;
    }

	/**
	 * Runs each time the menu is about to show. Project-file items are visible only on the project
	 * tab, and branch-editing items only on any other tab.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean _isProjectOption;
		boolean _isBranchOption;
		_isProjectOption=tabHost.getCurrentTab()==TAB_PROJECT; 
		_isBranchOption=!_isProjectOption;
		menu.findItem(R.id.itemNewProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemOpenProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemSaveProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemSaveAsProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemRenameProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemSendProject).setVisible(_isProjectOption);
		menu.findItem(R.id.itemProjectExportAsXls).setVisible(_isProjectOption);
		menu.findItem(R.id.itemdExportAndSendProjectAsXls).setVisible(_isProjectOption);
		menu.findItem(R.id.itemProjectExportAsCsv).setVisible(_isProjectOption);
		menu.findItem(R.id.itemdExportAndSendProjectAsCsv).setVisible(_isProjectOption);

		menu.findItem(R.id.itemRenameBranch).setVisible(_isBranchOption);
		menu.findItem(R.id.itemAddBranch).setVisible(_isBranchOption);
		menu.findItem(R.id.itemDeleteBranch).setVisible(_isBranchOption);
		menu.findItem(R.id.itemMoveBranchUp).setVisible(_isBranchOption);
		menu.findItem(R.id.itemMoveBranchDown).setVisible(_isBranchOption);
		return true;
	}

/*
  Menu handlers
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Every handler gets the focused view only to match the View-parameter form of the cm methods,
	// and each handled item returns true.
	switch (item.getItemId()) {		// Project menu
		case R.id.itemNewProject:
			cmNewProject(getCurrentFocus());
			return true;

		case R.id.itemOpenProject:
			cmOpenProject(getCurrentFocus());
			return true;

		case R.id.itemSaveProject:
			cmProjectSave(getCurrentFocus());
			return true;

		case R.id.itemSaveAsProject:
			cmProjectSaveAs(getCurrentFocus());
			return true;

		case R.id.itemRenameProject:
			cmRenameProject(getCurrentFocus());
			return true;

		case (R.id.itemSendProject):
			cmMailProject(getCurrentFocus());
			return true;

		case (R.id.itemProjectExportAsXls): // export as xls
			cmExportProjectAsXls(getCurrentFocus());
			return true;

		case (R.id.itemdExportAndSendProjectAsXls): // export as xls and send
			cmExportAndSendProjectXls(getCurrentFocus());
			return true;

		case R.id.itemProjectExportAsCsv:
			cmExportProjectAsCsv(getCurrentFocus());
			return true;

		case R.id.itemdExportAndSendProjectAsCsv:
			cmExportAndSendProjectAsCsv(getCurrentFocus());
			return true;

			// Branch menu
		case R.id.itemRenameBranch:
			cmRenameBranch(getCurrentFocus());
			return true;

		case R.id.itemAddBranch:
			cmAddBranch(getCurrentFocus());
			return true;

		case R.id.itemDeleteBranch:
			cmDeleteBranch(getCurrentFocus());
			return true;

		case R.id.itemMoveBranchUp:
			cmMoveBranchUp(getCurrentFocus());
			return true;

		case R.id.itemMoveBranchDown:
			cmMoveBranchDown(getCurrentFocus());
			return true;
	}
	// An unknown id returns false so the platform can pass the item to other handlers.
	return false;
}


	/**
	 * Reorders the selected branch inside projectT650, then moves the spinner to the position
	 * computed from branchSelected and redraws the branch fields.
	 */
	private void cmMoveBranchUp(View v) {
		projectT650.moveBranchUp();
		spinnerBranches. setSelection(projectT650.branchSelected-1);
		showBranch();
		Toast.makeText(getApplicationContext(),
				R.string.move_branch_up,
				Toast.LENGTH_SHORT).show();
	}

	private void cmMoveBranchDown(View v) {
		projectT650.moveBranchDown();
		spinnerBranches. setSelection(projectT650.branchSelected-1);
		showBranch();
		Toast.makeText(getApplicationContext(),
				R.string.move_branch_down,
				Toast.LENGTH_SHORT).show();
	}

 /*
   ProjectT650 processor
  */
//    project processing

	public void  cmNewProject(View v) {
		// The state is set before any prompt, so a save-as started from the dialog knows to
		// continue with a new project. Dismissing the dialog with back runs neither button and
		// leaves this state in place.
		state=STATE_NEW_PRJ;
        if (projectT650.isChanged) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.would_you_like_to_save));
            alertDialogBuilder.setTitle(getString( R.string.project_was_changed));

            // Yes saves first and then creates the project. No throws the changes away. An
            // unchanged project skips the prompt.
            alertDialogBuilder
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            cmNewProjectYes();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmNewProjectNo();
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();         // create alert dialog
            // show alert
            alertDialog.show();
        } else {
            cmNewProjectNo();
        }
    }


    /**
     * A project that was never saved needs a name first. Save-as opens a child activity, and
     * creating the new project is left to the MESSAGE_GO_PROJECT_SAVE_AS handler.
     */
    void cmNewProjectYes() {
        if (projectT650.isNew) {
        	cmProjectSaveAs(getCurrentFocus());
        	// cmProjectSaveAs has just set STATE_ACTIVITY. Setting STATE_NEW_PRJ again makes the
        	// save-as result go on to cmNewProjectNo.
        	state=STATE_NEW_PRJ; // the save-as result goes on with it
        }
        else {
        	cmProjectSave(getCurrentFocus());
        	cmNewProjectNo();
        }
    }

    /**
     * Replaces the model with a default project and clears the common-valve option. It redraws
     * both tabs and asks for a name, so fileName stays the default until the rename result sets
     * it.
     */
    void cmNewProjectNo() {
		projectT650.newProject(defaultProjectName,defaultBranchName);
        fileName=defaultProjectFilename;
        refreshButtons();
        // Unchecking before cmChangeCommonValve copies false into useMainValve and hides the
        // project valve rows for the fresh project.
        checkBoxCommonValve.setChecked(false);
        cmChangeCommonValve(getCurrentFocus());
        showProject();
        showBranch();
        cmRenameNewProject(getCurrentFocus());

    }


	/**
	 * The folders are created again so the file dialog always has a projects folder to start in.
	 * The save prompt follows the same pattern as cmNewProject, with STATE_OPEN_PRJ as the pending
	 * action.
	 */
	public void cmOpenProject(View v) {
        createDirs();
		state=STATE_OPEN_PRJ;
        if (projectT650.isChanged) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage(getString(R.string.would_you_like_to_save))
                    .setTitle(getString(R.string.project_was_changed))
                    .setCancelable(true)

                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectYes();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectNo();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();         // create alert dialog
            alertDialog.show();
        } else {
            cmOpenProjectNo();
        }
    }

    void cmOpenProjectYes() {
        if (projectT650.isNew) {
        	cmProjectSaveAs(getCurrentFocus());
        	// Set again after cmProjectSaveAs so the save-as result opens the file dialog once the
        	// current project is saved.
        	state=STATE_OPEN_PRJ; // the save-as result goes on with it
        }
        else {
        	cmProjectSave(getCurrentFocus());
        	cmOpenProjectNo();
        }
    }

    /**
     * Opens the file chooser in the projects folder, filtered to .proj files. Its result returns
     * both a short name and a full path.
     */
    void  cmOpenProjectNo() {
        Intent GotoSelectFile = new Intent(getBaseContext(), FileDialogAct.class); 
        GotoSelectFile.putExtra("default_path", baseProjectsDir()); 
        GotoSelectFile.putExtra("caption", getString(R.string.open_project));
        GotoSelectFile.putExtra("filter", "*.proj");
        startActivityForResult(GotoSelectFile, MESSAGE_GO_SELECT_FILE_OPEN);
    }

    /**
     * Makes the Projects and Export folders under the app's external files directory. File.mkdirs
     * also returns false when a folder already exists, so the log line appears on later calls too,
     * and nothing else uses the result.
     */
    private void createDirs() {
        File directory = new File(getApplicationContext().getExternalFilesDir(null), "Projects");
        if (!directory.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }

        File directory2 = new File(getApplicationContext().getExternalFilesDir(null), "Export");
        if (!directory2.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }
    }

    /**
     * Projects folder with a trailing slash, so a bare file name can be appended directly, as
     * mailProject does.
     */
    public String defaultPath() {
        return baseProjectsDir()+"/";
    }

    /**
     * Absolute path of the app-specific external files directory. Every project and export path is
     * built from it.
     */
    private String baseDir() {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    private String baseProjectsDir() {
        return baseDir()+"/Projects";
    }


    private String baseExportDir() {
        return baseDir()+"/Export";
    }

    private String defaultExportPath() {
        return baseExportDir()+"/";
    }

    /**
     * Writes into the Export folder: the project header and values, a blank line, the branch
     * header, then one row per branch. Returns true after a full write and false on an
     * IOException.
     */
    boolean exportProjectAsCsv(String fileName) {
    	try {
            // opencsv writer with tab as separator. The '\0' quote character is opencsv's no-quote
            // value, so fields are written unquoted with '"' as escape and "\n" line ends.
            CSVWriter writer = new CSVWriter(new FileWriter(defaultExportPath()+fileName), '\t', '\0', '"', "\n");

            String[] blankLine = {};
            String[] header= {getResources().getText(R.string.project_name).toString(),
            				  getResources().getText(R.string.project_state).toString(),
            				  getResources().getText(R.string.date_of_acquisition).toString(),
            				  projectT650.pressureCaptionStr(getString(R.string.input_pressure)),
            				  getResources().getText(R.string.common_valve).toString()
            };
            String[] record={projectT650.name,
            				 projectT650.stateStr(),
            				 projectT650.lastChange,
            				 projectT650.inputPressureStr(),
            				 mainValveHasCommonValve()
            };
            // With a common valve the project rows have nine columns: the five base columns plus
            // manufacturer, type and both presettings. The date then comes from the main valve.
            // Without it only the five base columns are written.
            if (projectT650.useMainValve ) {
				String[] header2 = {getResources().getText(R.string.project_name).toString(),
									getResources().getText(R.string.project_state).toString(),
									getResources().getText(R.string.date_of_acquisition).toString(),
									projectT650.pressureCaptionStr(getString(R.string.input_pressure)),
									getResources().getText(R.string.common_valve).toString(),
									getResources().getText(R.string.manufacturer).toString(),
									getResources().getText(R.string.type).toString(),
									getResources().getText(R.string.initial_presetting).toString(),
									getResources().getText(R.string.presetting).toString()
				};
				String[] record2 = {projectT650.name,
									projectT650.stateStr(),
									projectT650.mainValveLastChange(),
									projectT650.inputPressureStr(),
									mainValveHasCommonValve(),
									projectT650.mainValveManufacturerStr(),
									projectT650.mainValveValveName(),
									projectT650.mainValveInitialPresetting(),
									projectT650.mainValvePresetting()
				};
				writer.writeNext(header2);
				writer.writeNext(record2);
			} else {
				writer.writeNext(header);
				writer.writeNext(record);
			}

            String[] header3= {getResources().getText(R.string.branch_name).toString(),
							  getResources().getText(R.string.branch_state).toString(),
							  getResources().getText(R.string.manufacturer).toString(),
							  getResources().getText(R.string.type).toString(),
							  projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)),
							  projectT650.flowCaptionStr(getString(R.string.initial_flow)),
							  projectT650.flowCaptionStr(getString(R.string.requested_flow)),
							  projectT650.flowCaptionStr(getString(R.string.real_flow)),
                              getResources().getText(R.string.initial_presetting).toString(),
                              getResources().getText(R.string.presetting).toString(),
                              getResources().getText(R.string.date_of_acquisition).toString()
            };
            writer.writeNext(blankLine); // blank line before Branch data
            writer.writeNext(header3);
            // The loop below changes the model's selected branch through selectBranch(i). The
            // current selection is saved here and restored after the loop so the branches tab
            // still shows the same branch.
            projectT650.saveBranchIndex();
            // Column order in record3 must match header3 above, 11 columns each. A branch count of
            // zero writes only the header row.
            for (int i=0;i<projectT650.branchCount;i++) {
            	projectT650.selectBranch(i);
                String[] record3 = {projectT650.selectedBranchName(),
								  projectT650.selectedBranchStatus(),
								  projectT650.selectedBranchManufacturerStr(),
								  projectT650.selectedBranchValveName(),
								  projectT650.selectedBranchDisposalPressure(),
								  projectT650.selectedBranchInitialFlow(),
								  projectT650.selectedBranchRequestedFlow(),
								  projectT650.selectedBranchRealFlow(),
								  projectT650.selectedBranchInitialPresetting(),
								  projectT650.selectedBranchPresetting(),
								  projectT650.selectedBranchLastChange()
                };
                writer.writeNext(record3);
            };
            projectT650.restoreBranchIndex();
            writer.close();
            return true;
    	} catch (IOException e) {
        	e.printStackTrace();
    		return false;
        }
	}
    
	/**
	 * Localized yes or no for the common-valve column, taken from useMainValve.
	 */
	String mainValveHasCommonValve() {
		return (projectT650.useMainValve) ? getResources().getText(R.string.yes).toString() :
											getResources().getText(R.string.no).toString();
	}

    /**
     * Builds the same layout as the CSV export through XLSWriter: labels are written cell by cell
     * and writeNewLine ends each row. Returns false when the start fails or an IOException occurs.
     */
    boolean exportProjectAsXls(String fileName) {
        try {
            File file=new File(defaultExportPath(),fileName);
            FileOutputStream fos = new FileOutputStream(file);

            XLSWriter xlsWriter=new XLSWriter(fos);
            // When the workbook start fails, the stream is closed here, because nothing later in
            // this method would close it.
            if (!xlsWriter.xlsWriteStart())  { fos.close(); return false; }
            xlsWriter.writeNextLabel(getResources().getText(R.string.project_name).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.project_state).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.date_of_acquisition).toString());
            xlsWriter.writeNextLabel(projectT650.pressureCaptionStr(getString(R.string.input_pressure)));
            xlsWriter.writeNextLabel(getResources().getText(R.string.common_valve).toString());
            if (projectT650.useMainValve) {

                xlsWriter.writeNextLabel(getResources().getText(R.string.manufacturer).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.type).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.initial_presetting).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.presetting).toString());
            }
            // The project value row below must add the same optional four cells as the header
            // above, so both depend on the same useMainValve test.
            xlsWriter.writeNewLine();
            
            xlsWriter.writeNextLabel(projectT650.name);
            xlsWriter.writeNextLabel(projectT650.stateStr());
            xlsWriter.writeNextLabel(projectT650.mainValveLastChange());
            xlsWriter.writeNextLabel(projectT650.inputPressureStr());
            xlsWriter.writeNextLabel(mainValveHasCommonValve());
            if (projectT650.useMainValve) { 
                xlsWriter.writeNextLabel(projectT650.mainValveManufacturerStr());
                xlsWriter.writeNextLabel(projectT650.mainValveValveName());
                xlsWriter.writeNextLabel(projectT650.mainValveInitialPresetting());
                xlsWriter.writeNextLabel(projectT650.mainValvePresetting());
            }

            // The first call ends the project value row. The second leaves an empty row before the
            // branch table, like the blank line in the CSV export.
            xlsWriter.writeNewLine();
            xlsWriter.writeNewLine();  // blank line
            xlsWriter.writeNextLabel(getResources().getText(R.string.branch_name).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.branch_state).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.manufacturer).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.type).toString());
            xlsWriter.writeNextLabel(projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.initial_flow)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.requested_flow)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.real_flow)));
            xlsWriter.writeNextLabel(getResources().getText(R.string.initial_presetting).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.presetting).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.date_of_acquisition).toString());
            xlsWriter.writeNewLine();
            // Same save-and-restore of the branch selection as in the CSV export, because
            // selectBranch(i) moves the selection the UI uses.
            projectT650.saveBranchIndex();
            for (int i=0;i<projectT650.branchCount;i++) {
            	projectT650.selectBranch(i);
                xlsWriter.writeNextLabel(projectT650.selectedBranchName());
                xlsWriter.writeNextLabel(projectT650.selectedBranchStatus());
                xlsWriter.writeNextLabel(projectT650.selectedBranchManufacturerStr());
                xlsWriter.writeNextLabel(projectT650.selectedBranchValveName());
                xlsWriter.writeNextLabel(projectT650.selectedBranchDisposalPressure());
                xlsWriter.writeNextLabel(projectT650.selectedBranchInitialFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchRequestedFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchRealFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchInitialPresetting());
                xlsWriter.writeNextLabel(projectT650.selectedBranchPresetting());
                xlsWriter.writeNextLabel(projectT650.selectedBranchLastChange());
                xlsWriter.writeNewLine();
            };
            projectT650.restoreBranchIndex();

             xlsWriter.xlsWriteEnd();
            xlsWriter.close();
            return true;
    	} catch (IOException e) { 
        	e.printStackTrace();
    		return false;
        }

	}

    /**
     * Opens the rename screen in save-as mode with the projects folder and "proj" extension. It
     * offers the current file name without ".proj", so "Site.proj" is shown as "Site".
     */
    public void cmProjectSaveAs(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent renameActivity= new Intent(this,RenameAct.class); 

        extras.putString("caption", getString(R.string.save_project_as));
        extras.putString("caption2",getString(R.string.project_name));
        extras.putString("name",removeExtension(fileName));
        extras.putString("directory",baseProjectsDir());

        extras.putString("extension","proj");
        renameActivity.putExtras(extras);
        startActivityForResult(renameActivity,MESSAGE_GO_PROJECT_SAVE_AS);
    }

    /**
     * Saves directly only for a project that has a file name and is not marked new. Otherwise it
     * falls back to save-as, and the file is written later in onActivityResult.
     */
    public void cmProjectSave(View v) {
        if ((!projectT650.isNew)&&(fileName!=null)) {
            if (projectT650.saveProject(fileName)) {
            	textFileName.setText(fileName);
        		Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
        }
        else {
        	cmProjectSaveAs(v);
        }
        // Stores fileName as the recent project at once, even on the save-as path, where the name
        // may change again when the result arrives.
        saveConfig();
    }

    /**
     * Saves first so the balancing screen, which gets only the file name, works on the current
     * state. Its result reloads "balanced.template" in onActivityResult.
     */
    public void cmBalancingProject(View v) {
    	cmProjectSave(v);
        Bundle extras=new Bundle();
        Intent balancingActivity= new Intent(this,BalancingAct.class);
        extras.putString("project_filename",fileName);
        balancingActivity.putExtras(extras);

        startActivityForResult(balancingActivity,MESSAGE_GO_PROJECT_BALANCING);
    }

    /**
     * Passes the current input pressure and the pressure unit index. The typed value comes back as
     * MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE.
     */
    public void cmProjectChangeInputPressure(View v) {
	state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent changeInputPressureActivity= new Intent(this,ChangeInputPressureAct.class);
        extras.putDouble("pressure",projectT650.mainValveInputPressureValue());
        extras.putInt("pressure_index", projectT650.PressureUnit());
        changeInputPressureActivity.putExtras(extras);
        startActivityForResult(changeInputPressureActivity,MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE);
    }

    /**
     * Reuses the rename screen with an empty name and without directory or extension extras. The
     * returned text becomes the new branch name.
     */
    public void cmAddBranch(View v) { 
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent renameActivity= new Intent(this,RenameAct.class);

        extras.putString("caption", getString(R.string.add_branch));
        extras.putString("caption2",getString(R.string.name_of_the_new_branch));
        extras.putString("name","");
        renameActivity.putExtras(extras);
        startActivityForResult(renameActivity,MESSAGE_GO_ADD_BRANCH);
    }

    /**
     * STATE_ACTIVITY keeps onStop from autosaving while the confirmation is open. The dialog
     * cannot be dismissed without a choice, and both buttons set STATE_DONE again.
     */
    public void cmDeleteBranch(View v) {
    	state=STATE_ACTIVITY;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
        alertDialogBuilder
                .setMessage(getString(R.string.do_you_agree))
                .setTitle(getString(R.string.delete)+" "+projectT650.selectedBranchName())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),   new DialogInterface.OnClickListener() {
                                        
                	public void onClick(DialogInterface dialog, int id) {
                		projectT650.deleteBranch(); 
                		showBranch();
                		state=STATE_DONE;
                	}
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        
                	public void onClick(DialogInterface dialog, int id) {
                		state=STATE_DONE;
                	}
                });

        AlertDialog alertDialog = alertDialogBuilder.create();         // create alert dialog
        alertDialog.show();
    }

    /**
     * Redraws the project tab and then rebuilds the spinner adapter and listener. Picking a
     * spinner entry selects that branch by its 0-based position and redraws the branches tab.
     */
    public void showProject() {
        projectT650.selectProject();
    	textFileName.setText(fileName);
        // An asterisk after the file name marks unsaved changes, for example "Site.proj*".
        if (projectT650.isChanged) textFileName.append("*");
    	textViewProjectStatus.setText(projectT650.stateStr());
    	buttonProjectName.setText(projectT650.name);
    	textInputPressure.setText(projectT650.inputPressureStr());
    	textProjectDate.setText(projectT650.mainValveDateofMeasurement());
    	textProjectValve.setText(projectT650.mainValveStr());
		textProjectInitialPresetting.setText(projectT650.mainValveInitialPresetting());
		textProjectPresetting.setText(projectT650.mainValvePresetting());

    	checkBoxCommonValve.setChecked(projectT650.useMainValve);
        dataAdapter=new ArrayAdapter<String>(this, R.layout.spinner_item , projectT650.listBranchNames);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line); 
		spinnerBranches.setAdapter(dataAdapter);
		
		spinnerBranches.
				setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void	onItemSelected(AdapterView<?> parent,
									   View view,
									   int position,
									   long id) {
					projectT650.selectBranch(position);
					showBranch();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) { 				
					}
			});
    }

    /**
     * Shows the four project presetting views only when projectT650.valve reports a presetting.
     * GONE also removes the space they take.
     */
    public void refreshProjectButtons() {
		textProjectPresetting.setVisibility((projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE);
		textProjectInitialPresetting.setVisibility((projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE);
		textProjectPresettingCaption.setVisibility((projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE);
		textProjectInitialPresettingCaption.setVisibility((projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE);

	}



    /**
     * Re-selects the current branch in the model and fills every branch field from it. It then
     * refreshes the spinner text and the presetting visibility.
     */
    public void showBranch() { 
        projectT650.selectBranch();
        textFileName.setText(fileName);
        if (projectT650.isChanged) textFileName.append("*");
        textValve.setText(projectT650.selectedBranchValveDescriptionStr());
    	textBranchDate.setText(projectT650.selectedBranch().lastChange);
    	textBranchStatus.setText(projectT650.selectedBranchStatus());
    	textRequestedFlow.setText(projectT650.selectedBranchRequestedFlow());
    	textDisposalPressure.setText(projectT650.selectedBranchDisposalPressure());
    	textInitialFlow.setText(projectT650.selectedBranchInitialFlow());
    	textRealFlow.setText(projectT650.selectedBranchRealFlow());
		textInitialPresetting.setText(projectT650.selectedBranchInitialPresetting());
		textPresetting.setText(projectT650.selectedBranchPresetting());
        // The adapter wraps the model's name list, so this redraws the spinner after a rename,
        // add, delete or move.
        dataAdapter.notifyDataSetChanged();
		refreshBranchButtons();
     }

	/**
	 * Same rule as refreshProjectButtons for the branch presetting views, computed once and
	 * applied to all four.
	 */
	public void refreshBranchButtons() {
		int visibility=(projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE;
		textPresettingCaption.setVisibility(visibility); 
		textPresetting.setVisibility(visibility);
		textInitialPresettingCaption.setVisibility(visibility);
		textInitialPresetting.setVisibility(visibility);
	}

    /**
     * Each unit is stored as a string and parsed as an integer. A value that does not parse
     * throws, is caught, and leaves that unit as it was, so one bad entry does not block the rest.
     */
    public void loadConfig() { 
        // load system configuration
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences==null) return;

        try {
            // Defaults apply when the key is missing: "2" for pressure, "5" for flow and "20" for
            // temperature.
            int value=Integer.valueOf(preferences.getString("pressure_unit","2"));
            projectT650.setPressureUnit(value);
        } catch (Exception e) {}
        try {
            int value=Integer.valueOf(preferences.getString("flow_unit","5"));
            projectT650.setFlowUnit(value);
        } catch (Exception e) {}

        try {
            int value=Integer.valueOf(preferences.getString("temperature","20"));
            projectT650.setTemperatureUnit(value);
        } catch (Exception e) {}
        defaultProjectName=preferences.getString("project_name",getString(R.string.project)+"1");
        defaultBranchName=preferences.getString("branch_name",getString(R.string.branch)+"1");
        defaultProjectFilename=preferences.getString("project_filename",getString(R.string.file)+"1.proj");
        // The empty-string default means no recent project. The later load then fails and onCreate
        // creates a new project.
        fileName=preferences.getString("recent_project_filename","");
    }

    /**
     * Stores only the recent file name. The unit and default-name keys read by loadConfig are not
     * written here.
     */
    public void saveConfig() { 
        // save system configuration
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor;
        preferencesEditor=preferences.edit();
        if (preferencesEditor==null) return;
        preferencesEditor.putString("recent_project_filename",fileName);        
        // commit writes synchronously, so the name is stored before the method returns.
        preferencesEditor.commit();
    }


    /**
     * Applies the result of the child activity named by requestCode. Most cases act only on
     * RESULT_OK with data, mark the project changed and redraw a tab. Whatever the case, state
     * ends as STATE_DONE.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, 
                                 Intent data) {
        switch (requestCode) {
            case MESSAGE_GO_SELECT_FILE_OPEN:
                if ((resultCode==RESULT_OK)&&(data!=null)) {
                    fileName=data.getStringExtra("file_name");
                    final String _fileNameFull=data.getStringExtra("file_name_full");

                    // Tries the short name first, then the full path. When only the full path
                    // loads, the project is marked changed so the next save or autosave writes it
                    // under the short name. The flag is also set when both attempts fail.
                    boolean ok=projectT650.loadProject(fileName); 
                    if (!ok) {
                    	ok=projectT650.loadProject(_fileNameFull);
                        projectT650.isChanged=true;
                    }
                    if (!ok) {

                            Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show(); 

                    } else  Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show(); 

                    showProject();
                    refreshButtons();
                    cmChangeCommonValve(getCurrentFocus());
                    saveConfig();
                }   
            break;

			case MESSAGE_GO_CHANGE_REQUEST_FLOW:
			if ((resultCode==RESULT_OK)&&(data!=null)) {
				// The current value is the default, so a result without a "flow" extra writes back
				// the same number, though the project is still marked changed.
				projectT650.selectedBranch().requestFlow=data.getDoubleExtra("flow",projectT650.selectedBranchRequestedFlowValue());
				projectT650.isChanged=true;
				showBranch();
			} break;

			case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:  
			if ((resultCode==RESULT_OK)&&(data!=null)) {
				double value=data.getDoubleExtra("pressure",projectT650.selectedBranchDisposalPressureValue());
                projectT650.setSelectedBranchDisposalPressureValue(value);
                // A measured disposal pressure moves the branch to STATE_MEASURED. An initial flow
                // does the same, and a real flow gives STATE_CHECKED.
                projectT650.setSelectedBranchState(projectT650.STATE_MEASURED);
				projectT650.isChanged=true;
				showBranch();
			} break; 

			case MESSAGE_GO_MEASURE_INITIAL_FLOW: 
			if ((resultCode==RESULT_OK)&&(data!=null)) {
	            double value=data.getDoubleExtra("flow",projectT650.selectedBranchInitialFlowValue());
                projectT650.setSelectedBranchInitialFlowValue(value);
                projectT650.setSelectedBranchState(projectT650.STATE_MEASURED);
				projectT650.isChanged=true;
				showBranch();
			} break; 

			case MESSAGE_GO_MEASURE_REAL_FLOW:
			if ((resultCode==RESULT_OK)&&(data!=null)) {
	            double value=data.getDoubleExtra("flow",projectT650.selectedBranchRealFlowValue());
	            projectT650.setSelectedBranchRealFlowValue(value);
	            projectT650.setSelectedBranchState(projectT650.STATE_CHECKED);
	            projectT650.isChanged=true;
				showBranch(); 
			} break; 

			case MESSAGE_GO_SELECT_VALVE:
			if ((resultCode==RESULT_OK)&&(data!=null)) {
				String manufacturer=data.getStringExtra("manufacturer");
	            String valveFile=data.getStringExtra("valve_file_str");
	            Integer connectionType=data.getIntExtra("connection_type",Valve.NO_CONNECTION_TYPE);
	            String group=data.getStringExtra("group");
	            // Applies the valve only when neither string equals "". A null extra is not equal
	            // to "" and so passes this test. The connection type defaults to
	            // Valve.NO_CONNECTION_TYPE when missing.
	            if ((!"".equals(manufacturer))&&(!"".equals(valveFile))) {
	            	projectT650.setSelectedManufacturerAndValve(manufacturer, valveFile);
	            	projectT650.setSelectedConnectionType(connectionType);
	            	projectT650.setSelectedGroup(group);
	            	projectT650.isChanged=true;
					showBranch();
					refreshBranchButtons();
	            }
			} break; 

			case MESSAGE_GO_CHANGE_INITIAL_PRESETTING: 
			if ((resultCode==RESULT_OK)&&(data!=null)){
				double value=data.getDoubleExtra("presetting",projectT650.selectedBranchInitialPresettingValue());
                projectT650.setSelectedBranchInitialPresettingValue(value);
				projectT650.isChanged=true;
				showBranch();
			} break;

			case MESSAGE_GO_CHANGE_PRESETTING:
			if ((resultCode==RESULT_OK)&&(data!=null)){
				double value=data.getDoubleExtra("presetting",projectT650.selectedBranchPresettingValue());
                projectT650.setSelectedBranchPresettingValue(value);
				projectT650.isChanged=true;
				showBranch();
			} break;

			case MESSAGE_GO_RENAME_BRANCH:
				if ((resultCode==RESULT_OK)&&(data!=null)) {
					String name=data.getStringExtra("name");
					projectT650.setSelectedBranchName(name);
					// Looks the spinner up again by the same id before showBranch refreshes its
					// text.
					spinnerBranches=(Spinner)findViewById(R.id.spinnerBranches);
					projectT650.isChanged=true;
					showBranch();
				} break;

			case MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING: 
				if ((resultCode==RESULT_OK)&&(data!=null)){
					double value=data.getDoubleExtra("presetting",projectT650.mainValveInitialPresettingValue());
					projectT650.setMainValveInitialPresettingValue(value);
					projectT650.isChanged=true;
					showProject();
				} break;

			case MESSAGE_GO_PROJECT_CHANGE_PRESETTING: 
				if ((resultCode==RESULT_OK)&&(data!=null)){
					double value=data.getDoubleExtra("presetting",projectT650.mainValvePresettingValue());
                    projectT650.setMainValvePresettingValue(value);
					projectT650.isChanged=true;
					showProject();
				} break;

			case MESSAGE_GO_PROJECT_SELECT_VALVE:
				if ((resultCode==RESULT_OK)&&(data!=null)) {

					String manufacturer = data.getStringExtra("manufacturer");
					String valveFile = data.getStringExtra("valve_file_str");
					Integer connectionType=data.getIntExtra("connection_type",Valve.NO_CONNECTION_TYPE);
					String group=data.getStringExtra("group");
                    if ((!"".equals(manufacturer))&&(!"".equals(valveFile))) {
						projectT650.setMainValveManufacturerAndValve(manufacturer, valveFile);
						projectT650.setMainConnectionType(connectionType);
						projectT650.setMainGroup(group);
						projectT650.isChanged = true;
						showProject();
						refreshProjectButtons();
					}
				} break;

			// Runs for any result code, even without data. The project is always reloaded from
			// "balanced.template".
			case MESSAGE_GO_PROJECT_BALANCING:
				projectT650.loadProject("balanced.template");
				showProject(); 
				showBranch();
	        	saveConfig();
	        	break;
			case MESSAGE_GO_PROJECT_RENAME:
				if ((resultCode==RESULT_OK)&&(data!=null)) {
					String name=data.getStringExtra("name");
					// The new name also becomes the file name: "Site" gives "Site.proj". Clearing
					// isNew lets later saves write this file directly instead of asking for
					// save-as. cmRenameNewProject shares this request code.
					projectT650.name=name;
                    fileName=name+".proj";
					projectT650.isChanged=true;
					projectT650.isNew=false;
					showProject();
					saveConfig();
				} break;

			case MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE:  
				if ((resultCode==RESULT_OK)&&(data!=null)) {
					double value=data.getDoubleExtra("pressure",projectT650.mainValveInputPressureValue());
                    projectT650.setMainValveInputPressureValue(value);
					 // A measured input pressure marks the project STATE_MEASURED. A typed value
					 // marks it STATE_ENTERED_MANUALY in the
					 // MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE case.
					 projectT650.setState(projectT650.STATE_MEASURED);
					projectT650.isChanged=true;
					showProject();
				} break; 

			case MESSAGE_GO_PROJECT_SAVE_AS:
				if (resultCode==RESULT_OK) {
					if (data!=null) {
						String _FileName=data.getStringExtra("name");
						fileName=_FileName;

						// Project name and file name come from one input: "Site" gives name "Site"
						// and file "Site.proj", and "Site.proj" gives the same pair.
						projectT650.name=removeExtension(_FileName);
						_FileName=addExtension(_FileName,".proj");
						fileName=_FileName;
						if (projectT650.saveProject(_FileName)) {
							textFileName.setText(_FileName);
							Toast.makeText(this,
									R.string.successfully_saved,
									Toast.LENGTH_LONG).show(); 
						}
						else Toast.makeText(this,
								R.string.save_error,
								Toast.LENGTH_LONG).show(); 
						// Continues the action that asked for this save-as: a pending new project
						// is created, or the file dialog opens, after the save attempt.
						if (state==STATE_NEW_PRJ) {cmNewProjectNo();};
						if (state==STATE_OPEN_PRJ) {cmOpenProjectNo();};
						showProject();
						saveConfig();
					}
				} else {
					// A cancelled save-as still goes on with the pending action, so the unsaved
					// changes are dropped.
					if (state==STATE_NEW_PRJ) {cmNewProjectNo();};
					if (state==STATE_OPEN_PRJ) {cmOpenProjectNo();};
				} break;

			case MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE: 
				if ((resultCode==RESULT_OK)&&(data!=null)) {
					double value=data.getDoubleExtra("pressure",projectT650.mainValveInputPressureValue());
                    projectT650.setMainValveInputPressureValue(value);
                    projectT650.setState(projectT650.STATE_ENTERED_MANUALY);
					projectT650.isChanged=true;
					showProject();
				} break; 

			case MESSAGE_GO_ADD_BRANCH:
				if ((resultCode==RESULT_OK)&&(data!=null)) {
					String name=data.getStringExtra("name");
					projectT650.addBranch(name);
					// Moves the spinner to its last position, branchCount-1. With three branches
					// after the add, that is position 2.
					spinnerBranches. setSelection(projectT650.branchCount-1);
					projectT650.isChanged=true;
					showBranch();
				} break;
		} 
        // Every result, handled or not, ends with nothing pending, so autosave in onStop works
        // again.
        state=STATE_DONE;
	}

    /**
     * Appends the extension only when it is missing: ("Site", ".csv") gives "Site.csv", and
     * ("Site.csv", ".csv") stays the same.
     */
    String addExtension(String s,String extension) {
        if (!s.endsWith(extension)) s+=extension;
        return s;
    }


    /**
     * Shares the project file itself from the projects folder under its current name, without
     * saving it first.
     */
    public void cmMailProject(View v) {
    	mailProject(fileName);
    }

    public void cmExportProjectAsCsv(View v) {
    	// The export name comes from the project file name: "Site.proj" gives "Site.csv" in the
    	// Export folder. A null fileName gives ".csv".
    	if (exportProjectAsCsv(addExtension(removeExtension(fileName),".csv"))) {
        	textFileName.setText(fileName);
    		Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show(); 
        }
        else Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show(); 
 
    }

    public void cmExportProjectAsXls(View v) {
    	if (exportProjectAsXls(addExtension(removeExtension(fileName),".xls"))) {
        	textFileName.setText(fileName);
    		Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show(); 
        }
        else Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show(); 
    }

	public void cmExportAndSendProjectAsCsv(View v) {
		// Sends the file only when the export succeeded. A failed export shows no message here.
		String fn = addExtension(removeExtension(fileName), ".csv");
		if (exportProjectAsCsv(fn)) {
			mailExportProject(fn);
		}
	}

	public void cmExportAndSendProjectXls(View v) {
		String fn=addExtension(removeExtension(fileName),".xls");
		if (exportProjectAsXls(fn)) {
			mailExportProject(fn);
		}
	}

	/**
	 * Shares one file from the Export folder through an email-type chooser. The file is passed as
	 * a content URI from FileProvider.
	 */
	void mailExportProject(String fileName) {
        String path= defaultExportPath() + fileName;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		// A single empty address leaves the recipient for the user to fill in.
		intent.putExtra(Intent.EXTRA_EMAIL,new String[]{""});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Project "+fileName);
		intent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
		File file = new File(path);

		// The authority is the package name plus ".provider". It must match a FileProvider
		// declared for this app whose paths cover the Export folder.
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

		// Grants read access to the app that receives the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		try {
			// The chooser lets the user pick the mail app. When no app can handle the intent, a
			// short message is shown instead.
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}


	}

    /**
     * Same sharing flow as mailExportProject, but the file path is built from the projects folder.
     */
    void mailProject(String fileName) {
        String path= defaultPath()+fileName;
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.setType("message/rfc822");
	    intent.putExtra(Intent.EXTRA_EMAIL,new String[]{""});
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Project "+fileName);
	    intent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
	    File file = new File(path);

		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		try {
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

    }

    /**
     * Offers the current project name for editing. The result renames both the project and its
     * file.
     */
    public void cmRenameProject(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent renameActivity= new Intent(this,RenameAct.class);
        extras.putString("caption", getString(R.string.rename_project));
        extras.putString("caption2",getString(R.string.project_name));
        extras.putString("name",projectT650.name);
        extras.putString("directory",baseProjectsDir());
        extras.putString("extension","proj");
        renameActivity.putExtras(extras);
        startActivityForResult(renameActivity,MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Same as cmRenameProject but with a new-project caption. It is used right after a default
     * project is created.
     */
    public void cmRenameNewProject(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent renameActivity= new Intent(this,RenameAct.class);

        extras.putString("caption", getString(R.string.new_project));
        extras.putString("caption2",getString(R.string.project_name));
        extras.putString("name",projectT650.name);
        extras.putString("directory",baseProjectsDir());
        extras.putString("extension","proj");
        renameActivity.putExtras(extras);
        startActivityForResult(renameActivity,MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Passes only a caption and the current branch name. The result is applied to the selected
     * branch.
     */
    public void cmRenameBranch(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent renameActivity= new Intent(this,RenameAct.class);

        extras.putString("caption", getString(R.string.rename_branch));
        extras.putString("name",projectT650.selectedBranchName());
        renameActivity.putExtras(extras);
        startActivityForResult(renameActivity,MESSAGE_GO_RENAME_BRANCH);
    }

    /**
     * Passes the selected branch's current valve choice so the picker can start from it. The
     * result is applied as MESSAGE_GO_SELECT_VALVE.
     */
    public void cmSelectValve(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent chooseValveActivity= new Intent(this,SelectValveAct.class);
        extras.putString("manufacturer",projectT650.selectedBranch().manufacturer);
        extras.putString("valve_name",projectT650.selectedBranch().valveName());
        extras.putString("valve_file_str",projectT650.selectedBranch().valveFile);
        extras.putInt("connection_type",projectT650.selectedBranch().connectionType);
        extras.putString("group", projectT650.selectedBranch().group);
        chooseValveActivity.putExtras(extras);
        startActivityForResult(chooseValveActivity,MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * Same picker for the project's main valve. The result goes to MESSAGE_GO_PROJECT_SELECT_VALVE
     * and updates the project tab.
     */
    public void cmProjectSelectValve(View v) {
    	state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent chooseValveActivity= new Intent(this,SelectValveAct.class);
        extras.putString("manufacturer",projectT650.mainValve().manufacturer);
        extras.putString("valve_name",projectT650.mainValve().valveName());
        extras.putString("valve_file_str",projectT650.mainValve().valveFile);
        extras.putInt("connection_type",projectT650.mainValve().connectionType);
        extras.putString("group",projectT650.mainValve().group);
        chooseValveActivity.putExtras(extras);
        startActivityForResult(chooseValveActivity,MESSAGE_GO_PROJECT_SELECT_VALVE);
    }

    /**
     * Passes the current requested flow and the flow unit index. The new value returns as the
     * "flow" extra.
     */
    public void cmChangeRequestFlow(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent changeRequestFlowActivity= new Intent(this,SetRequestedFlowAct.class);
        extras.putDouble("flow", projectT650.selectedBranchRequestedFlowValue());
        extras.putInt("flow_index", projectT650.FlowUnit());
        changeRequestFlowActivity.putExtras(extras);
        startActivityForResult(changeRequestFlowActivity,MESSAGE_GO_CHANGE_REQUEST_FLOW);
    }
    
    
    /**
     * The measure screen gets the kind of quantity, a caption, and the selected branch's valve.
     * Unlike the flow measurements, no presetting is passed.
     */
    public void cmMeasureDisposalPressure(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent measureActivity= new Intent(this,MeasureAct.class);
        extras.putString("caption", getString(R.string.disposal_pressure));
        extras.putString("caption2", projectT650.selectedBranchName());
        extras.putString("measure","pressure");
        extras.putString("button_text", getString(R.string.save));
        extras.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        extras.putString("valve_file", projectT650.selectedBranchValveFileStr());
        measureActivity.putExtras(extras);
        startActivityForResult(measureActivity,MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
    }
    
    public void cmProjectMeasureInputPressure(View v) {
    	state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent measureActivity= new Intent(this,MeasureAct.class);
        extras.putString("caption", getString(R.string.input_pressure));
        extras.putString("caption2",projectT650.name);
        extras.putString("measure","pressure");
        extras.putString("button_text", getString(R.string.save));
        extras.putString("manufacturer", projectT650.mainValveManufacturerStr());
        extras.putString("valve_file", projectT650.mainValveValveFileStr());
        // The main valve's initial presetting goes with the measurement request.
        extras.putDouble("presetting", projectT650.mainValve().initialPresetting);
        measureActivity.putExtras(extras);
        startActivityForResult(measureActivity,MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE);
 }

    public void cmMeasureInitialFlow(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent measureActivity= new Intent(this,MeasureAct.class);
        extras.putString("caption", getString(R.string.initial_flow));        
        extras.putString("caption2", projectT650.selectedBranchName());
        extras.putString("measure","flow");
        extras.putString("button_text", getString(R.string.save));
        extras.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        extras.putString("valve_file", projectT650.selectedBranchValveFileStr());
        extras.putDouble("presetting", projectT650.selectedBranch().initialPresetting);
        measureActivity.putExtras(extras);
        startActivityForResult(measureActivity,MESSAGE_GO_MEASURE_INITIAL_FLOW);
    }

    /**
     * A real flow is measured at the branch's final presetting, so that value is passed rather
     * than the initial one.
     */
    public void cmMeasureRealFlow(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent measureActivity= new Intent(this,MeasureAct.class);
        extras.putString("caption", getString(R.string.real_flow));
        extras.putString("caption2", projectT650.selectedBranchName());
        extras.putString("measure","flow");
        extras.putString("button_text", getString(R.string.save));
        extras.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        extras.putString("valve_file", projectT650.selectedBranchValveFileStr());
        extras.putDouble("presetting", projectT650.selectedBranch().presetting);
        measureActivity.putExtras(extras);
        startActivityForResult(measureActivity,MESSAGE_GO_MEASURE_REAL_FLOW);
  }

    /**
     * Passes the current value and the valve's min and max presetting as bounds for the edit
     * screen.
     */
    public void cmChangeInitialPresetting(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent changePresettingActivity= new Intent(this,ChangePresettingAct.class);
        extras.putDouble("presetting",projectT650.selectedBranchInitialPresettingValue());
        extras.putDouble("min_presetting",projectT650.selectedMinPresettingValue());
        extras.putDouble("max_presetting",projectT650.selectedMaxPresettingValue());
        extras.putString("manufacturer",projectT650.selectedBranchManufacturerStr());
        extras.putString("valve",projectT650.selectedBranchValveName());
        changePresettingActivity.putExtras(extras);
        startActivityForResult(changePresettingActivity,MESSAGE_GO_CHANGE_INITIAL_PRESETTING);
    }

   /**
    * Same edit screen bounded by the main valve's presetting range. The result is written to the
    * project's initial presetting.
    */
   public void cmProjectChangeInitialPresetting(View v) {
		state=STATE_ACTIVITY;
	   Bundle extras=new Bundle();
	   Intent changePresettingActivity= new Intent(this,ChangePresettingAct.class);
	   extras.putDouble("presetting",projectT650.mainValveInitialPresettingValue());
	   extras.putDouble("min_presetting",projectT650.mainValveMinPresettingValue());
	   extras.putDouble("max_presetting",projectT650.mainValveMaxPresettingValue());
	   extras.putString("manufacturer",projectT650.mainValveManufacturerStr());
	   extras.putString("valve",projectT650.mainValveValveName());
	   changePresettingActivity.putExtras(extras);
	   startActivityForResult(changePresettingActivity,MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING);
    }

    
    public void cmChangePresetting(View v) {
		state=STATE_ACTIVITY;
        Bundle extras=new Bundle();
        Intent changePresettingActivity= new Intent(this,ChangePresettingAct.class);
        extras.putDouble("presetting",projectT650.selectedBranchPresettingValue());
        extras.putDouble("min_presetting",projectT650.selectedMinPresettingValue());
        extras.putDouble("max_presetting",projectT650.selectedMaxPresettingValue());
        extras.putString("manufacturer",projectT650.selectedBranchManufacturerStr());
        extras.putString("valve",projectT650.selectedBranchValveName());
        changePresettingActivity.putExtras(extras);
        startActivityForResult(changePresettingActivity,MESSAGE_GO_CHANGE_PRESETTING);
   }

    public void cmProjectChangePresetting(View v) {
		state=STATE_ACTIVITY;
	   Bundle extras=new Bundle();
	   Intent changePresettingActivity= new Intent(this,ChangePresettingAct.class);
	   extras.putDouble("presetting",projectT650.mainValvePresettingValue());
	   extras.putDouble("min_presetting",projectT650.mainValveMinPresettingValue());
	   extras.putDouble("max_presetting",projectT650.mainValveMaxPresettingValue());
	   extras.putString("manufacturer",projectT650.mainValveManufacturerStr());
	   extras.putString("valve",projectT650.mainValveValveName());
	   changePresettingActivity.putExtras(extras);
	   startActivityForResult(changePresettingActivity,MESSAGE_GO_PROJECT_CHANGE_PRESETTING);
   }

     /**
      * Copies the checkbox into useMainValve and shows the project valve rows only when it is
      * checked. The presetting rows also need a valve with a presetting.
      */
     public void cmChangeCommonValve(View v) {
		  boolean b=checkBoxCommonValve.isChecked();
		  // Marks the project changed only when the value actually flips. Checking a box that was
		  // already true leaves isChanged as it was.
		  projectT650.isChanged|=(projectT650.useMainValve!=b);
		  projectT650.useMainValve=b;
		  textProjectValveCaption.setVisibility(((b)? View.VISIBLE: View.GONE));
		  textProjectValve.setVisibility(((b)? View.VISIBLE: View.GONE));
		  textProjectInitialPresettingCaption.setVisibility(((b & projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE));
		  textProjectInitialPresetting.setVisibility(((b & projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE));
		  textProjectPresettingCaption.setVisibility(((b & projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE));
		  textProjectPresetting.setVisibility(((b & projectT650.valve.hasPresetting())? View.VISIBLE: View.GONE));

		  showProject();
     }


    /**
     * The measure buttons need at least one branch and a selected index of 0 or more. With zero
     * branches they are disabled.
     */
    public void refreshButtons() {
    	boolean on=(projectT650.branchCount>0)&&(projectT650.branchSelected>=0);
    	buttonMeasureDisposalPressure.setEnabled(on);
    	buttonMeasureInitialFlow.setEnabled(on);
    	buttonMeasureRealFlow.setEnabled(on);
    }


    /**
     * Strips ".proj" from its last occurrence onward, so "Site.proj" gives "Site". A null or empty
     * input gives "", and a name that starts with ".proj" is kept whole because the index must be
     * above 0.
     */
    String removeExtension(String s) {
        if (s==null) return "";
        if (s=="") return "";
        int i=s.lastIndexOf(".proj");
        if (i>0) s=s.substring(0, i);
        return s;

    }

}
