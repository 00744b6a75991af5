/*
 * Decodes one measurement record from the shared EEPROM image into header fields and an array of
 * RecordItemT650 samples, and saves or loads that record as a UTF-16 XML file under the app's
 * external Records directory. decodeRecord reads options, strings, start date and valve settings
 * from fixed header addresses, then walks fixed-size samples from ADR_RECORD_START, converting
 * stored floats with picToIntel or intelToIntel. checkRecordBeforeErase walks the same layout but
 * only validates it. The Pressure, Flow, Temperature, Valve, Medium and Concentration objects
 * serve both as shared formatters and as calculation inputs, so formatting or decoding a sample
 * writes into their value fields. saveRecord and loadRecord use the same tag names, and the loader
 * tells header Date and Temperature from sample ones by whether the Records tag has been passed.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RecordT650 {
    public static final String VERSION = "1.0";

    /**
     * Bits of the options byte at ADR_RECORD_OPTIONS: PRESSURE and TEMPERATURE each add a 4-byte
     * float to every sample, FLOW and DIRECT_KV choose which valve header data decodeRecord reads,
     * and UNICODE makes header strings 2 bytes per character.
     */
    public static final byte OPTIONS_PRESSURE = 0x01;
    public static final byte OPTIONS_TEMPERATURE = 0x02;
    public static final byte OPTIONS_FLOW = 0x04;
    public static final byte OPTIONS_DIRECT_KV = 0x08;
    public static final byte OPTIONS_UNICODE = 0x10;

    /**
     * With both pressure and temperature a sample takes 4 + 4 + 4 = 12 bytes, and 2270 * 12 =
     * 27240 = MAX_RECORD_LENGTH; starting at ADR_RECORD_START 4760 that area ends at 32000,
     * MAX_RECORD_EEPROM.
     */
    public static final int MAXRECORDS = 2270;
    public static final int MAX_RECORD_LENGTH = 27240;
    public static final int ADR_VC = 7;                  // 2 bytes, sensor serial number
    public static final int ADR_RECORD_HEADER = 4096;    // 324 bytes, header
    public static final int ADR_RECORD_OPTIONS = 4096;   // 1 byte, options
    public static final int ADR_RECORD_PLACE = 4100;     // 40 bytes string, place
    public static final int ADR_RECORD_DESC = 4140;      // 40 bytes string, description
    public static final int ADR_RECORD_START_DATE = 4396;  // 3 bytes (day month year), measure start date
    public static final int ADR_RECORD_START_TIME = 4393;
    public static final int ADR_RECORD_PERIOD = 4390;
    public static final int ADR_RECORD_COUNT = 4399;       // 2 bytes
    public static final int ADR_RECORD_TEMPERATURE = 4401; // 4 bytes pic
    public static final int ADR_RECORD_CONCENTRATION = 4405; // 4 bytes pic
    public static final int ADR_RECORD_DIRECT_KV = 4384;  // 4 bytes pic
    public static final int ADR_CONNECTION_TYPE = 0x1002;

    public static final int ADR_RECORD_MEDIUM = 4409;    // 1 byte
    public static final int ADR_RECORD_PRESET = 4380;    // 4 bytes float
    public static final int ADR_RECORD_HEADER_END = 4420;
    public static final int ADR_RECORD_MANUFACT = 4180;   // 40 bytes string
    public static final int ADR_RECORD_VALVE = 4280;      // 40 bytes String
    public static final int ADR_RECORD_START = 4760;

    public static final int ADR_RECORD_END = 32500;
    public static final int ADR_RECORD_ADR = 32600;

    public static final int MAX_RECORD_EEPROM = 32000;
    private static final int MAXRECORDS2 = 3467;
    private static final int MAXRECORDS3 = 2311;
    private static final int HEADER_SEC = 1;// decode constants
    private static final int HEADER_MIN = 2;
    private static final int HEADER_HOUR = 3;
    private static final int HEADER_DAY = 4;
    private static final int HEADER_MONTH = 5;
    private static final int HEADER_YEAR = 6;
    private static final int HEADER_OPTIONS = 0;
    private static final int HEADER_START_DAY = 10;
    private static final int HEADER_START_MONTH = 11;
    private static final int HEADER_START_YEAR = 12;
    private static final int HEADER_START_HOUR = 9;
    private static final int HEADER_START_MIN = 8;
    private static final int HEADER_START_SEC = 7;
    public static final byte RESULT_HAS_RECORDS = 18;
    public static final byte RESULT_ERROR_READING = 16;
    public static final byte RESULT_NO_RECORDS = 17;
    /**
     * Static, so every RecordT650 decodes from the same EEPROM image, indexed directly by the ADR_
     * addresses.
     */
    static EEprom eeprom = new EEprom();
    public String DEVICE;
    String device;
    String version;
    String place;
    String description;
    String date;
    int count;
    int recordCount;
    String lastDate;
    int options;
    /**
     * Set by decodeRecord and cleared only by a successful saveRecord, which also clears isNew.
     */
    boolean isChanged;
    boolean isNew;
    String sensorSN;
    Ubyte ubyte;
    GregorianCalendar calendar;
    byte[] bufferDate;
    byte[] bufferTime;

    Pressure pressure;
    Flow flow;
    Temperature temperature;
    Valve valve;
    Medium medium;
    Concentration concentration;
    public int periodHour;
    public int periodMin;
    public int periodSec;
    public int period;
    Context context;
    /**
     * Preallocated to MAXRECORDS entries; count says how many are in use, and decoding or loading
     * overwrites entries in place.
     */
    public RecordItemT650[] records;
    public RecordItemT650 record2;
    public int periodTypeHHMMSS;

    /**
     * Every slot of records is filled here so decodeRecord and loadRecord can assign fields
     * without null checks; DEVICE, taken from the app name resource, is what saveRecord writes as
     * Device.
     */
    RecordT650(Context context) {
        device = "";
        version = "";
        place = "";
        description = "";
        date = "";
        count = 0;
        recordCount = 0;
        options = 0;
        sensorSN = "";
        ubyte = new Ubyte();
        calendar = new GregorianCalendar();
        pressure = null;
        flow = null;
        temperature = null;
        valve = null;
        medium = null;
        concentration = null;
        this.context = context;
        pressure = new Pressure(context);
        flow = new Flow(context);
        temperature = new Temperature(context);
        valve = new Valve(context);
        medium = new Medium(context);
        concentration = new Concentration(context);
        records = new RecordItemT650[MAXRECORDS];
        recordCount = 0;
        int i;
        for (i = 0; i < MAXRECORDS; i++)
            records[i] = new RecordItemT650();
        bufferTime = new byte[4];
        bufferDate = new byte[4];
        DEVICE = context.getString(R.string.app_name);
    }

    String vcToStr(int vc) {
        // Zero-padded to four digits, e.g. 42 gives #0042.
        return String.format("#%04d", vc);
    }

    /**
     * Packs the current local date as day, month, two-digit year and a zero byte, and the time as
     * second, minute, hour and a zero byte; Calendar months are 0-based, hence the +1, and
     * 14:05:09 gives time bytes 9, 5, 14, 0.
     */
    public void dateTimeToBuffers() {
        Calendar calendar = new GregorianCalendar();
        calendar.getTime();
        bufferDate[0] = ubyte.set(calendar.get(Calendar.DATE));
        bufferDate[1] = ubyte.set(calendar.get(Calendar.MONTH) + 1);
        bufferDate[2] = ubyte.set(calendar.get(Calendar.YEAR) % 100);
        bufferDate[3] = 0;
        bufferTime[0] = ubyte.set(calendar.get(Calendar.SECOND));
        bufferTime[1] = ubyte.set(calendar.get(Calendar.MINUTE));
        bufferTime[2] = ubyte.set(calendar.get(Calendar.HOUR_OF_DAY));
        bufferTime[3] = 0;
    }

    /**
     * Writes the header fields, then the first count entries of records, to defaultPath() + path;
     * any exception returns false, and only success clears isChanged and isNew.
     */
    boolean saveRecord(String path) {
        String dir = defaultPath();
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            final XmlSerializer xmlSerializer = factory.newSerializer();
            // Indentation matters: loadRecord advances its sample index and switches to sample
            // mode on the whitespace text that follows the Records and Measure start tags.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            final File file = new File(dir + path);
            final FileOutputStream out = new FileOutputStream(file);
            // loadRecord reads back with the same UTF-16 encoding.
            xmlSerializer.setOutput(out, "UTF-16");
            xmlSerializer.startDocument("UTF-16", true);
            xmlSerializer.startTag("", "Record");
            xmlSerializer.startTag("", "Device").text(DEVICE).endTag("", "Device");
            xmlSerializer.startTag("", "Version").text(VERSION).endTag("", "Version");
            xmlSerializer.startTag("", "Place").text(place).endTag("", "Place");
            xmlSerializer.startTag("", "Description").text(description).endTag("", "Description");
            xmlSerializer.startTag("", "Date").text(date).endTag("", "Date");
            xmlSerializer.startTag("", "Count").text(Integer.toString(count)).endTag("", "Count");
            xmlSerializer.startTag("", "Manufacturer").text(valve.manufacturerStr).endTag("", "Manufacturer");
            xmlSerializer.startTag("", "Valve").text(valve.valveFileStr).endTag("", "Valve");
            xmlSerializer.startTag("", "Presetting").text(Double.toString(valve.n)).endTag("", "Presetting");
            xmlSerializer.startTag("", "IsDirectKv").text(Integer.toString((valve.isDirectKv ? 1 : 0))).endTag("", "IsDirectKv");
            xmlSerializer.startTag("", "DirectKv").text(Double.toString(valve.directKv)).endTag("", "DirectKv");
            xmlSerializer.startTag("", "Options").text(Integer.toString(options)).endTag("", "Options");
            xmlSerializer.startTag("", "SensorSN").text(sensorSN).endTag("", "SensorSN");
            xmlSerializer.startTag("", "Temperature").text(Double.toString(temperature.value)).endTag("", "Temperature");
            xmlSerializer.startTag("", "Medium").text(Integer.toString(medium.unitIndex)).endTag("", "Medium");
            xmlSerializer.startTag("", "Concentration").text(Double.toString(concentration.value)).endTag("", "Concentration");
            xmlSerializer.startTag("", "ConnectionType").text(Integer.toString(valve.connectionType)).endTag("", "ConnectionType");

            xmlSerializer.startTag("", "Records");
            // Only count entries are written, so count has to stay within MAXRECORDS.
            for (int i = 0; i < count; i++) {
                xmlSerializer.startTag("", "Measure");
                xmlSerializer.startTag("", "Date").text(records[i].date).endTag("", "Date");
                xmlSerializer.startTag("", "Time").text(records[i].time).endTag("", "Time");
                xmlSerializer.startTag("", "Pressure").text(Double.toString(records[i].pressure)).endTag("", "Pressure");
                xmlSerializer.startTag("", "Flow").text(Double.toString(records[i].flow)).endTag("", "Flow");
                xmlSerializer.startTag("", "Temperature").text(Double.toString(records[i].temperature)).endTag("", "Temperature");
                xmlSerializer.endTag("", "Measure");
            }

            xmlSerializer.endTag("", "Records");

            xmlSerializer.endTag("", "Record");

            xmlSerializer.endDocument();
            out.close();
            isChanged = false;
            isNew = false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Ends with a slash so callers can append a bare file name.
     */
    String defaultPath() {
        return baseRecordsDir() + "/";
    }

    private String baseDir() {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }


    private String baseRecordsDir() {
        return baseDir() + "/Records";
    }

    /**
     * path is first tried as given, so an absolute path works, and otherwise taken relative to
     * defaultPath(). Fields are overwritten as tags are read, so a parse or number error returns
     * false with the record partly loaded.
     */
    boolean loadRecord(String path) {
        String recordsPath = defaultPath() + path;
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            final XmlPullParser xpp = factory.newPullParser();

            final File file = new File(path);
            final File recordsFile = new File(recordsPath);
            final FileInputStream in = new FileInputStream(file.exists() ? file : recordsFile);
            xpp.setInput(in, "UTF-16");
            int eventType = 0;

            // name keeps the most recent start tag, so whitespace after an end tag is matched to
            // that tag and then dropped by the length check below.
            boolean isRecords = false;
            String name = "";
            // Starts at -1 so the first Measure makes it 0.
            int index = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = xpp.getName().trim();
                    Log.d(toString(), "Tag: " + name);

                }
                if (eventType == XmlPullParser.TEXT) {
                    String text = xpp.getText().trim();
                    // These branches fire on the indentation whitespace right after <Records> and
                    // <Measure>; from then on Date, Time, Pressure, Flow and Temperature go to
                    // records[index] instead of the header.
                    if (name.equals("Records")) {
                        isRecords = true;
                    } else if (name.equals("Measure")) {
                        index++;
                    } else if (text.length() > 0) {
                        Log.d(toString(), "Parse Text " + text);
                        if (!isRecords) {
                            if (name.equals("Device"))
                                device = text;
                            else if (name.equals("Version"))
                                version = text;
                            else if (name.equals("Place"))
                                place = text;
                            else if (name.equals("Description"))
                                description = text;
                            else if (name.equals("Date")) {
                                date = text;
                                lastDate = date;
                            } else if (name.equals("Count")) {
                                // Count comes from the file, not from the number of Measure
                                // elements read.
                                count = Integer.valueOf(text);
                            } else if (name.equals("Manufacturer"))
                                valve.manufacturerStr = text;
                            else if (name.equals("Valve"))
                                valve.valveFileStr = text;
                            else if (name.equals("Presetting")) {
                                // Commas become points so values written with a decimal comma
                                // still parse.
                                text = text.replace(',', '.');
                                valve.n = Double.valueOf(text);
                            } else if (name.equals("IsDirectKv")) {
                                // Both 1 and true in any letter case give true; any other text
                                // gives false.
                                text = text.replace(',', '.');
                                // saved as 1/0
                                valve.isDirectKv = text.equals("1") || Boolean.valueOf(text);
                            } else if (name.equals("DirectKv")) {
                                text = text.replace(',', '.');
                                valve.directKv = Double.valueOf(text);
                            } else if (name.equals("Options"))
                                options = Integer.valueOf(text);
                            else if (name.equals("SensorSN"))
                                sensorSN = text;
                            else if (name.equals("Temperature")) {
                                text = text.replace(',', '.');
                                temperature.value = Double.valueOf(text);
                            } else if (name.equals("Medium"))
                                medium.unitIndex = Integer.valueOf(text);
                            else if (name.equals("Concentration")) {
                                text = text.replace(',', '.');
                                concentration.value = Double.valueOf(text);
                            } else if (name.equals("ConnectionType"))
                                valve.connectionType = Integer.valueOf(text);
                        } else {
                            // Time copies lastDate into the sample, which is the Date just read
                            // for this Measure, or the last date seen when a Measure has none.
                            if (name.equals("Time")) {
                                records[index].time = text;
                                records[index].date = lastDate;
                            } else if (name.equals("Date")) {
                                records[index].date = text;
                                lastDate = text;
                            } else if (name.equals("Pressure")) {
                                text = text.replace(',', '.');
                                records[index].pressure = Double.valueOf(text);
                            } else if (name.equals("Flow")) {
                                text = text.replace(',', '.');
                                records[index].flow = Double.valueOf(text);
                            } else if (name.equals("Temperature")) {
                                text = text.replace(',', '.');
                                records[index].temperature = Double.valueOf(text);
                            }
                        }
                    }
                }
            }
            System.out.println("End document");
            in.close();
        } catch (IOException | NumberFormatException e) {
            return false;
        } catch (XmlPullParserException e) {
            return false;
        }
        // Runs only after a full parse, reloading valve data for the Manufacturer and Valve names
        // just read.
        valve.loadValve();
        return true;
    }

    /**
     * Leaves the shared pressure.value set to this sample; unlike recordTemperatureStr nothing is
     * put back.
     */
    String recordPressureStr(int index) {
        pressure.value = records[index].pressure;
        return pressure.valueStr();
    }

    /**
     * Leaves the shared flow.value set to this sample.
     */
    String recordFlowStr(int index) {
        flow.value = records[index].flow;
        return flow.valueStr();
    }

    /**
     * Uses the shared temperature as the formatter and puts back its value, which saveRecord
     * writes as the header Temperature.
     */
    String recordTemperatureStr(int index) {
        double header = temperature.value;
        temperature.value = records[index].temperature;
        String str = temperature.valueStr();
        temperature.value = header;
        return str;
    }


    public void setPressureUnit(int index) {
        pressure.unitIndex = index;
    }

    public String periodStr() {
        return new Integer(period).toString();
    }

    public String countStr() {
        return new Integer(count).toString();
    }

    /**
     * Checks that the EEPROM image holds a plausible record without filling records: it fails on a
     * zero options byte, a clear UNICODE bit, a bad start date or any sample with an impossible
     * time or day. It sets options, place, description and date (d.m.yyyy, e.g. day 5, month 3,
     * year byte 21 give 5.3.2021) along the way.
     */
    boolean checkRecordBeforeErase() {
        int options = readMemByte(ADR_RECORD_OPTIONS);
        this.options = options;
        if (options == 0) return false;
        boolean isUnicode = (options & OPTIONS_UNICODE) > 0;
        if (true != isUnicode) return false;

        place = readMemString(ADR_RECORD_PLACE, 40, isUnicode);
        description = readMemString(ADR_RECORD_DESC, 40, isUnicode);

        int iStartDay = ubyte.seti(readMemByte(ADR_RECORD_START_DATE));
        int iStartMonth = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 1));
        // The year byte counts from 2000, so a start year after the current one is rejected.
        int iStartYear = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 2)) + 2000;
        int yearNow = Calendar.getInstance().get(Calendar.YEAR);
        if (iStartDay < 1 || iStartDay > 31 || iStartMonth < 1 || iStartMonth > 12)
            return false;
        if (iStartYear > yearNow)
            return false;

        date = String.format("%d.%d.%d", iStartDay, iStartMonth, iStartYear);
        int p = ADR_RECORD_START;
        int day;
        int hour, min, sec;
        int dayOld = 0;
        int i = 0;
        // Walks every slot up to MAXRECORDS, not just the stored count, so the whole sample area
        // must hold valid timestamps; each slot is second, minute, hour and day bytes plus 4 bytes
        // per pressure or temperature option.
        do {
            sec = ubyte.seti(eeprom.data[p]);
            min = ubyte.seti(eeprom.data[p + 1]);
            hour = ubyte.seti(eeprom.data[p + 2]);

            if (sec >= 60) return false;
            if (min >= 60) return false;
            if (hour >= 24) return false;

            day = ubyte.seti(eeprom.data[p + 3]);
            if (day < 1 || day > 31)
                return false;

            // A day smaller than the previous one means the month rolled over.
            if (day < dayOld) {
                if (++iStartMonth > 12) {
                    iStartMonth = 1;
                }
            }
            dayOld = day;
            p += 4;

            if ((options & OPTIONS_PRESSURE) > 0)
                p += 4;
            if ((options & OPTIONS_TEMPERATURE) > 0)
                p += 4;
        } while (++i < MAXRECORDS && p < eeprom.length);
        return true;
    }


    /**
     * Uses the shared calendar and the default locale's month names, e.g. (5, 3, 2021) gives 05
     * March 2021 in English.
     */
    String dateStr(int day, int month, int year) {
        calendar.set(year, month - 1, day);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * Only hour, minute and second reach the output, so the date arguments change nothing but
     * calendar state; the pattern follows the device's 12/24-hour setting, e.g. 14:05:09 gives
     * 02:05:09 PM in English or 14:05:09.
     */
    String timeStr(int day, int month, int year, int hour, int min, int sec) {
        calendar.set(year, month, day, hour, min, sec);
        String dateFormat = "hh:mm:ss a";
        // 12/24
        if (DateFormat.is24HourFormat(context)) {
            dateFormat = "HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * Fills the header and records from the EEPROM image and always returns true, clamping bad
     * bytes instead of rejecting them; the count read from the header is replaced at the end by
     * the number of slots walked.
     */
    boolean decodeRecord() {
        options = readMemByte(ADR_RECORD_OPTIONS);
        // A zero options byte is read as pressure only, making each sample 8 bytes.
        if (options == 0) options = OPTIONS_PRESSURE;
        boolean isUnicode = (options & OPTIONS_UNICODE) > 0;

        place = readMemString(ADR_RECORD_PLACE, 40, isUnicode);
        description = readMemString(ADR_RECORD_DESC, 40, isUnicode);

        int iStartDay = ubyte.seti(readMemByte(ADR_RECORD_START_DATE));
        int iStartMonth = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 1));
        int iStartYear = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 2)) + 2000;
        // Only the day is range-checked; the month goes to dateStr as stored.
        if (iStartDay < 1 || iStartDay > 31)
            iStartDay = 1;
        date = dateStr(iStartDay, iStartMonth, iStartYear);

        count = readMemInt(ADR_RECORD_COUNT);
        sensorSN = vcToStr(readMemInt(ADR_VC));

        if ((options & OPTIONS_FLOW) > 0) {
            // read header of record
            valve.manufacturerStr = readMemString(ADR_RECORD_MANUFACT, 40, isUnicode);
            // Valve names are set before loadValve and n before calculateKv, so both use this
            // record's values.
            valve.valveFileStr = readMemString(ADR_RECORD_VALVE, 40, isUnicode);
            valve.loadValve();
            valve.connectionType = readMemByte(ADR_CONNECTION_TYPE);
            // Presetting is stored as a little-endian IEEE float, not in the layout picToIntel
            // converts.
            valve.n = readMemFloatIntel(ADR_RECORD_PRESET);
            valve.calculateKv();
        }

        // Runs after the flow branch, so calculateKv sees isDirectKv set and the direct value
        // read.
        if ((options & OPTIONS_DIRECT_KV) > 0) {
            valve.isDirectKv = true;
            valve.directKv = readMemFloatPic(ADR_RECORD_DIRECT_KV);
            valve.calculateKv();
        }

        // Header temperature, concentration and medium are read before the sample loop because
        // calculateFlow takes them as inputs.
        if ((options & OPTIONS_FLOW) > 0) {
            temperature.value = readMemFloatPic(ADR_RECORD_TEMPERATURE);
            concentration.value = readMemFloatPic(ADR_RECORD_CONCENTRATION);
            medium.unitIndex = readMemByte(ADR_RECORD_MEDIUM);
        }
        int p = ADR_RECORD_START;
        int day = iStartDay;
        int hour, min, sec;
        int dayOld = 0;
        int i = 0;
        // Walks MAXRECORDS slots or until p reaches eeprom.length, regardless of the header count.
        do {
            sec = ubyte.seti(eeprom.data[p]);
            min = ubyte.seti(eeprom.data[p + 1]);
            hour = ubyte.seti(eeprom.data[p + 2]);

            // Out-of-range time bytes become 0, where checkRecordBeforeErase would fail.
            if (sec >= 60) sec = 0;
            if (min >= 60) min = 0;
            if (hour >= 24) hour = 0;

            // Built before this sample's day byte is read; only the clock part shows in the
            // result.
            records[i].time = timeStr(iStartYear, iStartMonth, day, hour, min, sec);
            day = ubyte.seti(eeprom.data[p + 3]);

            // A backward day advances the month and, after December, the year: days 30, 31, 1
            // starting in December of year Y date the third sample in January of Y + 1. dayOld
            // starts at 0, so the first sample never rolls over.
            if (day < dayOld) {
                if (++iStartMonth > 12) {
                    iStartMonth = 1;
                    iStartYear++;
                }
            }
            records[i].date = dateStr(day, iStartMonth, iStartYear);
            dayOld = day;
            p += 4;

            // Pressure gives flow only with the FLOW option; otherwise flow is 0 unless the
            // temperature step below recomputes it.
            if ((options & OPTIONS_PRESSURE) > 0) {
                records[i].pressure = readMemFloatPic(p);
                if ((options & OPTIONS_FLOW) > 0)
                    records[i].flow = valve.calculateFlow(records[i].pressure, medium, temperature, concentration);
                else
                    records[i].flow = 0;
                p += 4;
            } else {
                records[i].pressure = 0;
            }
            // The sample temperature is written into the shared temperature before recomputing
            // flow, so after the loop temperature.value holds the last sample's temperature, which
            // saveRecord writes as the header Temperature.
            if ((options & OPTIONS_TEMPERATURE) > 0) {
                records[i].temperature = readMemFloatPic(p);
                p += 4;
                temperature.value = records[i].temperature;
                records[i].flow = valve.calculateFlow(records[i].pressure, medium, temperature, concentration);
            } else {
                // NOTEMPER marks a record without a temperature channel.
                records[i].temperature = Temperature.NOTEMPER;
            }
        } while (++i < MAXRECORDS && p < eeprom.length);
        isChanged = true;
        // i is the number of slots walked, which also becomes count.
        recordCount = i;
        count = recordCount;
        return true;
    }


    byte readMemByte(int adr) {
        return eeprom.data[adr];
    }

    /**
     * Little-endian: low byte at adr, high byte at adr + 1, the layout readMemInt reads.
     */
    void writeMemInt(int adr, int value) {
        ubyte.set(value);

        eeprom.data[adr] = ubyte.lo();
        eeprom.data[adr + 1] = ubyte.hi();
    }

    /**
     * The byte at adr + 1 is shifted left by 8 and the byte at adr added, so adr holds the low
     * byte.
     */
    int readMemInt(int adr) {
        ubyte.set(eeprom.data[adr + 1]);
        int i = ubyte.integer() << 8;
        ubyte.set(eeprom.data[adr]);
        return i + ubyte.integer();
    }

    /**
     * Both bytes are masked to unsigned and combined little-endian, e.g. 0x41 at adr and 0x00 at
     * adr + 1 give char 0x0041.
     */
    char readMemChar(int adr) {
        char c = (char) (eeprom.data[adr + 1] & 0xFF);
        c <<= 8;
        c += (char) (eeprom.data[adr] & 0xFF);
        return c;
    }

    /**
     * Widens the float from picToIntel to double.
     */
    double readMemFloatPic(int adr) {
        return picToIntel(eeprom.data, adr);
    }

    double readMemFloatIntel(int adr) {
        return intelToIntel(eeprom.data, adr);
    }

    /**
     * Rearranges a float stored as exponent byte, sign-plus-high-mantissa byte and two mantissa
     * bytes into IEEE big-endian order: sign and high 7 exponent bits, then the exponent's low bit
     * and 7 mantissa bits. E.g. 0x7F, 0x00, 0x00, 0x00 gives 0x3F, 0x80, 0x00, 0x00, which is
     * 1.0f.
     */
    public float picToIntel(byte[] data, int p) {
        byte[] _chars = new byte[4];
        int[] _i = new int[4];
        float f;
        // ByteBuffer is big-endian by default, so _i[0] becomes the most significant byte; only
        // the first 4 of the 16 bytes are used.
        ByteBuffer bb = ByteBuffer.allocate(16);
        _i[3] = ubyte.seti(data[p + 3]);
        _i[2] = ubyte.seti(data[p + 2]);
        _i[1] = ubyte.seti(data[p + 1]);
        // Byte 1 takes the 7 mantissa bits and puts the exponent's lowest bit on top.
        _i[1] &= 0x7F;
        _i[1] += (ubyte.seti(data[p]) & 1) * 0x80;
        _i[0] = ubyte.seti(data[p]);
        // Byte 0 takes the upper 7 exponent bits and the sign bit from data[p + 1].
        _i[0] >>= 1;
        _i[0] += ubyte.seti(data[p + 1]) & 0x80;

        int i;
        for (i = 0; i < 4; i++)
            _chars[i] = ubyte.set(_i[i]);
        bb.put(_chars);
        f = bb.getFloat(0);
        return f;

    }

    /**
     * Reverses the 4 stored bytes so the big-endian ByteBuffer reads a little-endian float, e.g.
     * 0x00, 0x00, 0x80, 0x3F gives 1.0f.
     */
    public float intelToIntel(byte[] data, int p) {
        byte[] _chars = new byte[4];
        ByteBuffer bb = ByteBuffer.allocate(16);
        // little endian
        int i;
        for (i = 0; i < 4; i++)
            _chars[i] = data[p + 3 - i];
        bb.put(_chars);
        return bb.getFloat(0);
    }

    /**
     * Stops at the first zero character or after len bytes, so a 40-byte field gives at most 20
     * Unicode or 40 single-byte characters, and a field starting with zero gives an empty string.
     */
    String readMemString(int adr, int len, boolean isUnicode) {
        String s = "";
        char c;
        int i;
        if (isUnicode) {
            for (i = 0; i < len / 2; i++) {
                c = readMemChar(adr);
                if (c <= 0) break;
                s += c;
                adr += 2;
            }
        } else {
            for (i = 0; i < len; i++) {
                c = (char) ubyte.seti(readMemByte(adr));
                if (c <= 0) break;
                s += c;
                adr++;
            }
        }
        return s;
    }

}
