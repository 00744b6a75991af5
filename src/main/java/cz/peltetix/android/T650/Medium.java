/*
 * Represents the cooled fluid chosen by unitIndex (water, ethylene glycol or propylene glycol). It
 * builds the display label from string resources, gives the minimum allowed temperature, and
 * computes a correction coefficient from the outlet temperature and the glycol concentration. koef
 * uses one polynomial per glycol with a term linear in concentration, while koefABQM interpolates
 * between fixed-concentration curves. Both clamp the Concentration object they receive in place,
 * so the caller sees the clamped value afterwards, and both return 1.0 for water, unknown indices
 * or temperatures at or below about -20.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.content.res.Resources;

/**
 * Medium - cooled fluid
 * 
 */
public class Medium {

	public static final String MEDIUM = "medium";
	/**
	 * String form of MEDIUM_WATER's index 0.
	 */
	public static final String MEDIUM_DEFAULT = "0";
	public static final int MEDIUM_WATER = 0;
	public static final int MEDIUM_ETHYLENGLYKOL = 1;
	public static final int MEDIUM_PRPYLENGLYKOL = 2;
	public static final String T650_MEDIUM = "T650_medium";
	/**
	 * Selects the medium by the MEDIUM_* constants; every method below branches on it.
	 */
	public int unitIndex = 0;

	Medium(Context ctx) {
		context = ctx;
	}

	Context context;

	String str(Concentration concentration) {
		String ret = unitStr();
		// The concentration is appended only for glycols (index above 0): the name is followed by
		// the concentration's valueStr and a literal percent sign in parentheses. Water or a null
		// concentration gives the bare name.
		if (unitIndex > 0 && concentration != null)
			ret = String.format("%s (%s%%)", ret, concentration.valueStr());
		return ret;
	}

	String str() {
		return unitStr();
	}

	String unitStr() {
		Resources res = Resources.getSystem();
		switch (unitIndex) {
		case MEDIUM_WATER:
			return context.getString(R.string.water);
		case MEDIUM_ETHYLENGLYKOL:
			return context.getString(R.string.ethylenglykol);
		case MEDIUM_PRPYLENGLYKOL:
			return context.getString(R.string.propylenglykol);
		}
		// An index outside 0 to 2 yields an empty label.
		return "";
	}

	/**
	 * Water gets its own lower limit, and any other index uses Temperature.MINTEMPER.
	 */
	double minTemperature() {
		if (unitIndex == MEDIUM_WATER)
			return Temperature.MINTEMPER_WATER;
		return Temperature.MINTEMPER;
	}

	/**
	 * Coeficients for Ethylen.
	 */
	public final static double ethylA[] = { 0.932125577580314, -0.00526589473684211,
			2.18263841421736E-5 };
	public final static double ethylB[] = { 0.0186821254703544, -0.000344580178040747,
			3.26588217214939E-6, -1.0328507114119E-8 };

	/**
	 * Coeficients for Prpylen
	 */
	public final static double propylA[] = { 1.07614540466392,
			-0.00428600823045267, 2.27572016460905E-5, -5.21262002743481E-8 };
	public final static double propylB[] = { 0.00749032020380169,
			7.32251616696053E-6, -2.13561434450323E-6, 1.68669410150891E-8 };

	/**
	 * Coeficients for concentration = 25%.
	 */
	public final static double eth25[] = { 0.9496672992404, 0.000256233455015672,
			2.90460349548142E-6 };

	/**
	 * Coeficients for concentration = 30%.
	 */
	public final static double eth30[] = { 0.947900794837824, 6.93874839531935E-5,
			4.3555816861325E-6 };

	/**
	 * Coeficients for concentration = 40%.
	 */
	public final static double eth40[] = { 0.932071671663147, 0.000248767669096634,
			1.81386573590285E-6 };

	/**
	 * Coeficients for concentration = 50%.
	 */
	public final static double eth50[] = { 0.918005390749565, 0.000449495150088797,
			6.51464457169052E-9 };

	/**
	 * Coeficients for concentration = 60%.
	 */
	public final static double eth60[] = { 0.908001112280333, 0.00044990014491068,
			2.17266639728165E-9 };

	/**
	 * Coeficients for concentration = 65%.
	 */
	public final static double eth65[] = { 0.897189782547398, 0.000465932845267457,
			1.20893455678106E-6 };

	/**
	 * Coeficients for concentration = 100%.
	 */
	public final static double eth100[] = { 0.865828448331388, 0.00026621357897384,
			7.28570953426342E-6, 3.51413439451479E-7, -6.45826407197653E-9,
			2.65618403885396E-11 };

	/**
	 * Correcting coeficient for Propylen and Ethylen glykol.
	 * 
	 * @param temperature
	 *            temperature OUT
	 * @param concentration
	 *            concentration of medium
	 * @return correcting coeficient
	 */

	double koef(Temperature temperature, Concentration concentration) {
		// Clamps the caller's Concentration to 20..60 by writing to its field, so the change
		// outlives this call.
		if (concentration.value < 20.0)
			concentration.value = 20.0;
		if (concentration.value > 60.0)
			concentration.value = 60.0;

		double t = temperature.value;
		if (t < -20.000001)
			return 1.0;
		switch (unitIndex) {
		case MEDIUM_ETHYLENGLYKOL:
			// A quadratic in t plus a cubic in t scaled by concentration; e.g. at t = 0 and 20 %
			// this is 0.932125577580314 + 0.0186821254703544 × 20 ≈ 1.3058.
			return (ethylA[2] * t + ethylA[1]) * t + ethylA[0]
					+ (((ethylB[3] * t + ethylB[2]) * t + ethylB[1]) * t
							+ ethylB[0])
					* concentration.value;

		// Same shape but with a cubic base term; water and unknown indices fall through to 1.0.
		case MEDIUM_PRPYLENGLYKOL:
			return ((propylA[3] * t + propylA[2]) * t + propylA[1]) * t
					+ propylA[0]
					+ (((propylB[3] * t + propylB[2]) * t + propylB[1]) * t
							+ propylB[0])
					* concentration.value;
		}
		return 1.0;
	}

	/**
	 * Correcting coeficient for Propylen and Ethylen glykol. Note: it uses
	 * curves for standard concentrations and linear mixing of those curves
	 * for non standard concentration.
	 * 
	 * @param temperature
	 *            temperature OUT
	 * @param concentration
	 *            concentration of medium
	 * @return correcting coeficient
	 */
	double koefABQM(Temperature temperature, Concentration concentration) {
		// The upper clamp is 80 here, not 60 as in koef, so the range above 65 is reached; like
		// koef, it overwrites the caller's field.
		if (concentration.value < 20.0)
			concentration.value = 20.0;
		if (concentration.value > 80.0)
			concentration.value = 80.0;

		double t = temperature.value;
		// Uses <= where koef uses <, so exactly -20.000001 also returns 1.0 here.
		if (t <= -20.000001)
			return 1.0;

		switch (unitIndex) {
		// Both glycols share the eth* curve tables.
		case MEDIUM_PRPYLENGLYKOL:
		case MEDIUM_ETHYLENGLYKOL:
			// Below 25 % the 25 % curve is used unchanged. Each later branch blends the two
			// neighbouring curves by m, the fractional position of the concentration within that
			// interval. For 35 % at t = 0, m = 0.5, and the result is the mean of
			// 0.947900794837824 and 0.932071671663147, about 0.93999.
			if (concentration.value <= 25.0) {
				return (eth25[2] * t + eth25[1]) * t + eth25[0];
			}
			if (concentration.value < 30.0) {
				double val1 = (eth25[2] * t + eth25[1]) * t + eth25[0];
				double val2 = (eth30[2] * t + eth30[1]) * t + eth30[0];
				double m = ((concentration.value - 25.0) / 5.0);
				return val1 * (1.0 - m) + val2 * m;
			}
			if (concentration.value < 40.0) {
				double val1 = (eth30[2] * t + eth30[1]) * t + eth30[0];
				double val2 = (eth40[2] * t + eth40[1]) * t + eth40[0];
				double m = (concentration.value - 30.0) / 10.0;
				return val1 * (1.0 - m) + val2 * m;
			}
			if (concentration.value < 50.0) {
				double val1 = (eth40[2] * t + eth40[1]) * t + eth40[0];
				double val2 = (eth50[2] * t + eth50[1]) * t + eth50[0];
				double m = (concentration.value - 40.0) / 10.0;
				return val1 * (1.0 - m) + val2 * m;
			}
			if (concentration.value < 60.0) {
				double val1 = (eth50[2] * t + eth50[1]) * t + eth50[0];
				double val2 = (eth60[2] * t + eth60[1]) * t + eth60[0];
				double m = (concentration.value - 50.0) / 10.0;
				return val1 * (1.0 - m) + val2 * m;
			}
			if (concentration.value < 65.0) {
				double val1 = (eth60[2] * t + eth60[1]) * t + eth60[0];
				double val2 = (eth65[2] * t + eth65[1]) * t + eth65[0];
				double m = (concentration.value - 60.0) / 5.0;
				return val1 * (1.0 - m) + val2 * m;
			}
			// From 65 % up, the 65 % curve is mixed with the fifth-degree 100 % curve over a
			// 35-point span; because of the clamp at 80, m never exceeds 15/35 ≈ 0.43.
			double val1 = (eth65[2] * t + eth65[1]) * t + eth65[0];
			double val2 = ((((eth100[5] * t + eth100[4]) * t + eth100[3]) * t
					+ eth100[2]) * t + eth100[1]) * t + eth100[0];
			double m = (concentration.value - 65.0) / 35.0;
			return val1 * (1.0 - m) + val2 * m;

		}

		return 1.0;
	}
}
