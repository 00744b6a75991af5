package cz.peltetix.android.T650;

import android.content.Context;

/**
 * One branch of a project (branches[0] of a project is its main valve).
 */
public class BranchT650 {
	public String name = "";
	public String lastChange = "";
	public String manufacturer;
	public String valveFile;
	public String group;
	public double requestFlow = 0.0; // l/h
	public double closedPressure = 0.0; // Pa
	public double initialPresetting = Valve.PRESETTING_DEFAULT;
	public double initialFlow = 0.0; // l/h
	public double presetting = Valve.PRESETTING_DEFAULT;
	public double flow = 0.0; // l/h
	public int state = 0;
	public int connectionType = Valve.CONNECTION_TYPE_DEFAULT;

	private Valve valve;

	BranchT650(Context context) {
		valve = new Valve(context);
		manufacturer = valve.manufacturerStr;
		valveFile = valve.valveFileStr;
		group = valve.group;
	}

	String valveName() {
		valve.valveFileStr = valveFile;
		return valve.valveName();
	}
}
