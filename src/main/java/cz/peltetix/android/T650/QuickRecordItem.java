package cz.peltetix.android.T650;

/**
 * One quick record of a .qrec file.
 */
public class QuickRecordItem {
	public String description = "";
	public String date = "";
	public String time = "";
	public double pressure = 0.0; // Pa
	public double flow = 0.0; // l/h
	public double requestedFlow = 0.0; // l/h
}
