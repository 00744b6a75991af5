/*
 * Decodes a raw status buffer read from the instrument into public device fields and fronts a set
 * of helper objects for pressure, temperature, flow, valve, medium and concentration. decodeBuffer
 * reads fixed byte offsets given by the READ_ALL_* constants, turns the pressure bytes into a
 * float through picToIntel, and turns the battery voltage into a percentage through
 * calculateFromVoltage10000. The battery curve depends on batteryType, which defaults to the NiMH
 * value 0 until setBatteryType is called. calculateFlow asks the valve for its kv and then for a
 * flow from the last decoded pressure, medium, temperature and concentration. The Kv/Cv accessors
 * convert through Valve.koefKvCv whenever flowCoefficient selects Cv.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class RadioT650 {

    private Context context;
    private String group;

    /**
     * Raw status byte from offset 0, kept as a signed value, so bytes of 0x80 and above come out
     * negative.
     */
    public int deviceStatus = 0;
    public int deviceVC = 0;
    public int deviceBattery = 0;
    public boolean deviceLoBat = false;
    public int deviceSoftVer = 0;
    public String deviceSoftVerStr = "";
    public int deviceRecordsMem = 0;
    public String deviceName = "NO DEVICE";
    /**
     * These defaults stay in place until decodeBuffer reads a calibration day and month that pass
     * its range check.
     */
    public String deviceCalibrationDateExpired = "1.1.2016";
    public String deviceCalibrationDate = "1.1.2016";


    private Pressure pressure = null;
    private Temperature temperature = null;
    private Flow flow = null;

    /**
     * A value above zero makes flowValueStrExt append the ratio of measured to requested flow as a
     * percentage.
     */
    private Flow requestedFlow = null;
    private Flow requestedFlow2 = null;

    private Medium medium = null;
    private Concentration concentration = null;
    private Valve valve = null;

    private Fix12 fix12;

    /**
     * Number of years added to the calibration year to get the expiry date.
     */
    public static final int PLATNOST_KALIBRACE = 2; // roky

    public static final byte TEMP_DICONNECTED = 0x20;

    public static int STATUS_EXT_TEMP_NOT_MEASURED = 5;
    public static int STATUS_SENSOR_TEMP_NOT_MEASURED = 6;
    public static int STATUS_PRESSURE_NOT_MEASURED = 7;

    public static boolean TERMOMETER_CONNECTED = false;
    public static boolean TERMOMETER_DISCONNECTED = true;

    public String infoStr = new String();
    public Ubyte ubyte = new Ubyte();

    public static final String BATTERY_TYPE = "battery_type";
    public static final int BATTERY_TYPE_NIMH = 0;
    public static final int BATTERY_TYPE_ALKALINE = 1;
    public static final String BATTERY_TYPE_DEFAULT = ""+BATTERY_TYPE_NIMH;

    public static final String FLOW_COEFFICIENT = "flow_coefficient";
    public static final int FLOW_COEFFICIENT_KV = 0;
    public static final int FLOW_COEFFICIENT_CV = 1;
    public static final String FLOW_COEFFICIENT_DEFAULT = ""+FLOW_COEFFICIENT_KV;

    private int batteryType;
    private int flowCoefficient;

    /**
     * Byte offsets into the decode buffer. Pressure takes four bytes (1-4), battery voltage two
     * (9-10), the name up to 32 (13-44) and the address two (45-46). decodeBuffer reads up to
     * index 49, so shorter buffers throw ArrayIndexOutOfBoundsException.
     */
    public static int READ_ALL_STATUS = 0;
    public static int READ_ALL_PRESSURE = 1;
    public static int READ_ALL_TEMPERATURE = 5;
    public static int READ_ALL_BATTERY_VOLTAGE = 9;
    public static int READ_ALL_SOFTWARE_VERSION = 11;
    public static int READ_ALL_RECORDS_MEM = 12;
    public static int READ_ALL_DEVICE_NAME = 13;
    public static int READ_ALL_VC = 45;
    public static int READ_ALL_CALIBRATION_YEAR = 47;
    public static int READ_ALL_CALIBRATION_MONTH = 48;
    public static int READ_ALL_CALIBRATION_DAY = 49;
    public static int READ_ALL_RESERVE = 50;
    public static int READ_ALL_CRC = 51;


    /**
     * Each helper except fix12 gets the same context; all helper objects are created once here and
     * reused for the lifetime of this object.
     */
    RadioT650(Context context) {
        this.context = context;
        this.pressure = new Pressure(context);
        this.temperature = new Temperature(context);
        this.flow = new Flow(context);
        this.requestedFlow = new Flow(context);
        this.requestedFlow2 = new Flow(context);
        this.valve = new Valve(context);
        this.medium = new Medium(context);
        this.concentration = new Concentration(context);
        this.fix12 = new Fix12();
    }

    /**
     * Fills the device fields from one buffer in a single pass and returns true in every case that
     * does not throw. The length and the CRC byte are not checked here.
     */
    public boolean decodeBuffer(byte[] buffer) {

        Log.d(this.toString(), "decodeBuffer");

        // status
        deviceStatus = buffer[READ_ALL_STATUS];
        // pressure
        pressure.value = picToIntel(buffer, READ_ALL_PRESSURE);
        // battery
        int voltage10000 = naInt(buffer[READ_ALL_BATTERY_VOLTAGE]) + (naInt(buffer[READ_ALL_BATTERY_VOLTAGE+1]) << 8);
        // The voltage is a little-endian unsigned 16-bit value in units of 0.0001 V, so bytes
        // 0x10, 0x27 give 10000, which is 1.0 V.
        deviceBattery = calculateFromVoltage10000(voltage10000);
        // soft verze
        deviceSoftVer = buffer[READ_ALL_SOFTWARE_VERSION];
        // The version byte holds tens and units as major and minor, so 23 becomes "2.3".
        deviceSoftVerStr = String.format("%d.%d", deviceSoftVer / 10, deviceSoftVer % 10);
        // pocet zaznamu
        deviceRecordsMem = buffer[READ_ALL_RECORDS_MEM];
        // name
        deviceName = "";
        // Reads at most 32 characters and stops at the first byte below 13. That covers a zero
        // terminator and, because bytes are signed, any byte of 0x80 or above.
        for (int i = 0; i < 32; i++) {
            byte v = buffer[READ_ALL_DEVICE_NAME + i];
            if (v < 13) break;
            deviceName += (char) v;
        }
        deviceName = deviceName.trim();
        // vc adresa
        deviceVC = 0;
        // Little-endian unsigned 16-bit address, range 0 to 65535.
        deviceVC = naInt(buffer[READ_ALL_VC]);
        deviceVC = deviceVC + (naInt(buffer[READ_ALL_VC+1]) << 8);

        // datum kalibrace
        int calYear = naInt(buffer[READ_ALL_CALIBRATION_YEAR]) + 2000;
        int calMonth = naInt(buffer[READ_ALL_CALIBRATION_MONTH]);
        int calDay = naInt(buffer[READ_ALL_CALIBRATION_DAY]);

        // Adding two years to a 29 February date would give a day that does not exist, so the day
        // is moved to the 28th for both dates.
        if (calMonth == 2 && calDay == 29) {
            calDay = 28;
        }

        // Day and month are only bounds-checked on their own. The year byte is offset from 2000,
        // so 16 gives 2016 with expiry in 2018. On failure only the expiry string changes, and
        // deviceCalibrationDate keeps its earlier value.
        if (calDay >=1 && calDay <= 31 && calMonth >= 1 && calMonth <= 12) {
            deviceCalibrationDateExpired = String.format("%d.%d.%d", calDay, calMonth, calYear + PLATNOST_KALIBRACE);
            deviceCalibrationDate = String.format("%d.%d.%d", calDay, calMonth, calYear);
        } else {
            deviceCalibrationDateExpired = "Unknown";
        }

        return true;
    }

    public void loadValve() {
        valve.loadValve();
    }

    public Valve getValve() {
        return valve;
    }

    /**
     * Replaces only the reference used by deviceInfoStr. The helper objects were given their
     * context in the constructor.
     */
    void setContext(Context context) {
        this.context = context;
    }

    public double pressureValue() {
        return pressure.value;
    }
    public String pressureValueStr() {
        return pressure.valueStr();
    }
    public String pressureCaptionStr() {
        return pressure.captionStr();
    }
    public void setPressureUnit(int unitIndex) {
        pressure.unitIndex = unitIndex;
    }
    public int PressureUnit() {
        return pressure.unitIndex;
    }

    public double temperatureValue() {
        return temperature.value;
    }
    /**
     * A temperature below the medium's minimum is raised to that minimum before it is stored.
     */
    public void setTemperatureValue(double value) {
        if (value < medium.minTemperature())
            value = medium.minTemperature();

        temperature.value = value;
    }

    public void setBatteryType(int batteryType) {
        this.batteryType = batteryType;
    }
    public void setFlowCoefficient(int flowCoefficient) {
        this.flowCoefficient = flowCoefficient;
    }

    public String temperatureValueStr() {
        return temperature.valueStr();
    }
    public String temperatureCaptionStr(String input) {
        return temperature.captionStr(input);
    }
    public String temperatureCaptionStr() {
        return temperature.captionStrMeasure();
    }
    public void setTemperatureUnit(int unitIndex) { temperature.unitIndex = unitIndex; }
    public int TemperatureUnit() {
        return temperature.unitIndex;
    }

    public double flowValue() {
        return flow.value;
    }
    public String flowValueStr() {
        return flow.valueStr();
    }
    /**
     * As a side effect this copies the requested flow into flow.requestedValue, which the lambda
     * percentage is computed from.
     */
    public String flowValueStrExt() {
        if (requestedFlow.value > 0) {
            flow.requestedValue = requestedFlow.value;
            return flow.valueStr() + "/" + flow.lambdaValueStr() + "%";
        } else {
            return flow.valueStr();
        }
    }
    public String flowCaptionStr() {
        return flow.captionStr();
    }
    public void setFlowUnit(int unitIndex) {
        flow.unitIndex = unitIndex;
    }
    public int FlowUnit() {
        return flow.unitIndex;
    }

    public String valveDescriptionStr() {
        return valve.descriptionStr();
    }
    /**
     * Formats the valve's flows and pressures in the current flow and pressure units, then passes
     * the coefficient choice before the valve builds its presetting text.
     */
    public String presettingStr() {
        valve.nominalFlowStr = flow.valueStr(valve.nominalFlow);
        valve.minimalFlowStr = flow.valueStr(valve.minimalFlow);
        valve.qSetStr = flow.valueStr(valve.qSet);
        valve.dpStr = pressure.valueStr(valve.dp);
        valve.dpmStr = pressure.valueStr(valve.dpm);
        valve.setFlowCoefficient(flowCoefficient);
        return valve.presettingStr(true);
    }
    public double presettingValue() {
        return valve.n;
    }
    public double minPresettingValue() {
        return valve.nMin;
    }
    public double maxPresettingValue() {
        return valve.nMax;
    }
    public void setPresettingValue(double value) {
        valve.n = value;
    }
    public void setPresettingPercent(int percent) {
        valve.n = valve.percentToPresseting(percent);
    }
    public int getPresettingPercent() {
        return valve.presettingToPercent();
    }
    public double directKv() { return valve.directKv; }
    /**
     * Kv is stored internally; for Cv it is multiplied by Valve.koefKvCv on the way out.
     */
    public double directKvCv() {
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            return valve.directKv;
        else
            return valve.directKv * Valve.koefKvCv;
    }
    /**
     * Sets both kv and directKv so the direct value also drives the next flow calculation.
     */
    public void setDirectKv(double kv) { valve.kv = kv; valve.directKv = kv; }
    /**
     * Inverse of directKvCv: a Cv input is divided by Valve.koefKvCv so that directKv always holds
     * Kv.
     */
    public void setDirectKvCv(double kvcv) {
        if (flowCoefficient == FLOW_COEFFICIENT_KV)
            valve.directKv = kvcv;
        else
            valve.directKv = kvcv / Valve.koefKvCv;
        valve.kv = valve.directKv;
    }

    public String directAssignmentStr() {
        return valve.directAssignmentStr();
    }
    public String kvcvStr() { return valve.kvcvStr(); }
    public void setIsDirectKv(boolean isDirect) {
        valve.isDirectKv = isDirect;
    }
    public boolean isDirectKv() { return valve.isDirectKv; }
    public String manufacturerStr() { return valve.manufacturerStr; }
    /**
     * The valve data is reloaded right away so that it matches the new manufacturer and file.
     */
    public void setManufacturerAndValve(String manufacturer, String valveFile) {
        valve.manufacturerStr = manufacturer;
        valve.valveFileStr = valveFile;
        valve.loadValve();
    }
    public void setConnectionType(int i) {  valve.connectionType = i; }
    public int connectionType() { return valve.connectionType; }
    public String valveName() { return valve.valveName(); }
    public String valveFileStr() { return valve.valveFileStr; }

    public void setGroup(String group) {
        this.valve.group = group;
    }
    public String group() {
        return this.valve.group;
    }

    public String mediumStr() {
        return medium.str(concentration);
    }
    public int mediumIndex() {
        return medium.unitIndex;
    }
    public void setMediumIndex(int mediumIndex) {
        medium.unitIndex = mediumIndex;
    }
    public double concentrationValue() {
        return concentration.value;
    }
    public void setConcentrationValue(double value) {
        concentration.value = value;
    }


    /**
     * kv has to be recalculated from the presetting first, because calculateFlow on the valve uses
     * it together with the last decoded pressure.
     */
    public void calculateFlow() {

        // spocita z preset. v kv a pak  flow
        valve.calculateKv();
        flow.value = valve.calculateFlow(pressure.value, medium, temperature, concentration);
    }

    /**
     * Needs a context that can resolve the string resources; the battery figure is the percentage
     * from calculateFromVoltage10000.
     */
    public String deviceInfoStr() {
        infoStr = String.format("%s %s %s:%d %s:%d%% %s:%s %s:%s",
                context.getString(R.string.title_connected_to), deviceName,
                context.getString(R.string.address), deviceVC,
                context.getString(R.string.power), deviceBattery,
                context.getString(R.string.calibration_expire), deviceCalibrationDateExpired,
                context.getString(R.string.version), deviceSoftVerStr);
        return infoStr;
    }

    /**
     * Rebuilds an IEEE 754 single from four bytes whose first byte is the 8-bit exponent and whose
     * second byte carries the sign in bit 7. For example 0x7F, 0x00, 0x00, 0x00 becomes 0x3F,
     * 0x80, 0x00, 0x00, which reads as 1.0.
     */
    public float picToIntel(byte[] buffer, int i) {
        byte [] a = new byte[4];
        int [] b = new int[4];

        ByteBuffer bb = ByteBuffer.allocate(4);

        // Sign bit from the second byte, plus the top seven exponent bits shifted down.
        b[0] =
                (ubyte.seti(buffer[i+1]) & 0x80) +
                (ubyte.seti(buffer[i+0]) >> 1);
        // Lowest exponent bit moved to bit 7, above the top seven mantissa bits.
        b[1] =
                (ubyte.seti(buffer[i+0]) & 0x01) * 0x80 +
                (ubyte.seti(buffer[i+1]) & 0x7F);
        b[2] = ubyte.seti(buffer[i+2]);
        b[3] = ubyte.seti(buffer[i+3]);
        // The offset parameter is reused as the loop counter; it is not needed after the four
        // bytes are read.
        for (i = 0; i < 4; i++)
            a[i] = ubyte.set(b[i]);

        bb.put(a);

        // A freshly allocated ByteBuffer is big-endian, which matches the order the bytes were
        // placed in.
        return bb.getFloat(0);


    }

    /**
     * Horner evaluation of y[0] + y[1]x + y[2]x² + y[3]x³, so the arrays hold coefficients in
     * ascending order.
     */
    double polynom4(double x, Double[] y) {

        double v = 0;
        int i = 3;
        while (i >= 0) {
            v = v*x + y[i];
            i--;
        }
        return v;
    }

    /**
     * A voltage below this sets deviceLoBat, whichever battery type is chosen.
     */
    static double deviceLoBatConst = 1.04;

    /**
     * Each battery type uses two cubic curves, with the low one used below the matching divide
     * voltage.
     */
    static Double koefNimhHi[] = {-147899.1, 327754.5, -241888.3, 59490.1};
    static Double koefNimhLo[] = {-22658.6, 61391.3, -55313.1, 16580.4};
    static Double divideNimh = 1.26;

    static Double koefAlkalineHi[] = {-3794.7, 8304.3, -5963.3, 1439.1};
    static Double koefAlkalineLo[] = {-506.78, 1980.87, -2554.06, 1092.7};
    static Double divideAlkaline = 1.08;

    /**
     * Picks a curve by battery type and voltage, then truncates the result to an int. Example:
     * alkaline at 1.2 V uses the high curve, -3794.7 + 9965.16 - 8587.152 + 2486.7648 ≈ 70.07,
     * which gives 70%.
     */
    private int calculateFromVoltage10000(int voltage10000) {

        int result = 0;

        Double voltage = 0.0001 * voltage10000;
        deviceLoBat = (voltage.doubleValue() < deviceLoBatConst);

        switch (batteryType) {
            case BATTERY_TYPE_ALKALINE:
                // alkalicke
                if (voltage.doubleValue() < divideAlkaline)
                    result = (int)polynom4(voltage.doubleValue(), koefAlkalineLo);
                else
                    result = (int)polynom4(voltage.doubleValue(), koefAlkalineHi);
                break;

            case BATTERY_TYPE_NIMH:
                // NIMH
                if (voltage.doubleValue() < divideNimh)
                    result = (int)polynom4(voltage.doubleValue(), koefNimhLo);
                else
                    result = (int)polynom4(voltage.doubleValue(), koefNimhHi);
                break;

            // An unknown battery type reports 0%.
            default:
                result = 0;
                break;
        }

        // The polynomials can leave the 0 to 100 range at the ends of the voltage scale, so the
        // result is clamped.
        if (result < 0) result = 0;
        if (result > 100) result = 100;

        return result;
    }

    public boolean valveFlowHasMessage() {
        return valve.flowHasMessage(pressure.value);
    }
    public int valveFlowMessage() {
        return valve.flowMessage(pressure.value);
    }
    public double requestedFlowValue() { return requestedFlow.value; }
    public double requestedFlowValue2() { return requestedFlow2.value; }
    public void setRequestedFlowValue(double requested) { requestedFlow.value = requested; }
    public void setRequestedFlowValue2(double requested) { requestedFlow2.value = requested; }
    public boolean valveHasPresetting() { return valve.hasPresetting(); }
    /**
     * The valve needs the current coefficient choice before it returns Kv or Cv.
     */
    public double kvcv() {
        valve.setFlowCoefficient(this.flowCoefficient);
        return valve.kvcv();
    }

    /**
     * Maps the low 8 bits of an int onto a signed byte, so 200 (0xC8) becomes -56.
     */
    private byte naByte(int input) {

        // vsechny hodnoty mensi jak 0x7f vrati jak jsou, ale hodonty vetsi jak 0x7f zmapuje na zaporna cisla

        int result = input & 0x00FF;
        if (result < 0x7F) {
            return (byte)(result);
        } else {
            result -= 256;
            return (byte) (result);
        }
    }
    /**
     * Unsigned value of a byte in the range 0 to 255, so -56 becomes 200.
     */
    private int naInt(byte b) {
        int result = b;
        if (b < 0) result += 256;
        return result;
    }
}
