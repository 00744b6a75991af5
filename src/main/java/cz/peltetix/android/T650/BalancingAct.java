package cz.peltetix.android.T650;

import android.app.Activity;
import android.os.Bundle;

/**
 * Balances the project "project_filename": each branch gets the presetting that brings its
 * requested flow, found from its closed (disposal) pressure and its initial flow at its initial
 * presetting as CalculationsAct finds the presetting. The result is saved as BALANCED_TEMPLATE.
 */
public class BalancingAct extends Activity {

	public static final String BALANCED_TEMPLATE = "balanced.template";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProjectT650 project = new ProjectT650(this);
		if (!project.loadProject(getIntent().getStringExtra(ProjectT650.PROJECT_FILENAME))) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Only the calculation methods of CalculationsAct are used, on the project's valve.
		CalculationsAct calculations = new CalculationsAct();
		calculations.valve = project.valve;

		project.state = project.STATE_BALANCED;
		for (int i = 0; i < project.branchCount; i++) {
			project.selectBranch(i);
			BranchT650 branch = project.selectedBranch();
			if (balance(calculations, project.valve, branch)) {
				branch.presetting = project.valve.n;
				branch.state = project.STATE_BALANCED;
			} else {
				branch.state = project.STATE_NOT_BALANCED;
				project.state = project.STATE_NOT_BALANCED;
			}
		}
		project.saveProject(BALANCED_TEMPLATE);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Leaves in valve.n the presetting for the branch's requested flow, as
	 * CalculationsAct.calculatePresettingResults does; false when no presetting reaches it.
	 */
	private boolean balance(CalculationsAct calculations, Valve valve, BranchT650 branch) {
		if (!valve.hasCalculationPresetting() || branch.requestFlow <= 0.0
				|| branch.initialFlow <= 0.0 || branch.closedPressure <= 0.0)
			return false;

		valve.n = branch.initialPresetting;
		valve.calculateKv();
		// the circuit's resistance without the valve, from the flow at the initial presetting
		double l1 = calculations.asqrt(branch.closedPressure * 10.0) / branch.initialFlow;
		double k11 = calculations.SERMINUS(l1, 1.0 / valve.kv);
		if (k11 == -1.0)
			return false;
		// the valve's resistance that leaves the requested flow
		l1 = calculations.asqrt(branch.closedPressure * 10.0) / branch.requestFlow;
		k11 = calculations.SERMINUS(l1, k11);
		if (k11 == -1.0)
			return false;
		return calculations.vypocetNzKv(1.0 / k11);
	}
}
