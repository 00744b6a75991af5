package cz.peltetix.android.T650;

/**
 * One sample of a record read from the device or loaded from a .reco file.
 */
public class RecordItemT650 {
	public String date = "";
	public String time = "";
	public double pressure = 0.0; // Pa
	public double flow = 0.0; // l/h
	public double temperature = 0.0; // deg C
}
