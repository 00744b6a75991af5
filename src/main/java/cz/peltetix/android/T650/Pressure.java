/*
 * Holds one pressure in pascals and formats or parses it in the unit chosen by unitIndex. unitKoef
 * converts pascals to that unit, unitDm gives its number of decimals, and doubleToStr applies
 * both. Values outside MINPRESS..MAXPRESS are shown as OUTOFRANGE, which also covers the NOPRESS
 * marker.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Pressure {
	public static final String PRESSURE_UNIT = "pressure_unit";
	/**
	 * Default index 2 is kPa.
	 */
	public static final String PRESSURE_UNIT_DEFAULT = "2";

	public static final double MINPRESS = -200000.0;
	public static final double MAXPRESS = (2200000.0);
	public final static double NOPRESS = -1000000000.0;

	public int unitIndex = 0;
	public static final String OUTOFRANGE = "-----";

	public double value = 0.0; // in Pa

	Context context;

	void setValue(double val) {
		value = val;
	}

	Pressure(Context ctx) {
		context = ctx;
	}

	String unitStr() {
		switch (unitIndex) {
		case 0:
			return "Pa";
		case 1:
			return "hPa";
		case 2:
			return "kPa";
		case 3:
			return "MPa";
		case 4:
			return "mbar";
		case 5:
			return "bar";
		case 6:
			return "psi";
		case 7:
			return "at";
		case 8:
			return "mWs";
		case 9:
			return "mmWs";
		case 10:
			return "mmHg";
		}
		return "---";
	}

	/**
	 * Index 2 (kPa) and any unknown index take the default of one decimal.
	 */
	byte unitDm() {
		switch (unitIndex) {
		case 0:
			return 0;
		case 1:
			return 0;
		case 3:
			return 4;
		case 4:
			return 0;
		case 5:
			return 3;
		case 6:
			return 2;
		case 7:
			return 3;
		case 8:
			return 2;
		case 9: 
		case 10:
			return 0;

		}
		return 1;
	}

	/**
	 * Multiplier from Pa to the selected unit; e.g. with index 2 a value of 150000 Pa becomes 150
	 * and, with one decimal, formats as 150.0. Index 0 and unknown indices use 1.0.
	 */
	double unitKoef() {
		switch (unitIndex) {
		case 1:
			return 0.01f;
		case 2:
			return 0.001f;
		case 3:
			return 0.000001f;
		case 4:
			return 0.01f;
		case 5:
			return 0.00001f;
		case 6:
			return 0.000145f;
		case 7:
			return 0.0000102f;
		case 8:
			return 0.000102f;
		case 9:
			return 0.102f;
		case 10:
			return 0.0075010001f;

		}
		return 1.0;
	}

	String doubleToStr(double valueLoc, byte dm) {
		switch (dm) {
		case 0:
			return String.format("%1.0f", valueLoc);
		case 1:
			return String.format("%3.1f", valueLoc);
		case 2:
			return String.format("%4.2f", valueLoc);
		case 3:
			return String.format("%5.3f", valueLoc);
		case 4:
			return String.format("%6.4f", valueLoc);
		}

		// Reached only for dm outside 0..4.
		return OUTOFRANGE;
	}

	String valueStr() {
		if (value < MINPRESS || value > (MAXPRESS))
			return OUTOFRANGE;
		return doubleToStr(value * unitKoef(), unitDm());
	}

	/**
	 * For separatelly known value.
	 * 
	 * @param val
	 * @return
	 */
	String valueStr(double val) {
		if (val < MINPRESS || val > (MAXPRESS))
			return OUTOFRANGE;
		return doubleToStr(val * unitKoef(), unitDm());
	}

	/**
	 * Parses a number in the selected unit and stores it back in pascals, e.g. 1.5 with bar (index
	 * 5) gives about 150000 Pa; a non-numeric string throws NumberFormatException from
	 * Double.valueOf.
	 */
	double valueFromStr(String str) {
		value = (Double.valueOf(str)) / unitKoef();
		return value;
	}

	double valueMax() {
		return MAXPRESS * unitKoef();
	}

	public String captionStr(String str) {
		str += " [";
		str += unitStr();
		str += "]";
		return str;
	}

	public String captionStr() {
		String ret = context.getString(R.string.pressure) + " [";
		ret += unitStr();
		ret += "]";
		return ret;
	}

	double fromStr(String str) {
		value = (Double.valueOf(str)) / unitKoef();
		return value;
	}

}
