package cz.peltetix.android.T650;

import android.content.Context;

/**
 * Concentration of glycol in the medium, in percent.
 */
public class Concentration {
	public static final String CONCENTRATION = "concentration";
	public static final String CONCENTRATION_DEFAULT = "25";

	public double value = 25.0; // percent of glycol

	Context context;

	Concentration(Context ctx) {
		context = ctx;
	}

	String valueStr() {
		return String.format("%3.1f", value);
	}
}
