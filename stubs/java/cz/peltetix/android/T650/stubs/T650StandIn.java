// A stand-in for the T650 device (a differential pressure meter with a Bluetooth LE serial link):
// it takes the bytes the app writes, keeps the device's state and memory, and computes each reply
// from that state with its own CRC and float packing, so that tests check the app rather than echo it.
// T650Plug connects it to Robolectric's Bluetooth shadows.
package cz.peltetix.android.T650.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

public final class T650StandIn {
    // Commands.
    public static final int CM_ZERO = 20, CM_SET_TIME = 22, CM_SET_DATE = 23, CM_START_RECORD = 29,
            CM_ERASE_RECORDS = 31, CM_READ_ALL = 33, CM_READ_128 = 34, CM_WRITE_128 = 35;
    // Memory map.
    public static final int MEMORY_SIZE = 32768, SERIAL = 7, RECORDS = 4096, OPTIONS = 4096,
            PERIOD = 4390, START_TIME = 4393, START_DATE = 4396, COUNT = 4399, SAMPLES = 4760,
            END_POINTER = 32600;
    // Option bits of a record.
    public static final int OPT_PRESSURE = 0x01, OPT_TEMPERATURE = 0x02;
    public static final int FIRMWARE = 23, READ_ALL_LENGTH = 52;

    // Settings; reset() restores them, reading the system properties t650.pressure,
    // t650.temperature, t650.battery and t650.off.
    public static String name;
    public static String address;
    public static double pressurePa;
    public static double temperatureC;
    public static double batteryVolts;
    /** When true, a scan finds nothing, a connection never connects and nothing answers. */
    public static boolean off;

    // The device's own state.
    public static final byte[] memory = new byte[MEMORY_SIZE];
    public static double zeroPa;
    private static Duration clockShift;
    private static final byte[] input = new byte[12];
    private static int inputLength;
    private static byte[] writeFrame; // a WRITE_128 frame whose data are still coming
    private static final ByteArrayOutputStream writeData = new ByteArrayOutputStream();

    static { reset(); }

    private T650StandIn() {}

    public static void reset() {
        name = "T650 0042";
        address = "00:19:86:00:06:50";
        pressurePa = Double.parseDouble(System.getProperty("t650.pressure", "12000.0"));
        temperatureC = Double.parseDouble(System.getProperty("t650.temperature", "21.5"));
        batteryVolts = Double.parseDouble(System.getProperty("t650.battery", "1.30"));
        off = Boolean.parseBoolean(System.getProperty("t650.off", "false"));
        Arrays.fill(memory, (byte) 0);
        put16(SERIAL, 42);
        zeroPa = 0;
        clockShift = Duration.ZERO;
        newLink();
    }

    /** The device's clock, to the second. */
    public static LocalDateTime clock() {
        return LocalDateTime.now().plus(clockShift).withNano(0);
    }

    /** A new link drops whatever part of a frame came before. */
    static void newLink() {
        inputLength = 0;
        writeFrame = null;
    }

    /** Takes bytes the app wrote; returns the bytes the device sends back (maybe none). */
    public static byte[] receive(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (off) return out.toByteArray();
        for (byte b : bytes) {
            if (writeFrame != null) {
                writeData.write(b);
                if (writeData.size() == (writeFrame[4] & 0xFF) + 1) out.writeBytes(endWrite());
            } else if (inputLength > 0 || (b & 0xFF) == 0xA5) {
                input[inputLength++] = b;
                if (inputLength == 12) {
                    inputLength = 0;
                    if (crc(input, 1, 11) == (input[11] & 0xFF)) out.writeBytes(command(input.clone()));
                }
            }
        }
        return out.toByteArray();
    }

    private static byte[] command(byte[] f) {
        int n = f[4] & 0xFF, at = (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
        switch (f[3]) {
            case CM_READ_ALL:
                return readAll();
            case CM_ZERO:
                zeroPa = pressurePa;
                break;
            case CM_READ_128: {
                byte[] r = Arrays.copyOf(reply(f), 12 + n + 1);
                for (int i = 0; i < n; i++) r[12 + i] = memory[(at + i) % MEMORY_SIZE];
                r[12 + n] = (byte) crc(r, 12, 12 + n);
                return r;
            }
            case CM_WRITE_128:
                writeFrame = f;
                writeData.reset();
                return new byte[0];
            case CM_SET_TIME:
            case CM_SET_DATE:
                try {
                    LocalDateTime t = clock();
                    t = f[3] == CM_SET_TIME ? t.withHour(f[9]).withMinute(f[8]).withSecond(f[7])
                            : LocalDateTime.of(2000 + f[9], f[8], f[7], t.getHour(), t.getMinute(), t.getSecond());
                    clockShift = Duration.between(LocalDateTime.now(), t);
                } catch (DateTimeException e) {
                    // not a valid time: the clock keeps going as it was
                }
                break;
            case CM_ERASE_RECORDS:
                Arrays.fill(memory, RECORDS, MEMORY_SIZE, (byte) 0);
                break;
            case CM_START_RECORD:
                record();
                break;
            default:
                break;
        }
        return reply(f);
    }

    private static byte[] endWrite() {
        byte[] d = writeData.toByteArray(), f = writeFrame;
        writeFrame = null;
        int n = d.length - 1, at = (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
        if (crc(d, 0, n) != (d[n] & 0xFF)) return new byte[0];
        for (int i = 0; i < n; i++) memory[(at + i) % MEMORY_SIZE] = d[i];
        return reply(f);
    }

    private static byte[] readAll() {
        byte[] r = new byte[READ_ALL_LENGTH];
        putPic(r, 1, pressurePa - zeroPa);
        putPic(r, 5, temperatureC);
        int battery = (int) Math.round(batteryVolts * 10000);
        r[9] = (byte) battery;
        r[10] = (byte) (battery >> 8);
        r[11] = FIRMWARE;
        int size = sampleSize(), end = get16(END_POINTER);
        r[12] = (byte) Math.min(127, end > SAMPLES ? (end - SAMPLES) / size : 0);
        byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, r, 13, Math.min(32, ascii.length));
        r[45] = memory[SERIAL];
        r[46] = memory[SERIAL + 1];
        r[47] = 25; // calibrated 2025-06-01
        r[48] = 6;
        r[49] = 1;
        r[51] = (byte) crc(r, 0, 51);
        return r;
    }

    /** Takes all the samples of the record at once, as if its time had passed. */
    private static void record() {
        int options = memory[OPTIONS], count = get16(COUNT);
        long period = (memory[PERIOD] & 0xFF) + 60L * (memory[PERIOD + 1] & 0xFF) + 3600L * (memory[PERIOD + 2] & 0xFF);
        LocalDateTime start = clock();
        put3(START_TIME, start.getSecond(), start.getMinute(), start.getHour());
        put3(START_DATE, start.getDayOfMonth(), start.getMonthValue(), start.getYear() - 2000);
        int at = SAMPLES;
        for (int i = 0; i < count && at + sampleSize() <= END_POINTER; i++) {
            LocalDateTime t = start.plusSeconds(i * period);
            put3(at, t.getSecond(), t.getMinute(), t.getHour());
            memory[at + 3] = (byte) t.getDayOfMonth();
            at += 4;
            if ((options & OPT_PRESSURE) != 0) at = putPic(memory, at, pressurePa - zeroPa);
            if ((options & OPT_TEMPERATURE) != 0) at = putPic(memory, at, temperatureC);
        }
        put16(END_POINTER, at);
    }

    private static int sampleSize() {
        return 4 + ((memory[OPTIONS] & OPT_PRESSURE) != 0 ? 4 : 0) + ((memory[OPTIONS] & OPT_TEMPERATURE) != 0 ? 4 : 0);
    }

    /** The 12-byte reply to a command frame: the command and its parameters echoed, data zero. */
    private static byte[] reply(byte[] f) {
        byte[] r = new byte[12];
        r[0] = (byte) 0xA5;
        r[1] = 0x01;
        r[2] = 0x02;
        System.arraycopy(f, 3, r, 3, 4);
        r[11] = (byte) crc(r, 1, 11);
        return r;
    }

    /** The T650's CRC over b[from..to): the high byte of the shifted sum. */
    public static int crc(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc |= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc >= 0x8000 ? (crc << 1) ^ 0xA300 : crc << 1) & 0xFFFF;
        }
        return (crc >> 8) & 0xFF;
    }

    /** Puts a "PIC float" (exponent first, then the sign over the mantissa) at b[at]; returns at + 4. */
    public static int putPic(byte[] b, int at, double value) {
        int bits = Float.floatToIntBits((float) value), b0 = bits >>> 24, b1 = (bits >> 16) & 0xFF;
        b[at] = (byte) ((b0 & 0x7F) << 1 | b1 >> 7);
        b[at + 1] = (byte) ((b0 & 0x80) | (b1 & 0x7F));
        b[at + 2] = (byte) (bits >> 8);
        b[at + 3] = (byte) bits;
        return at + 4;
    }

    private static void put3(int at, int a, int b, int c) {
        memory[at] = (byte) a;
        memory[at + 1] = (byte) b;
        memory[at + 2] = (byte) c;
    }

    private static void put16(int at, int v) {
        memory[at] = (byte) v;
        memory[at + 1] = (byte) (v >> 8);
    }

    private static int get16(int at) {
        return (memory[at] & 0xFF) | (memory[at + 1] & 0xFF) << 8;
    }
}
