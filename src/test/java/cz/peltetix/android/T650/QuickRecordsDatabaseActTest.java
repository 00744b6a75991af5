/*
 * Robolectric test of the quick-record path. Two quick records are taken during a measurement, and
 * QuickRecordsDatabaseAct then lists them, reopens their file, exports it as CSV and XLS and mails
 * it. It also reports an opening error for a copy whose pressure is not a number. exportAs is the
 * step shared by the export menu items.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickRecordsDatabaseActTest {

    /**
     * An export item first shows a RenameAct filled with the open file's name plus the new
     * extension, and OK keeps that name.
     */
    static void exportAs(QuickRecordsDatabaseAct database, int itemId, String name) {
        menu(database, itemId);
        RenameAct rename = open(database);
        assertEquals(name, text(rename, R.id.editName));
        rename.cmOk(null);
        back(rename, database);
    }

    @Test
    public void quickRecordsAreListedOpenedExportedAndMailed() throws Exception {
        MainAct main = startMain();
        // Measuring is reached from MainAct; grantAndOpen and connect bring MeasureAct to the
        // point where quick records can be taken.
        main.findViewById(R.id.buttonMeasure).performClick();
        MeasureAct measure = connect(grantAndOpen(main));
        for (String description : new String[] {"riser 1", "riser 2"}) {
            click(measure, R.id.buttonQuickRecord);
            QuickRecordAct quick = open(measure);
            type(quick, R.id.editTextDescription, description);
            quick.cmOk(null);
            back(quick, measure);
        }

        // Both quick records land in one file, 1.qrec, listed in the order they were taken.
        QuickRecordsDatabaseAct database = openFromMain(main, R.id.buttonQuickRecords);
        assertEquals("[riser 1, riser 2]", database.listDescription.toString());
        assertEquals("468", database.listFlow.get(0));
        assertEquals("12.0", database.listPressure.get(1));
        assertEquals(2, ((ListView) database.findViewById(R.id.list)).getAdapter().getCount());

        menu(database, R.id.itemOpenRecord);
        FileDialogAct files = open(database);
        ListView list = files.findViewById(R.id.listViewFiles);
        assertEquals("1.qrec", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        back(files, database);
        assertEquals(string(R.string.successfully_opened), toast());
        assertEquals(2, database.listDescription.size());

        File export = new File(database.getExternalFilesDir(null), "Export");
        exportAs(database, R.id.itemRecordExportAsCsv, "1.csv");
        List<String> csv = Files.readAllLines(new File(export, "1.csv").toPath());
        // Three lines: a header and one line per record.
        assertEquals(3, csv.size());
        assertTrue(csv.get(2), csv.get(2).startsWith("riser 2\t"));
        exportAs(database, R.id.itemRecordExportAsXls, "1.xls");
        List<String> labels = ProjectsActTest.readXlsLabels(new File(export, "1.xls"));
        // Ten labels per row for a header and two records, so index 10 is the first cell of the
        // first record.
        assertEquals(3 * 10, labels.size());
        assertEquals("riser 1", labels.get(10));
        exportAs(database, R.id.itemdExportAndMailRecordsAsXls, "1.xls");
        ProjectsActTest.assertMailWith(database, "1.xls");
        menu(database, R.id.itemRecordSend); // the open file, whatever was exported
        ProjectsActTest.assertMailWith(database, "1.qrec");

        File records = new File(database.getExternalFilesDir(null), "QuickRecords");
        String xml = new String(Files.readAllBytes(new File(records, "1.qrec").toPath()), StandardCharsets.UTF_16);
        // Replacing the pressure 12000.0 with text gives a second file that cannot be opened.
        Files.write(new File(records, "2.qrec").toPath(), xml.replace("12000.0", "n/a").getBytes(StandardCharsets.UTF_16));
        menu(database, R.id.itemOpenRecord);
        files = open(database);
        ((ListView) files.findViewById(R.id.listViewFiles)).performItemClick(null, 1, 1); // 2.qrec
        back(files, database);
        assertEquals(string(R.string.opening_error), toast());
    }
}
