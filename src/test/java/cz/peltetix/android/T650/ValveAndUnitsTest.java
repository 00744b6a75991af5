/*
 * Robolectric tests of the valve and unit classes on their own, with no activity. They check that
 * every valve asset loads, that the default valve gives known flows and turns a flow back into its
 * pressure, and that Temperature shows and reads Celsius, Fahrenheit and Kelvin.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValveAndUnitsTest {
    /**
     * The application context gives access to the packaged assets and resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyShippedValveLoads() throws Exception {
        int count = 0;
        for (String manufacturer : new String[] {"Generic", "Example"}) {
            // Each file under Valves/ plus the manufacturer in the assets is loaded into a fresh
            // Valve.
            for (String file : context.getAssets().list("Valves/" + manufacturer)) {
                Valve valve = new Valve(context);
                valve.manufacturerStr = manufacturer;
                valve.valveFileStr = file;
                assertTrue(file, valve.loadValve());
                assertTrue(file, valve.description.startsWith(manufacturer + " "));
                assertTrue(file, valve.nMin < valve.nMax);
                count++;
            }
        }
        // Four valve files in all, across both manufacturers.
        assertEquals(4, count);
    }

    @Test
    public void defaultValveGivesItsFlowAtAKnownPressure() {
        Valve valve = new Valve(context); // the default manufacturer and valve
        valve.n = 5;
        assertTrue(valve.loadValve());
        valve.calculateKv();
        assertEquals(1.35, valve.kv, 1e-9); // 0.1 + 0.2 n + 0.01 n^2
        Temperature temperature = new Temperature(context);
        double flow = valve.calculateFlow(12000, new Medium(context), temperature, new Concentration(context));
        // With the default medium and temperature the flow is kv * sqrt(10 * pressure in Pa): 1.35
        // * sqrt(120000) = 467.7.
        assertEquals(1.35 * Math.sqrt(120000), flow, 1e-9);

        Medium glycol = new Medium(context);
        glycol.unitIndex = Medium.MEDIUM_ETHYLENGLYKOL;
        temperature.value = 0;
        Concentration concentration = new Concentration(context);
        double glycolFlow = valve.calculateFlow(12000, glycol, temperature, concentration);
        assertTrue("glycol is thicker", glycolFlow < flow);
        // Given 1/kv and the glycol flow, calculatePressure returns the 12000 Pa the flow came
        // from.
        assertEquals("the pressure at that flow, through the valve's resistance", 12000,
                valve.calculatePressure(1 / valve.kv, glycolFlow, glycol, temperature, concentration), 1e-6);
    }

    @Test
    public void temperatureShowsInCelsiusFahrenheitAndKelvin() {
        Temperature temperature = new Temperature(context);
        assertEquals("20.0", temperature.valueStr());
        assertEquals("Temperature [°C]", temperature.captionStr("Temperature"));
        // The value stays in °C, so the 20 shown before now shows as 68.0 in °F.
        temperature.unitIndex = 1;
        assertEquals("68.0", temperature.valueStr());
        assertEquals("Temperature [°F]", temperature.captionStr("Temperature"));
        // fromStr reads the text in the current unit and returns °C: 50 °F gives (50 - 32) / 1.8 =
        // 10.
        assertEquals(10.0, temperature.fromStr("50"), 1e-6);
        temperature.unitIndex = 2;
        // 26.85 + 273.15 = 300.0 K.
        temperature.value = 26.85;
        assertEquals("300.0", temperature.valueStr());
        // The anonymous subclass sets value to -30 in its initializer, and that value shows as
        // dashes instead of a number.
        assertEquals("-----", new Temperature(context) {{ value = -30; }}.valueStr());
    }
}
