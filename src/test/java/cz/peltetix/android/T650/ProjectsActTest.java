/*
 * Robolectric tests drive ProjectsAct through the AppDriver helpers as a user would: they open it
 * from MainAct, type into dialogs, pick menu items and answer prompts, then check the shown text,
 * the projectT650 fields and the files written under the external files directory. The static
 * helpers at the top chain the common steps, and readXlsLabels and assertMailWith are also used by
 * the other test classes here. A measurement takes the pressure put in T650StandIn.pressurePa, so
 * that assignment must come before the measure button is clicked. Saved .proj files are read, and
 * sometimes rewritten, as UTF-16 text.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import cz.peltetix.android.T650.stubs.T650StandIn;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActTest {

    /** Projects from MainAct: a new project, named in the dialog that opens with it. */
    static ProjectsAct newProject(String name) {
        // The new project asks for its name straight away, so rename has to follow before any
        // other step.
        ProjectsAct projects = openFromMain(startMain(), R.id.buttonProjects);
        rename(projects, name);
        return projects;
    }

    static void rename(ProjectsAct projects, String name) {
        enter(projects, R.id.editName, name);
    }

    static void measureAndSave(ProjectsAct projects, int buttonId, double pressurePa) {
        // Set before the click because the measurement that the button starts reads this value;
        // for example, 12000 Pa later shows as 12.0.
        T650StandIn.pressurePa = pressurePa;
        click(projects, buttonId);
        MeasureAct measure = measure(projects);
        // Confirming with cmOk stores the reading in the current branch before the test goes back
        // to ProjectsAct.
        measure.cmOk(null);
        back(measure, projects);
    }

    static void selectBranch(ProjectsAct projects, int index) {
        ((Spinner) projects.findViewById(R.id.spinnerBranches)).setSelection(index);
        // Runs the queued spinner callback so the fields show the chosen branch before the caller
        // reads them.
        idle();
    }

    static File projectsDir(ProjectsAct projects) {
        // Saved projects live in Projects under the app's external files directory, as the project
        // name with .proj added.
        return new File(projects.getExternalFilesDir(null), "Projects");
    }

    @Test
    public void projectWithBranchesIsSavedAndOpenedAgain() {
        // Builds two branches, reorders them, refuses a delete, saves, switches to an unsaved
        // project and reopens House, then checks that the order and each branch's values came back
        // from the file.
        ProjectsAct projects = newProject("House");
        assertEquals("House", text(projects, R.id.buttonProjectName));
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "250");
        click(projects, R.id.textInitialPresetting);
        enter(projects, R.id.editTextPresetting, "4");
        menu(projects, R.id.itemAddBranch);
        rename(projects, "Kitchen");
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "100");
        menu(projects, R.id.itemRenameBranch);
        rename(projects, "Bath");
        menu(projects, R.id.itemMoveBranchUp);
        // The first branch keeps its default name, the branch string followed by 1, while Kitchen
        // was renamed to Bath and moved to the top.
        assertEquals("[Bath, " + string(R.string.branch) + "1]", projects.projectT650.listBranchNames.toString());
        menu(projects, R.id.itemMoveBranchDown);
        menu(projects, R.id.itemDeleteBranch);
        // Refusing the delete prompt keeps both branches, which the count confirms.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, projects.projectT650.branchCount);
        menu(projects, R.id.itemSaveProject);
        assertTrue(new File(projectsDir(projects), "House.proj").exists());

        menu(projects, R.id.itemNewProject);
        rename(projects, "Other");
        // A new project starts with a single branch.
        assertEquals(1, projects.projectT650.branchCount);
        menu(projects, R.id.itemOpenProject);
        answer(DialogInterface.BUTTON_NEGATIVE); // do not save Other
        // Item 0 in the file list is House.proj, the only project saved, because Other was refused
        // a save.
        FileDialogAct files = open(projects);
        ((ListView) files.findViewById(R.id.listViewFiles)).performItemClick(null, 0, 0);
        back(files, projects);

        assertEquals("House", text(projects, R.id.buttonProjectName));
        // Only the start is compared, so anything shown after the name is not checked here.
        assertTrue(text(projects, R.id.textFileName).startsWith("House.proj"));
        // The move down before saving had restored the original order, which the file keeps.
        assertEquals("[" + string(R.string.branch) + "1, Bath]", projects.projectT650.listBranchNames.toString());
        selectBranch(projects, 0);
        assertEquals("250", text(projects, R.id.textRequestedFlow));
        // The presetting comes back as a decimal, 4 as 4.0, while the flow keeps its whole-number
        // form.
        assertEquals("4.0", text(projects, R.id.textInitialPresetting));
        selectBranch(projects, 1);
        assertEquals("100", text(projects, R.id.textRequestedFlow));
        menu(projects, R.id.itemDeleteBranch);
        // Confirming deletes the selected branch, Bath at index 1.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[" + string(R.string.branch) + "1]", projects.projectT650.listBranchNames.toString());
    }

    @Test
    public void leavingSavesABranchDeletedAndTheCommonValveSwitched() throws Exception {
        // Saves first and then changes the project without saving again; leaving for MainAct must
        // write both the deleted branch and the checked common valve to House.proj.
        MainAct main = startMain();
        ProjectsAct projects = openFromMain(main, R.id.buttonProjects);
        rename(projects, "House");
        menu(projects, R.id.itemAddBranch);
        rename(projects, "Kitchen");
        menu(projects, R.id.itemSaveProject);
        menu(projects, R.id.itemDeleteBranch);
        answer(DialogInterface.BUTTON_POSITIVE);
        click(projects, R.id.checkBoxCommonValve);
        back(projects, main);
        // The file is decoded as UTF-16 and searched for the XML elements that hold the branch
        // count and the common-valve flag, where 1 means checked.
        String saved = new String(Files.readAllBytes(new File(projectsDir(projects), "House.proj").toPath()), StandardCharsets.UTF_16);
        assertTrue(saved, saved.contains("<Branch_Count>1</Branch_Count>") && saved.contains("<Use_Main_Valve>1</Use_Main_Valve>"));
        // This is an exact match, unlike the startsWith check in the first test, so nothing
        // follows the name once the project is reopened unchanged.
        assertEquals("opened, not changed", "House.proj", text(openFromMain(main, R.id.buttonProjects), R.id.textFileName));
    }

    @Test
    public void aNewProjectSavedOnOpenGoesOnToTheFileDialog() {
        // A project that was never named gets saved on the way to opening another: its name is
        // asked for, and then the file dialog follows and lists the new file.
        ProjectsAct projects = openFromMain(startMain(), R.id.buttonProjects);
        back(open(projects), projects); // no name for the new project yet
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "250");
        menu(projects, R.id.itemOpenProject);
        answer(DialogInterface.BUTTON_POSITIVE); // save it first
        // This rename names the file that is being saved, so House.proj shows as the first entry
        // in the file dialog.
        rename(projects, "House");
        FileDialogAct files = open(projects);
        assertEquals("House.proj", ((ListView) files.findViewById(R.id.listViewFiles)).getAdapter().getItem(0));
    }

    @Test
    public void aBranchIsAddedToAProjectOfTheMainValveAlone() throws Exception {
        // The saved file is edited so that a project with no branches is opened, and then a branch
        // is added to it.
        ProjectsAct projects = newProject("Solo");
        menu(projects, R.id.itemSaveProject);
        File file = new File(projectsDir(projects), "Solo.proj");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
        // (?s) lets .*? cross line breaks, and the lazy match stops at the next </Branch>, so only
        // the second Branch element goes while the first closing tag, captured as $1, stays. The
        // text is written back in UTF-16, as it was read.
        Files.write(file.toPath(), xml.replaceFirst("(?s)(</Branch>)\\s*<Branch>.*?</Branch>", "$1").getBytes(StandardCharsets.UTF_16));
        // A fresh ProjectsAct opened from a new MainAct; the zero count checked next shows that it
        // loaded the edited Solo.proj.
        ProjectsAct solo = openFromMain(startMain(), R.id.buttonProjects);
        assertEquals(0, solo.projectT650.branchCount);
        menu(solo, R.id.itemAddBranch);
        rename(solo, "Kitchen");
        // The added branch is the only one, so the list holds just Kitchen.
        assertEquals("[Kitchen]", solo.projectT650.listBranchNames.toString());
    }

    @Test
    public void measuredValuesCommonValveAndInputPressure() {
        // Three measurements on the first branch, a GV DN15 at presetting 5, then the common
        // valve: its input pressure is typed and then measured, and its own valve and presetting
        // are set.
        ProjectsAct projects = newProject("Plant");
        measureAndSave(projects, R.id.buttonMeasureDisposalPressure, 12000);
        assertEquals("12.0", text(projects, R.id.textDisposalPressure));
        measureAndSave(projects, R.id.buttonMeasureInitialFlow, 20000);
        // GV DN15 at the initial presetting 5: 1.35 * sqrt(10 * 20000) = 604 l/h
        assertEquals("604", text(projects, R.id.textInitialFlow));
        // The same valve at 12000 Pa gives 1.35 * sqrt(10 * 12000) = 1.35 * 346.4 = 467.7, shown
        // rounded as 468.
        measureAndSave(projects, R.id.buttonMeasureRealFlow, 12000);
        assertEquals("468", text(projects, R.id.textRealFlow));
        // With all three measurements taken, the branch shows the fifth entry of
        // project_status_list.
        assertEquals(projects.getResources().getStringArray(R.array.project_status_list)[4],
                text(projects, R.id.textBranchStatus));

        click(projects, R.id.checkBoxCommonValve);
        assertTrue(projects.projectT650.useMainValve);
        click(projects, R.id.textInputPressure);
        enter(projects, R.id.editTextPressure, "35");
        // Typed kPa are stored in pascals, so 35 becomes 35000.0 and shows again as 35.0.
        assertEquals(35000.0, projects.projectT650.inputPressure, 0.01);
        assertEquals("35.0", text(projects, R.id.textInputPressure));
        T650StandIn.pressurePa = 41000;
        // The command is called directly instead of through a view click; the measurement it opens
        // reads 41000 Pa and shows 41.0.
        projects.cmProjectMeasureInputPressure(null);
        MeasureAct measure = measure(projects);
        measure.cmOk(null);
        back(measure, projects);
        assertEquals("41.0", text(projects, R.id.textInputPressure));

        click(projects, R.id.textProjectValve);
        selectValve(projects, R.id.spinnerManufacturers, 1); // Example
        // Manufacturer index 1 picks the Example valve, whose description starts with Example PC
        // DN 40.
        assertTrue(text(projects, R.id.textProjectValve).startsWith("Example PC DN 40"));

        click(projects, R.id.textValve);
        selectValve(projects, R.id.spinnerValves, 1); // the branch: GV DN 20, 1 to 8
        click(projects, R.id.textProjectPresetting);
        ChangePresettingAct presetting = open(projects);
        // The branch valve is a GV DN 20, yet the presetting dialog opened from the common valve's
        // field carries the title Example.
        assertEquals("the common valve's own", "Example", text(presetting, R.id.textViewTitle));
        type(presetting, R.id.editTextPresetting, "70");
        ok(presetting);
        back(presetting, projects);
        // The typed 70 is stored as the common valve's presetting.
        assertEquals(70.0, projects.projectT650.mainValvePresettingValue(), 0.01);
    }

    @Test
    public void saveAsWarnsBeforeOverwritingAProject() {
        // Save As is tried with three names: the current one, which asks before overwriting; one
        // with a slash, which fails; and one with a dot, which still gets .proj added.
        ProjectsAct projects = newProject("House");
        menu(projects, R.id.itemSaveProject);
        menu(projects, R.id.itemSaveAsProject);
        RenameAct saveAs = open(projects);
        // The Save As dialog opens filled with the current project name.
        assertEquals("House", text(saveAs, R.id.editName));
        saveAs.cmOk(null);
        // OK on an existing name opens a dialog whose title is file_s_exists formatted with that
        // name.
        assertEquals(String.format(string(R.string.file_s_exists), "House"), shadowOf(dialog()).getTitle().toString());

        type(saveAs, R.id.editName, "Block A/B"); // no folder "Block A"
        saveAs.cmOk(null);
        back(saveAs, projects);
        // The failed save is reported in a toast after the test returns to ProjectsAct.
        assertEquals(string(R.string.save_error), toast());

        menu(projects, R.id.itemSaveAsProject);
        enter(projects, R.id.editName, "House 1.2");
        // The dot in House 1.2 is not taken as an extension, so .proj is appended to the whole
        // name.
        assertTrue(new File(projectsDir(projects), "House 1.2.proj").exists());
    }

    @Test
    public void aProjectHandedByAnotherAppOpens() throws Exception {
        // A saved project is copied under the cache directory into a folder whose name contains
        // dots, and then handed to ProjectsAct as an ACTION_VIEW intent with a file URI.
        ProjectsAct projects = newProject("Shared");
        menu(projects, R.id.itemSaveProject);
        File handed = new File(projects.getCacheDir(), "com.example.mail/from-mail.proj");
        handed.getParentFile().mkdirs();
        Files.copy(new File(projectsDir(projects), "Shared.proj").toPath(), handed.toPath());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(handed), "application/octet-stream");
        // resolveActivity matches the intent against the declared intent filters without starting
        // anything, so this checks that the file URI reaches ProjectsAct even with a dot in the
        // folder name.
        assertEquals("a dot in a folder", ProjectsAct.class.getName(),
                view.resolveActivity(projects.getPackageManager()).getClassName());
        Intent content = new Intent(view).setDataAndType(
                Uri.parse("content://cz.peltetix.android.T650.provider/projects/Shared.proj"), "application/octet-stream");
        assertNull("ProjectsAct reads a path, not a content URI", content.resolveActivity(projects.getPackageManager()));
        // setup runs the activity through create, start and resume, so the file is opened from the
        // intent before the checks that follow.
        ProjectsAct opened = Robolectric.buildActivity(ProjectsAct.class, view).setup().get();
        assertEquals(string(R.string.successfully_opened), toast());
        assertEquals("Shared", text(opened, R.id.buttonProjectName));
        // fileName is the handed file's own name, while the project name comes from the file's
        // contents.
        assertEquals("from-mail.proj", opened.fileName);
    }

    @Test
    public void projectExportsAsCsvAndXlsAndGoesToMail() throws Exception {
        // Exports go to Export under the external files directory and are named after the project;
        // the three send items each start a mail chooser for the saved project or for the file
        // they export.
        ProjectsAct projects = newProject("House");
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "250");
        menu(projects, R.id.itemSaveProject);
        File export = new File(projects.getExternalFilesDir(null), "Export");

        menu(projects, R.id.itemProjectExportAsCsv);
        List<String> csv = Files.readAllLines(new File(export, "House.csv").toPath());
        // The CSV is tab-separated, and its second line starts with the project name.
        assertEquals("House", csv.get(1).split("\t")[0]);
        // The fifth line is the first branch row: its default name, then the requested flow 250 as
        // a whole field between tabs.
        String branchRow = csv.get(4);
        assertTrue(branchRow, branchRow.startsWith(string(R.string.branch) + "1\t"));
        assertTrue(branchRow, branchRow.contains("\t250\t"));

        menu(projects, R.id.itemProjectExportAsXls);
        List<String> labels = readXlsLabels(new File(export, "House.xls"));
        // The first LABEL written is the project_name caption.
        assertEquals(string(R.string.project_name), labels.get(0));
        assertTrue(labels.contains("House"));
        assertTrue(labels.contains("250"));

        menu(projects, R.id.itemSendProject);
        // Each send is checked right after its menu item, because assertMailWith takes the next
        // started intent off the queue.
        assertMailWith(projects, "House.proj");
        menu(projects, R.id.itemdExportAndSendProjectAsXls);
        assertMailWith(projects, "House.xls");
        menu(projects, R.id.itemdExportAndSendProjectAsCsv);
        assertMailWith(projects, "House.csv");
    }

    /**
     * Takes the next activity that activity started, a chooser, and checks the ACTION_SEND intent
     * inside it: its stream URI must use the app's provider authority and end in the file name.
     * getNextStartedActivity consumes the intent, so the calls must follow the sends one for one
     * and in the same order.
     */
    static void assertMailWith(android.app.Activity activity, String fileName) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cz.peltetix.android.T650.provider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().endsWith("/" + fileName));
    }

    /**
     * Reads a BIFF file record by record: BOF first, EOF last; returns the text of its LABELs in
     * the order of their rows and columns as written.
     */
    static List<String> readXlsLabels(File file) throws Exception {
        List<String> labels = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // BIFF numbers are little-endian while DataInputStream reads big-endian, so each short
            // is byte-swapped. The first record must be BOF, 0x0809, and its body is skipped using
            // its length.
            assertEquals(0x0809, Short.reverseBytes(in.readShort()));
            in.skipBytes(Short.reverseBytes(in.readShort()));
            // Each record is a type and a length of two bytes each, followed by that many bytes of
            // body.
            while (true) {
                int type = Short.reverseBytes(in.readShort());
                int length = Short.reverseBytes(in.readShort());
                // EOF is checked before any body is read, so its length is not used.
                if (type == 0x000A) break; // EOF
                byte[] body = new byte[length];
                in.readFully(body);
                // A LABEL body holds row, column and format index in two bytes each, then the
                // string length at offset 6, of which only the low byte is read. The text from
                // offset 8 is decoded as ISO-8859-1.
                if (type == 0x0204) labels.add(new String(body, 8, body[6] & 0xFF, StandardCharsets.ISO_8859_1));
            }
            // read returns -1 only at the end of the stream, so any byte after EOF fails the test.
            assertEquals("nothing after EOF", -1, in.read());
        }
        return labels;
    }

    @Test
    public void balancingGivesEachBranchItsPresetting() {
        // Two branches get the same measurements but requested flows of 300 and 5000 l/h;
        // balancing gives the first a presetting and the second a different status, which also
        // becomes the project status.
        ProjectsAct projects = newProject("Loop");
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "300");
        measureAndSave(projects, R.id.buttonMeasureDisposalPressure, 20000);
        measureAndSave(projects, R.id.buttonMeasureInitialFlow, 12000);
        menu(projects, R.id.itemAddBranch);
        rename(projects, "Far");
        click(projects, R.id.textRequestedFlow);
        enter(projects, R.id.editTextFlow, "5000");
        measureAndSave(projects, R.id.buttonMeasureDisposalPressure, 20000);
        measureAndSave(projects, R.id.buttonMeasureInitialFlow, 12000);

        // The balancing command is called directly. The BalancingAct it opens is only closed
        // again, and its result is read back from ProjectsAct.
        projects.cmBalancingProject(null);
        BalancingAct balancing = open(projects);
        back(balancing, projects);

        String[] states = projects.getResources().getStringArray(R.array.project_status_list);
        selectBranch(projects, 0);
        // as CalculationsAct finds it for 300 l/h, 20 kPa closed, 468 l/h at presetting 5
        assertEquals("2.8", text(projects, R.id.textPresetting));
        assertEquals(states[2], text(projects, R.id.textBranchStatus));
        selectBranch(projects, 1);
        assertEquals(states[3], text(projects, R.id.textBranchStatus));
        // The project status shows the same entry as the second branch.
        assertEquals(states[3], text(projects, R.id.textViewProjectStatus));
    }
}
