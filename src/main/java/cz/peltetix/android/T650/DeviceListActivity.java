/*
 * Lists nearby Bluetooth LE devices so the user can pick one. A scan runs from onCreate to
 * onDestroy. Each new address is appended to addresses as its row is added to the adapter, so a
 * row's position finds its address. Leaving without a tap keeps the RESULT_CANCELED set at
 * creation.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices while it is open and lists each one found once, by name and
 * address. A tap returns the address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothLeScanner scanner;
	private ArrayAdapter<String> devicesAdapter;
	private final List<String> addresses = new ArrayList<String>();

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String address = result.getDevice().getAddress();
			// A device shows up in repeated scan results; only its first result adds a row, and
			// rows stay in the order they were found.
			if (addresses.contains(address)) return;
			addresses.add(address);
			devicesAdapter.add(result.getDevice().getName() + "\n" + address);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// A user who leaves without a pick returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listViewDevices);
		listView.setAdapter(devicesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position indexes addresses because both lists grow together in onScanResult.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
		// The scan is stopped only in onDestroy, so it keeps running while the user picks.
		scanner.startScan(scanCallback);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		scanner.stopScan(scanCallback);
	}
}
