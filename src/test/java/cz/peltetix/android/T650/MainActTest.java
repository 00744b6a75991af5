/*
 * Checks MainAct's wiring. Each button first goes through the runtime permission dialog and only
 * then opens its screen. Measure asks for a specific permission pair on an Android 11 release.
 * Values chosen in PreferenceAct change the units and the sound on screens opened afterwards.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Test
    public void eachButtonOpensItsScreenOnlyOnceThePermissionsAreGranted() {
        MainAct main = startMain();
        assertEquals("Version 1.0", text(main, R.id.textVersion));

        // A plain click rather than openFromMain, so the started intent can be peeked before
        // grantAndOpen consumes it.
        main.findViewById(R.id.buttonMeasure).performClick();
        assertEquals("the permission dialog opens, not the screen", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).peekNextStartedActivity().getAction());
        assertTrue(grantAndOpen(main) instanceof MeasureAct);
        // Granted permissions stay for the rest of the test, so later buttons may raise fewer or
        // no dialogs; grantAndOpen loops only while dialogs remain.
        assertTrue(openFromMain(main, R.id.buttonProjects) instanceof ProjectsAct);
        assertTrue(openFromMain(main, R.id.buttonRecords) instanceof RecordsAct);
        assertTrue(openFromMain(main, R.id.buttonCalculations) instanceof CalculationsAct);
        assertTrue(openFromMain(main, R.id.buttonQuickRecords) instanceof QuickRecordsDatabaseAct);
        assertTrue(openFromMain(main, R.id.buttonSettings) instanceof PreferenceAct);
    }

    @Test
    public void onAndroid11MeasureAsksForBluetoothAndFineLocation() {
        // Set before the app starts, so every later check of the release string sees 11.
        ShadowBuild.setVersionRelease("11");
        MainAct main = startMain();
        // Storage is granted up front, so the dialog is expected to ask for exactly the Bluetooth
        // and location pair asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.buttonMeasure).performClick();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).peekNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(grantAndOpen(main) instanceof MeasureAct);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeTheUnitsTheScreensShow() {
        MainAct main = startMain();
        PreferenceAct settings = openFromMain(main, R.id.buttonSettings);
        ((ListPreference) settings.findPreference("pressure_unit")).setValue("5");
        ((ListPreference) settings.findPreference("flow_unit")).setValue("3");
        ((CheckBoxPreference) settings.findPreference("sound")).setChecked(false);
        // finish() closes the screen as a user would; back() then pauses it, returns its result to
        // main, resumes main and destroys it.
        settings.finish();
        back(settings, main);

        ProjectsAct projects = openFromMain(main, R.id.buttonProjects);
        // Pressure unit value 5 shows as bar and flow unit value 3 as l/s in the captions.
        assertEquals(string(R.string.input_pressure) + " [bar]", text(projects, R.id.textInputPressureCaption));
        assertEquals(string(R.string.requested_flow) + " [l/s]", text(projects, R.id.textRequestedFlowCaption));
        main.findViewById(R.id.buttonMeasure).performClick();
        MeasureAct measure = connect(grantAndOpen(main));
        // The 12000 Pa reading, shown as 12.0 in kPa elsewhere, appears here as 0.120 bar.
        assertEquals("0.120", text(measure, R.id.textViewPressure)); // bar
        assertFalse("no beep with the sound off", MeasureActTest.beeped(measure));

        click(measure, R.id.textViewFlow);
        enter(measure, R.id.editTextFlow, "0.05"); // 180 l/h
        // Opening the flow screen again shows the stored flow converted back to l/s.
        click(measure, R.id.textViewFlow);
        SetRequestedFlowAct requested = open(measure);
        assertEquals("in l/s", "0.05", text(requested, R.id.editTextFlow));
        ok(requested);
        back(requested, measure);
        // The measured 468 l/h is 0.130 l/s, and against the requested 0.05 l/s that gives 0.130 /
        // 0.05 = 260%.
        assertEquals("0.130/260%", text(measure, R.id.textViewFlow));
    }
}
