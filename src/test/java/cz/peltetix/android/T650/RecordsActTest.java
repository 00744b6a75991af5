/*
 * Robolectric tests of recording on the device. A new record is set up over several screens and
 * started through RecordsComunicationAct, then read back, shown, saved as .reco under Records,
 * reopened, exported and mailed. The helpers chain: recordsWithARecordRead calls
 * recordsWithANewRecord, which calls newRecord, and readAndSave reads the record and names its
 * file. Each device step goes through talkToDevice, and T650StandIn supplies what the device
 * holds, such as its memory and the pressure it samples.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import cz.peltetix.android.T650.stubs.T650StandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsActTest {

    /** RecordsComunicationAct opened by parent: Bluetooth on, the stand-in picked, the talk done. */
    static void talkToDevice(Activity parent) {
        RecordsComunicationAct talk = open(parent);
        // Bluetooth is switched on only when it is off, so the helper also works for a second talk
        // in the same test.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) switchBluetoothOn(talk);
        pickDevice(talk);
        // Five seconds of scheduler time let the exchange finish, and the activity must be
        // finishing before the test returns to parent.
        idleFor(5000);
        assertTrue(talk.isFinishing());
        back(talk, parent);
    }

    /** Records > New record: pressure, temperature and flow, every minute, 5 samples. */
    static void newRecord(RecordsAct records) {
        newRecord(records, selection -> {
            // Checking these two boxes adds the temperature and flow channels.
            click(selection, R.id.checkBoxTemperature);
            click(selection, R.id.checkBoxFlow);
        });
    }

    /** Records > New record: what choose picks on the first screen, then every minute, 5 samples. */
    static void newRecord(RecordsAct records, Consumer<RecordNewSelectionAct> choose) {
        menu(records, R.id.itemNewRecord);
        RecordNewSelectionAct selection = open(records);
        choose.accept(selection);
        click(selection, R.id.buttonContinue);
        RecordsNewOptionsAct options = open(selection);
        type(options, R.id.editTextPlace, "Kotelna č. 1");
        type(options, R.id.editTextDescription, "Boiler room");
        type(options, R.id.editTextPeriodOfRecords, "60");
        // A period of 60 is refused with a toast, and the period 1 typed next is accepted.
        options.cmStartRecording(null);
        assertEquals(string(R.string.invalid_number_in_the_period), toast());
        type(options, R.id.editTextPeriodOfRecords, "1");
        // 2271 records are out of range; 5 is accepted next, and the recording starts.
        type(options, R.id.editTextNumberOfRecords, "2271");
        options.cmStartRecording(null);
        assertEquals(string(R.string.number_of_records_out_of_range), toast());
        type(options, R.id.editTextNumberOfRecords, "5");
        options.cmStartRecording(null);
        // Starting opens the device talk from the options screen, and afterwards the screens are
        // closed in turn back to RecordsAct.
        talkToDevice(options);
        back(options, selection);
        back(selection, records);
    }

    static RecordsAct recordsWithANewRecord() {
        RecordsAct records = openFromMain(startMain(), R.id.buttonRecords);
        newRecord(records);
        // A started record is reported in a dialog's message.
        assertEquals(string(R.string.new_record_was_started), shadowOf(dialog()).getMessage().toString());
        return records;
    }

    static RecordsAct recordsWithARecordRead() {
        RecordsAct records = recordsWithANewRecord();
        readAndSave(records);
        return records;
    }

    /** Read record, then the name boiler in the save dialog that follows. */
    static void readAndSave(RecordsAct records) {
        menu(records, R.id.itemReadRecord);
        talkToDevice(records);
        // Reading opens the save dialog, and the name boiler there is what saved() looks for as
        // Records/boiler.reco.
        saveAs(records, "boiler");
    }

    /** Names the file in the save dialog that records opened. */
    static void saveAs(RecordsAct records, String name) {
        RenameAct saveAs = open(records);
        type(saveAs, R.id.editName, name);
        saveAs.cmOk(null);
        back(saveAs, records);
    }

    static void assertShowsTheRecord(RecordsAct records) {
        assertEquals("Kotelna č. 1", text(records, R.id.textViewPlace));
        assertEquals("Boiler room", text(records, R.id.textViewDescription));
        // The date shown is today's, formatted in the default locale, so the record must be read
        // on the day the test runs.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date()), text(records, R.id.textViewDate));
        assertEquals("Generic GV DN 15", text(records, R.id.textViewValve));
        assertEquals(string(R.string.water), text(records, R.id.textViewMedium));
        assertEquals("21.5", text(records, R.id.textViewTemperature));
        assertEquals(5, records.listPressure.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("12.0", records.listPressure.get(i));
            assertEquals("21.5", records.listTemperature.get(i));
            // GV DN15 at presetting 1: 0.31 * sqrt(10 * 12000) = 107 l/h
            assertEquals("107", records.listFlow.get(i));
        }
        ListView rows = records.findViewById(R.id.list);
        assertEquals(5, rows.getAdapter().getCount());
    }

    @Test
    public void newRecordStartsOnTheDeviceAndASecondIsRefused() {
        RecordsAct records = recordsWithANewRecord();
        // the place as the device holds it: UTF-16, low byte first, at 4100
        assertEquals("Kotelna č. 1", new String(T650StandIn.memory, 4100, 24, StandardCharsets.UTF_16LE));
        // A second new record, while the first is still on the device, is refused.
        newRecord(records);
        assertEquals(string(R.string.device_is_recording_please_read_records_first),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void readRecordIsShownSavedAndThenGoneFromTheDevice() throws Exception {
        RecordsAct records = recordsWithARecordRead();
        assertShowsTheRecord(records);
        // The saved file carries the sensor serial number read from the device.
        assertTrue(saved(records).contains("<SensorSN>#0042</SensorSN>"));

        // Once read, the record is gone from the device, so a second read reports no_records.
        menu(records, R.id.itemReadRecord);
        talkToDevice(records);
        assertEquals(string(R.string.no_records), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void readingFailsWhenTheDeviceDoesNotAnswer() {
        RecordsAct records = openFromMain(startMain(), R.id.buttonRecords);
        menu(records, R.id.itemReadRecord);
        RecordsComunicationAct talk = open(records);
        switchBluetoothOn(talk);
        pickDevice(talk, true);
        // 21 seconds of scheduler time pass without an answer before the failure dialog is
        // checked.
        idleFor(21000);
        back(talk, records);
        assertEquals(string(R.string.reading_record_failed), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void recordFileOpensAgainSavesAsExportsAndGoesToMail() throws Exception {
        RecordsAct records = recordsWithARecordRead();
        // A fresh RecordsAct opens the record from the file dialog; item 0 is boiler.reco, the
        // only record saved.
        RecordsAct later = openFromMain(startMain(), R.id.buttonRecords);
        menu(later, R.id.itemOpenRecord);
        FileDialogAct files = open(later);
        ((ListView) files.findViewById(R.id.listViewFiles)).performItemClick(null, 0, 0);
        back(files, later);
        assertShowsTheRecord(later);

        menu(later, R.id.itemRecordSaveAs);
        saveAs(later, "copy");
        // Save As writes under Records with .reco added.
        assertTrue(new File(later.getExternalFilesDir(null), "Records/copy.reco").exists());

        // Exports take the name of the current file, which is now copy.
        File export = new File(later.getExternalFilesDir(null), "Export");
        menu(later, R.id.itemRecordExportAsCsv);
        List<String> csv = Files.readAllLines(new File(export, "copy.csv").toPath());
        // Six lines: a header and five samples, where each sample row ends with flow, pressure and
        // temperature.
        assertEquals(6, csv.size());
        assertTrue(csv.get(1), csv.get(1).endsWith("\t107\t12.0\t21.5"));
        menu(later, R.id.itemRecordExportAsXls);
        List<String> labels = ProjectsActTest.readXlsLabels(new File(export, "copy.xls"));
        // Six rows of five labels, so index 5 + 3 is the fourth cell of the first sample row, the
        // pressure.
        assertEquals(5 * 6, labels.size());
        assertEquals("12.0", labels.get(5 + 3));

        menu(later, R.id.itemMailRecord);
        ProjectsActTest.assertMailWith(later, "copy.reco");
        menu(later, R.id.itemdExportAndMailRecordsAsXls);
        ProjectsActTest.assertMailWith(later, "copy.xls");
        menu(later, R.id.itemdExportAndMailRecordsAsCsv);
        ProjectsActTest.assertMailWith(later, "copy.csv");

        // copy 1.2 keeps its dot and gets .reco appended, while Block A/B points into a folder
        // that does not exist and fails.
        menu(later, R.id.itemRecordSaveAs);
        saveAs(later, "copy 1.2");
        assertTrue(new File(later.getExternalFilesDir(null), "Records/copy 1.2.reco").exists());
        menu(later, R.id.itemRecordSaveAs);
        saveAs(later, "Block A/B"); // no folder "Block A"
        assertEquals(string(R.string.save_error), toast());
    }

    static String saved(RecordsAct records) throws Exception {
        File file = new File(records.getExternalFilesDir(null), "Records/boiler.reco");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
    }

    @Test
    public void aP1P3RecordKeepsItsConnectionTypeAndTheTemperatureEntered() throws Exception {
        RecordsAct records = openFromMain(startMain(), R.id.buttonRecords);
        T650StandIn.pressurePa = 26480; // the samples are taken as the record starts
        // The first screen picks a P1P3 connection on the Example PC DN 40 at presetting 60, with
        // the temperature 45 typed in.
        newRecord(records, selection -> {
            click(selection, R.id.textViewValve);
            SelectValveAct select = open(selection);
            ((Spinner) select.findViewById(R.id.spinnerManufacturers)).setSelection(1); // Example PC DN 40
            // idle runs the manufacturer selection before the connection type is picked.
            idle();
            ((Spinner) select.findViewById(R.id.spinnerConnectionType)).setSelection(1); // P1P3
            select.cmOk(null);
            back(select, selection);
            click(selection, R.id.textViewPresetting);
            enter(selection, R.id.editTextPresetting, "60");
            click(selection, R.id.textViewTemperature);
            enter(selection, R.id.editTemperature, "45");
            click(selection, R.id.checkBoxFlow); // with the pressure, no temperature channel
        });
        readAndSave(records);
        // The valve text names the connection type.
        assertEquals("Example PC DN 40 pressure independent P1P3", text(records, R.id.textViewValve));
        assertEquals("45.0", text(records, R.id.textViewTemperature));
        // P1P3 above dpm 20 kPa: 60 % of 4000 l/h, water
        assertEquals("2400", records.listFlow.get(0));
        String file = saved(records);
        // The file stores the connection type as 13, along with the typed temperature.
        assertTrue(file.contains("<ConnectionType>13</ConnectionType>"));
        assertTrue(file.contains("<Temperature>45.0</Temperature>"));
    }
}
