/*
 * Serves as the launcher screen. Each cm* button handler first runs the storage check and, except
 * for the quick-records database, the Bluetooth/location check, then starts the matching screen
 * with startActivityForResult. When a check has to ask the user, the handler returns, and the
 * CONTINUE_WITH_* code it passed comes back in onRequestPermissionsResult. That callback re-runs
 * the Bluetooth/location check and then starts the same screen. loadConfig reads the sensor type
 * from default shared preferences at creation and again after the settings screen returns.
 */
package cz.peltetix.android.T650;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MainAct extends Activity {

	public static final String DEVICE_NAME = "devname";
	public static final String TOAST = "toast";

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	/**
	 * Evaluates to 200 (2 + 198).
	 */
	public static final int MESSAGE_READ_EXTRA = MESSAGE_READ + 198;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final int MESSAGE_GO_MEASURE = 10;
	public static final int MESSAGE_GO_MEASURE_PROPORTIONAL = 14;
	public static final int MESSAGE_GO_PROJECTS = 11;
	public static final int MESSAGE_GO_RECORDS = 12;
	public static final int MESSAGE_GO_SETTINGS = 13;
	public static final int MESSAGE_GO_CALCULATIONS = 15;
	private static final int MESSAGE_GO_SIGNAL_ON_ROUTERS = 16;

	private static final int MESSAGE_GO_QUICK_RECORDS_DATABASE = 17;

	public static Fix12 fix12A;

	Intent serverIntent = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// Has to precede the version lookup below, which writes into the TextView that initUI
		// finds.
		initUI();

		loadConfig();
		updateUI();

		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(this.getPackageName(),
					0);
			// Builds the label as the version string resource, a space and the package
			// versionName; if the package lookup fails, the TextView keeps its layout text.
			textVersion.setText(R.string.version);
			textVersion.append(" ");
			textVersion.append(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	private TextView textVersion;

	void initUI() {
		textVersion = (TextView) findViewById(R.id.textVersion);
	}

	void updateUI() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings screen's return reloads preferences; the other screens are started
		// with request codes 10, 11, 12, 15 and 17, so their results are ignored here.
		if (requestCode == MESSAGE_GO_SETTINGS) {
			loadConfig();
			updateUI();
		}
	}

	/**
	 * Passed as permission request codes and returned unchanged in onRequestPermissionsResult,
	 * where they pick which screen to open once permissions are granted.
	 */
	public static final int CONTINUE_WITH_PROJECTS = 1001;
	public static final int CONTINUE_WITH_RECORDS = 1003;
	public static final int CONTINUE_WITH_MEASURE = 1005;
	public static final int CONTINUE_WITH_CALCULATIONS = 1007;
	public static final int CONTINUE_WITH_DB_QUICK_RECORDS = 1009;

	/**
	 * Projects
	 * 
	 * @param view
	 */
	public void cmProjects(View view) {

		// Does the Application have WRITE_EXTERNAL_STORAGE permission granted?
		if (!checkWritePermission(CONTINUE_WITH_PROJECTS)) {
			return;
		}
		// Runs only when storage is already granted; if storage was just requested, the handler
		// has returned and this check happens later in onRequestPermissionsResult, so the two
		// dialogs come one after the other.
		if (!checkAccessLocationPermission(CONTINUE_WITH_PROJECTS)) {
			return;
		}
		startProjectsActivity();
	}

	/**
	 * Records
	 * 
	 * @param view
	 */
	public void cmRecords(View view) {

		// Does the Application have WRITE_EXTERNAL_STORAGE permission granted?
		if (!checkWritePermission(CONTINUE_WITH_RECORDS)) {
			return;
		}
		if (!checkAccessLocationPermission(CONTINUE_WITH_RECORDS)) {
			return;
		}
		startRecordsActivity();
	}

	/**
	 * Measuring data.
	 * 
	 * @param view
	 */
	public void cmMeasure(View view) {
		if (!checkWritePermission(CONTINUE_WITH_MEASURE)) {
			return;
		}
		if (!checkAccessLocationPermission(CONTINUE_WITH_MEASURE)) {
			return;
		}
		startMeasureActivity();
	}

	/**
	 * Calculations.
	 * 
	 * @param view
	 */
	public void cmCalculations(View view) {
		if (!checkWritePermission(CONTINUE_WITH_CALCULATIONS)) {
			return;
		}
		if (!checkAccessLocationPermission(CONTINUE_WITH_CALCULATIONS)) {
			return;
		}
		startCalculationsActivity();
	}

	public void cmDatabaseOfQuickRecords(View view) {
		// Only storage is checked here, but once a storage dialog is answered,
		// onRequestPermissionsResult still applies the Bluetooth/location check before opening
		// this screen.
		if (!checkWritePermission(CONTINUE_WITH_DB_QUICK_RECORDS)) {
			return;
		}
		startDBRecordsQuickActivity();
	}

	public void cmSettings(View view) {
		Intent intent = new Intent(this, PreferenceAct.class);
		startActivityForResult(intent, MESSAGE_GO_SETTINGS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns true only when writing is already allowed. Otherwise it asks for write and read
	 * storage in one dialog and returns false. The caller must then stop, and the flow resumes in
	 * onRequestPermissionsResult with requestCode.
	 */
	boolean checkWritePermission(int requestCode) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE },
					requestCode);
		}

		return false;
	}

	/**
	 * Returns true when the permissions required for this OS release are already held; otherwise
	 * it requests them under requestCode and returns false, so the caller must stop and wait for
	 * onRequestPermissionsResult.
	 */
	boolean checkAccessLocationPermission(int requestCode) {

		// Simple api level detection for old OS Android 9 and lower
		double androidVersion = Double.parseDouble(Build.VERSION.RELEASE
				.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));

		// The regex cuts the release string to its first digits.digits part, e.g. 9.0.1 becomes
		// 9.0 and 11.2.3 becomes 11.2; a release such as 12 without a dot is left as is and parses
		// to 12.0. Below 10 only coarse location is needed.
		if (androidVersion < 10.0) {
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						requestCode);
			}
		} else if (androidVersion < 12.0) {

			// Releases 10 and 11 need both BLUETOOTH and fine location; if either is missing, both
			// are requested together in one dialog.
			int permissionCheckBluetooth = ContextCompat.checkSelfPermission(
					this, Manifest.permission.BLUETOOTH);

			if (permissionCheckBluetooth == PackageManager.PERMISSION_GRANTED) {
				int permissionCheck = ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION);

				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION },
					requestCode);
		} else {

			// Release 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT instead of location.
			int permissionCheckBluetoothScan = ContextCompat.checkSelfPermission(
					this, Manifest.permission.BLUETOOTH_SCAN);

			if (permissionCheckBluetoothScan == PackageManager.PERMISSION_GRANTED) {
				int permissionCheckBluetoothCon = ContextCompat.checkSelfPermission(this,
						Manifest.permission.BLUETOOTH_CONNECT);

				if (permissionCheckBluetoothCon == PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
					requestCode);
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A denial of any requested permission ends the flow with no message, and the user must
		// press the button again. An empty results array passes verifyPermission, because its loop
		// never runs.
		if (verifyPermission(grantResults)) {
			// Calling the check again either confirms the Bluetooth/location permissions or issues
			// a second request with the same code, so this callback runs again and, on that pass,
			// starts the screen. After a storage-only grant, this is how the location dialog
			// follows the storage one.
			if (checkAccessLocationPermission(requestCode)) {
				// continue with the requested activity
				switch (requestCode) {
				case CONTINUE_WITH_PROJECTS: {
					startProjectsActivity();
					break;
				}
				case CONTINUE_WITH_RECORDS: {
					startRecordsActivity();
					break;
				}
				case CONTINUE_WITH_MEASURE: {
					startMeasureActivity();
					break;
				}
				case CONTINUE_WITH_CALCULATIONS:
					startCalculationsActivity();
					break;
				case CONTINUE_WITH_DB_QUICK_RECORDS:
					startDBRecordsQuickActivity();
					break;
				// Codes not issued by this activity go to the superclass, but only when every
				// result was granted and the check above passed.
				default:
					// continue parent

					super.onRequestPermissionsResult(requestCode, permissions,
							grantResults);
				}

			}
		}
	}

	// Permission management
	boolean verifyPermission(int[] grantResults) {
		// Verify result of permission
		for (int result : grantResults) {
			// If the permission was not allowed ...
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each start method uses its own MESSAGE_GO_* request code, and of these onActivityResult acts
	 * only on MESSAGE_GO_SETTINGS.
	 */
	void startProjectsActivity() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, ProjectsAct.class);
		startActivityForResult(serverIntent, MESSAGE_GO_PROJECTS);
	}

	void startRecordsActivity() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, RecordsAct.class);
		startActivityForResult(serverIntent, MESSAGE_GO_RECORDS);
	}

	void startMeasureActivity() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, MeasureAct.class);
		startActivityForResult(serverIntent, MESSAGE_GO_MEASURE);
	}

	void startDBRecordsQuickActivity() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, QuickRecordsDatabaseAct.class);
		startActivityForResult(serverIntent, MESSAGE_GO_QUICK_RECORDS_DATABASE);
	}

	void startCalculationsActivity() {
		Intent serverIntent = null;
		serverIntent = new Intent(this, CalculationsAct.class);
		startActivityForResult(serverIntent, MESSAGE_GO_CALCULATIONS);
	}

	/**
	 * Reads sensor_type as a string: 1 sets isMultiSourceSensor true and any other number sets it
	 * false. A non-numeric value throws inside the try and leaves the previous value, which is
	 * true before the first successful load.
	 */
	public void loadConfig() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs == null)
			return;

		try {
			isMultiSourceSensor = Integer.valueOf(prefs.getString("sensor_type",
					"0")) == 1;


		} catch (Exception e) {

		}

	}
	private boolean isMultiSourceSensor = true;

}
