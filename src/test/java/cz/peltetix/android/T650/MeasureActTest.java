/*
 * Checks MeasureAct against the readings of T650StandIn. It covers the values, status line and
 * colours shown, and how each setting screen opened from Measure (presetting, temperature, medium,
 * valve Kv, requested flow) changes the computed flow. It also covers valve info messages, sensor
 * zero setting, the dialog after a connection that stays silent, and quick records written as
 * UTF-16 XML. Readings change when the tests assign T650StandIn's static fields and then advance
 * the main looper with idleFor.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import cz.peltetix.android.T650.stubs.T650StandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeasureActTest {

    /**
     * Opens Measure as a user would from the main screen: grants the permissions, switches
     * Bluetooth on if needed and picks the first listed device.
     */
    static MeasureAct measureFromMain() {
        MainAct main = startMain();
        main.findViewById(R.id.buttonMeasure).performClick();
        return connect(grantAndOpen(main));
    }

    @Test
    public void measureShowsTheStandInsReadingsAndFollowsThem() {
        MeasureAct measure = measureFromMain();
        // GV DN15 at presetting 5: Kv 1.35, water: 1.35 * sqrt(10 * 12000 Pa) = 468 l/h
        assertEquals("12.0", text(measure, R.id.textViewPressure));
        assertEquals("468", text(measure, R.id.textViewFlow));
        assertEquals("20.0", text(measure, R.id.textViewTemperature));
        String status = text(measure, R.id.textViewStatus);
        assertTrue(status, status.startsWith(string(R.string.title_connected_to) + " T650 0042"));
        // Only pieces of the status are matched, each after a colon, so the text between them can
        // change.
        assertTrue(status, status.contains(":42 ") && status.contains(":1.6.2027 ") && status.endsWith(":2.3"));
        // getTextSize returns pixels, so expecting 15 for 15 sp holds only at a density and font
        // scale of 1.
        assertEquals("15 sp", 15, ((android.widget.TextView) measure.findViewById(R.id.textViewStatus)).getTextSize(), 0.01);
        assertEquals(Color.LTGRAY, ((ColorDrawable) measure.findViewById(R.id.textViewStatus).getBackground()).getColor());
        assertTrue("a beep per reading", beeped(measure));

        // A low battery voltage turns the status background from light grey to red once the clock
        // moves on.
        T650StandIn.pressurePa = 30000;
        T650StandIn.batteryVolts = 1.0;
        idleFor(2000);
        assertEquals("30.0", text(measure, R.id.textViewPressure));
        assertEquals(Color.RED, ((ColorDrawable) measure.findViewById(R.id.textViewStatus).getBackground()).getColor());
    }

    @Test
    public void eachMeasureSettingChangesTheFlow() {
        MeasureAct measure = measureFromMain();
        String flow = text(measure, R.id.textViewFlow);

        click(measure, R.id.textViewPresetting);
        ChangePresettingAct presetting = open(measure);
        type(presetting, R.id.editTextPresetting, "9");
        // The rejected 9 raises a toast and the screen stays open, so the same screen takes the
        // next tries.
        ok(presetting);
        assertEquals(string(R.string.value_greater_than_maximum), toast());
        type(presetting, R.id.editTextPresetting, "x");
        ok(presetting);
        assertEquals(string(R.string.wrong_number_format), toast());
        type(presetting, R.id.editTextPresetting, "8");
        ok(presetting);
        back(presetting, measure);
        assertEquals("8.0", text(measure, R.id.textViewPresetting).split(" ")[0]);
        // changed() asserts that the flow text moved and returns the new text as the baseline for
        // the next step.
        flow = changed(flow, text(measure, R.id.textViewFlow));

        SeekBar seekBar = measure.findViewById(R.id.seekBarPresetting);
        // Calls the listener directly with fromUser true; progress 0 maps to presetting 1.0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        assertEquals("1.0", text(measure, R.id.textViewPresetting).split(" ")[0]);
        flow = changed(flow, text(measure, R.id.textViewFlow));

        click(measure, R.id.textViewTemperature);
        SetTemperatureAct cold = open(measure);
        type(cold, R.id.editTemperature, "-5");
        ok(cold);
        assertEquals("water's minimum is 0", string(R.string.value_less_than_minimum), toast());
        // The rejected -5 leaves the temperature as it was, so no changed() check follows.
        back(cold, measure);

        click(measure, R.id.textViewMedium);
        SelectMediumAct water = open(measure);
        type(water, R.id.editTextConcentration, "10"); // hidden for water
        ok(water);
        assertTrue(water.isFinishing());
        back(water, measure);
        click(measure, R.id.textViewMedium);
        SelectMediumAct medium = open(measure);
        ((Spinner) medium.findViewById(R.id.spinnerMedium)).setSelection(Medium.MEDIUM_ETHYLENGLYKOL);
        type(medium, R.id.editTextConcentration, "40");
        ok(medium);
        back(medium, measure);
        // The label shows the medium name with its concentration as a one-decimal percent.
        assertEquals(string(R.string.ethylenglykol) + " (40.0%)", text(measure, R.id.textViewMedium));
        flow = changed(flow, text(measure, R.id.textViewFlow));

        click(measure, R.id.textViewTemperature);
        enter(measure, R.id.editTemperature, "-10");
        assertEquals("-10.0", text(measure, R.id.textViewTemperature));
        flow = changed(flow, text(measure, R.id.textViewFlow));

        click(measure, R.id.textViewValveCaption);
        enter(measure, R.id.editTextKv, "4");
        flow = changed(flow, text(measure, R.id.textViewFlow));

        click(measure, R.id.textViewFlow);
        enter(measure, R.id.editTextFlow, "1000");
        assertTrue(text(measure, R.id.textViewFlow).endsWith("%"));
        // With 1000 l/h requested, the ratio is the flow as a percent of 1000, i.e. the flow / 10
        // rounded; for example, 850 gives 850/85%.
        String withRatio = flow + "/" + Math.round(Double.parseDouble(flow) / 10) + "%";
        assertEquals(withRatio, text(measure, R.id.textViewFlow));
        click(measure, R.id.textViewFlow);
        SetRequestedFlowAct cleared = open(measure);
        // cmClear empties the field, and OK on an empty field leaves the earlier requested flow in
        // place.
        cleared.cmClear(null);
        ok(cleared);
        back(cleared, measure);
        assertEquals("an empty field keeps it", withRatio, text(measure, R.id.textViewFlow));
    }

    @Test
    public void measureOpensWithBluetoothOffAndItsPermissionWithdrawn() {
        ProjectsAct projects = ProjectsActTest.newProject("House");
        // Even with BLUETOOTH_CONNECT denied, Measure opens from a project and shows the default
        // valve.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(projects, R.id.buttonMeasureDisposalPressure);
        MeasureAct measure = open(projects);
        assertEquals("Generic GV DN 15", text(measure, R.id.textViewValve));
        back(measure, projects);
    }

    /**
     * The player is read by its field name; any state other than PREPARED counts as a beep having
     * played.
     */
    static boolean beeped(MeasureAct measure) {
        MediaPlayer player = ReflectionHelpers.getField(measure, "mMediaPlayer");
        return shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED;
    }

    private static String changed(String before, String now) {
        assertNotEquals(before, now);
        return now;
    }

    @Test
    public void selectingAValveWithAConnectionTypeShowsItsFlow() {
        MeasureAct measure = measureFromMain();
        click(measure, R.id.textViewValve);
        SelectValveAct select = open(measure);
        ((Spinner) select.findViewById(R.id.spinnerManufacturers)).setSelection(1); // Example
        idle();
        // idle() lets the spinner's selection callback run, which shows the connection type row
        // for this manufacturer.
        assertEquals(View.VISIBLE, select.findViewById(R.id.layoutConnectionType).getVisibility());
        ((Spinner) select.findViewById(R.id.spinnerConnectionType)).setSelection(1); // P1P3
        select.cmOk(null);
        back(select, measure);
        assertEquals("Example PC DN 40 pressure independent P1P3", text(measure, R.id.textViewValve));
        // P1P3 below dpm 20 kPa: no flow and the Info button tells why
        idleFor(2000);
        assertEquals("---", text(measure, R.id.textViewFlow));
        // With the 12000 Pa reading below 20 kPa, the flow shows dashes and the Info button
        // appears.
        assertEquals(View.VISIBLE, measure.findViewById(R.id.buttonInfo).getVisibility());
        T650StandIn.pressurePa = 25000;
        idleFor(2000);
        // presetting 20 % of 4000 l/h
        assertEquals("800", text(measure, R.id.textViewFlow));
        assertEquals(View.GONE, measure.findViewById(R.id.buttonInfo).getVisibility());
    }

    @Test
    public void infoButtonShowsTheValvesMessageForThePressure() {
        MeasureAct measure = measureFromMain();
        click(measure, R.id.textViewValve);
        selectValve(measure, R.id.spinnerGroups, 1); // FR
        T650StandIn.pressurePa = 5000; // below the regulator's 10 kPa
        idleFor(2000);
        assertEquals(View.VISIBLE, measure.findViewById(R.id.buttonInfo).getVisibility());
        click(measure, R.id.buttonInfo);
        // The dialog shows the message the FR valve gives for a pressure below its limit.
        assertEquals(string(R.string.low_delta_p), shadowOf(dialog()).getMessage().toString());

        T650StandIn.pressurePa = 20000;
        idleFor(2000);
        assertEquals(View.GONE, measure.findViewById(R.id.buttonInfo).getVisibility());
    }

    @Test
    public void zeroSettingMakesTheStandInReadZero() {
        MeasureAct measure = measureFromMain();
        click(measure, R.id.buttonZeroSetting);
        assertEquals(string(R.string.sensor_zero_setting1), shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        idleFor(2000);
        // The second message appears only after the clock moves on, so idleFor must come between
        // the two answers.
        assertEquals(string(R.string.sensor_zero_setting2), shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        idleFor(2000);
        assertEquals("0.0", text(measure, R.id.textViewPressure));
    }

    @Test
    public void noConnectionWithin20sAsksWhetherToGoOn() {
        MainAct main = startMain();
        main.findViewById(R.id.buttonMeasure).performClick();
        MeasureAct measure = grantAndOpen(main);
        switchBluetoothOn(measure);
        // The device is found but then goes silent; 22 s of idling passes the 20 s limit in the
        // test's name.
        pickDevice(measure, true);
        idleFor(22000);
        assertEquals(string(R.string.would_you_like_to_continue_connecting), shadowOf(dialog()).getMessage().toString());

        // Clearing off before answering yes lets the retried connection get a reading within 2100
        // ms.
        T650StandIn.off = false;
        answer(DialogInterface.BUTTON_POSITIVE);
        idleFor(2100);
        assertEquals("12.0", text(measure, R.id.textViewPressure));

        // A click on the status line starts a new device pick.
        measure.findViewById(R.id.textViewStatus).performClick(); // connect again
        pickDevice(measure, true);
        idleFor(22000);
        // No ends the attempt and finishes Measure.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(measure.isFinishing());
    }

    @Test
    public void quickRecordSavesANewFileThenAppends() throws Exception {
        MeasureAct measure = measureFromMain();
        // The first record creates 1.qrec and the second appends to it, so the file holds two
        // QuickRecord elements.
        for (String description : new String[] {"first", "second"}) {
            click(measure, R.id.buttonQuickRecord);
            QuickRecordAct quick = open(measure);
            type(quick, R.id.editTextDescription, description);
            click(quick, R.id.buttonOk);
            assertTrue(quick.isFinishing());
            back(quick, measure);
        }
        File file = new File(measure.getExternalFilesDir(null), "QuickRecords/1.qrec");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
        // split yields one more piece than there are tags, hence the minus one.
        assertEquals(2, xml.split("<QuickRecord>").length - 1);
        assertTrue(xml.contains("<Description>second</Description>"));
        // The file keeps the raw pressure in Pa, 12000.0, not the kPa shown on screen.
        assertTrue(xml.contains("<Pressure>12000.0</Pressure>"));
        assertTrue(xml.trim().endsWith("</All>"));
    }
}
