/*
 * Drives CalculationsAct from the main screen through AppDriver and checks the text of its
 * results: presetting for a requested flow, pressure loss, available pressure and valve authority.
 * Each calculation opens screens in turn, a requested-flow screen and then one or two MeasureAct
 * readings, and back() carries each result to calculations before the next step. Pressures are fed
 * in by setting T650StandIn.pressurePa before each measurement the calculation asks for.
 */
package cz.peltetix.android.T650;

import static cz.peltetix.android.T650.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.peltetix.android.T650.stubs.T650StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculationsActTest {

    /**
     * startMain() clears AppDriver's maps and the FileProvider cache, so each test begins from a
     * fresh main screen.
     */
    static CalculationsAct calculations() {
        return openFromMain(startMain(), R.id.buttonCalculations);
    }

    /**
     * The flow screen is the one calculations started last; enter() types the value, presses OK
     * and returns its result.
     */
    static void requestFlow(CalculationsAct calculations, String flow) {
        enter(calculations, R.id.editTextFlow, flow);
    }

    /** Measure opened by the calculation, with the stand-in at pressurePa; confirms with OK. */
    static void measureAndConfirm(CalculationsAct calculations, double pressurePa) {
        // Set before measure() opens and connects, so the reading confirmed below carries this
        // pressure.
        T650StandIn.pressurePa = pressurePa;
        MeasureAct measure = measure(calculations);
        // cmOk with a null view accepts the current reading; back() then hands the result to
        // calculations and resumes it.
        measure.cmOk(null);
        back(measure, calculations);
    }

    @Test
    public void presettingForARequestedFlow() {
        CalculationsAct calculations = calculations();
        click(calculations, R.id.textPresetting);
        enter(calculations, R.id.editTextPresetting, "3");
        assertEquals("3.0", text(calculations, R.id.textPresetting));

        click(calculations, R.id.buttonCalculatePresetting);
        requestFlow(calculations, "300");
        measureAndConfirm(calculations, 12000); // initial flow at presetting 3 (Kv 0.79): 274 l/h
        measureAndConfirm(calculations, 20000); // disposal pressure
        // circuit: sqrt(10*20000)/273.67 = 1.6341 less the valve's 1/0.79 gives 1.0335;
        // at 300 l/h the valve needs 1/sqrt(1.4907^2 - 1.0335^2) = Kv 0.931, presetting 3.5
        assertEquals(string(R.string.presetting) + ": 3.5", text(calculations, R.id.textResults));
        // Only the result line changes; the presetting field still shows the value entered
        // earlier.
        assertEquals("the presetting chosen stays", "3.0", text(calculations, R.id.textPresetting));
        click(calculations, R.id.buttonCalculatePressureLoss);
        requestFlow(calculations, "400");
        // and so does its Kv: 0.1 * (400 / 0.79)^2
        assertEquals(string(R.string.pressure_loss) + " [Pa]: 25637", text(calculations, R.id.textResults));

        click(calculations, R.id.buttonCalculatePresetting);
        requestFlow(calculations, "5000"); // beyond the open valve
        measureAndConfirm(calculations, 12000);
        measureAndConfirm(calculations, 20000);
        // By the formula above, sqrt(10*20000)/5000 = 0.0894 is already below the circuit's
        // 1.0335, so no Kv can reach 5000 l/h and the range message replaces a presetting.
        assertEquals(string(R.string.presetting_is_out_of_range), text(calculations, R.id.textResults));
    }

    @Test
    public void pressureLossAvailablePressureAndAuthority() {
        CalculationsAct calculations = calculations();
        click(calculations, R.id.buttonCalculatePressureLoss);
        requestFlow(calculations, "300");
        // GV DN15 at presetting 5 (Kv 1.35): 0.1 * (300 / 1.35)^2 = 4938 Pa
        assertEquals(string(R.string.pressure_loss) + " [Pa]: 4938", text(calculations, R.id.textResults));

        // Called directly with a null view instead of a click; the next screen it starts is the
        // requested-flow screen.
        calculations.cmCalculateAvailablePressure(null);
        requestFlow(calculations, "300");
        measureAndConfirm(calculations, 12000);
        measureAndConfirm(calculations, 20000);
        String available = text(calculations, R.id.textResults);
        // Only the form is checked: a whole number of Pa after the label.
        assertTrue(available, available.matches(string(R.string.available_pressure) + ": \\d+Pa"));

        calculations.cmCalculateValveAuthority(null);
        measureAndConfirm(calculations, 20000); // available pressure
        measureAndConfirm(calculations, 5000); // full open
        // Full-open pressure over available pressure: 5000 / 20000 = 25.0%.
        assertEquals(string(R.string.valve_authority) + ": 25.0%", text(calculations, R.id.textResults));

        calculations.cmCalculateValveAuthority(null);
        measureAndConfirm(calculations, 5000);
        measureAndConfirm(calculations, 20000);
        // The order is swapped here: available 5000 Pa is below full-open 20000 Pa, so an error
        // text replaces the percentage.
        assertEquals(string(R.string.error_disposal_pressure_is_less_then_full_open_pressure),
                text(calculations, R.id.textResults));
    }

    @Test
    public void presettingSearchFindsAValueNearAMinimumOffItsSteps() {
        CalculationsAct calculations = calculations();
        Valve valve = calculations.valve;
        // The fields are set directly: calculateKv gives the Kv for n 1.7, and vypocetNzKv must
        // search back to an n of 1.7 within 0.001 with nMin at 1.5, returning true when it finds
        // one.
        valve.nMin = 1.5; // not a sum of the halving steps 32, 16, 8 …
        valve.n = 1.7;
        valve.calculateKv();
        assertTrue(calculations.vypocetNzKv(valve.kv));
        assertEquals(1.7, valve.n, 0.001);
    }

    @Test
    public void aValveWithoutTheCalculationSaysSo() {
        CalculationsAct calculations = calculations();
        click(calculations, R.id.textValve);
        selectValve(calculations, R.id.spinnerGroups, 1); // FR regulator
        assertEquals("Generic FR DN 15 flow regulator", text(calculations, R.id.textValve));
        // Selecting the FR valve alone puts this message in the results, and asking for valve
        // authority afterwards gives the same text.
        assertEquals(string(R.string.the_valve_does_not_have_this_type_of_calculation),
                text(calculations, R.id.textResults));
        calculations.cmCalculateValveAuthority(null);
        assertEquals(string(R.string.the_valve_does_not_have_this_type_of_calculation),
                text(calculations, R.id.textResults));
    }
}
