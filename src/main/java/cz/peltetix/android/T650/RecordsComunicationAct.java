package cz.peltetix.android.T650;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Talks to the T650 about its record memory in Fix12 frames. With "request_code" 102 it reads the
 * record into RecordT650.eeprom and erases it on the device; with 111 it starts a new record from
 * the saved settings. Results: RESULT_OK, or RecordT650.RESULT_ERROR_READING, RESULT_NO_RECORDS,
 * RESULT_HAS_RECORDS.
 */
public class RecordsComunicationAct extends Activity {
	private static final String TAG = "RecordsComunicationAct";

	public static final int REQUEST_READ_RECORD = 102;
	public static final int REQUEST_NEW_RECORD = 111;

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private static final int CONNECT_TIMEOUT = 20000; // ms, as MeasureAct's countdown
	private static final int REPLY_TIMEOUT = 3000; // ms

	// what the last frame sent asked for
	private static final int PHASE_READ = 1;
	private static final int PHASE_ERASE = 2;
	private static final int PHASE_WRITE = 3;
	private static final int PHASE_SET_DATE = 4;
	private static final int PHASE_SET_TIME = 5;
	private static final int PHASE_START = 6;

	private static final int BLOCK = Fix12.extraBytesInResponse;

	private int requestCode;
	private int phase;
	private int address; // of the block being read or written
	private int end; // first address after the blocks

	private TextView textViewStatus;
	private BluetoothT650 bluetoothT650;
	private Fix12 fix12;
	private RecordT650 record;
	private final byte[] data = RecordT650.eeprom.data;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MainAct.MESSAGE_STATE_CHANGE:
					if (msg.arg1 == BluetoothT650.STATE_CONNECTED) {
						textViewStatus.setText(R.string.title_connected_to);
						// The sensor's serial first, then the header: it tells what else there is.
						RecordT650.eeprom.length = 0;
						readBlocks(RecordT650.ADR_VC, RecordT650.ADR_VC + 2);
					}
					break;
				case MainAct.MESSAGE_DEVICE_NAME:
					textViewStatus.setText(getString(R.string.title_connecting) + " "
							+ msg.getData().getString(MainAct.DEVICE_NAME));
					break;
				case MainAct.MESSAGE_READ:
					reply((byte[]) msg.obj, msg.arg1);
					break;
			}
		}
	};

	/**
	 * No connection or no reply in time: the reading failed.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Log.d(TAG, "timeout in phase " + phase);
			finishWith(RecordT650.RESULT_ERROR_READING);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.records_comunication);
		textViewStatus = findViewById(R.id.textViewStatus);
		requestCode = getIntent().getIntExtra("request_code", REQUEST_READ_RECORD);
		textViewStatus.setText(requestCode == REQUEST_NEW_RECORD ? R.string.new_record : R.string.read_record);

		record = new RecordT650(this);
		fix12 = new Fix12();
		bluetoothT650 = new BluetoothT650(this, mHandler);
		fix12.setBluetooth(bluetoothT650);

		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter.isEnabled())
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
		else
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			finishWith(Activity.RESULT_CANCELED);
			return;
		}
		if (requestCode == REQUEST_ENABLE_BT) {
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
		} else if (requestCode == REQUEST_CONNECT_DEVICE) {
			mHandler.postDelayed(timeout, CONNECT_TIMEOUT);
			bluetoothT650.go(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(timeout);
		bluetoothT650.disconnect();
	}

	private void finishWith(int result) {
		mHandler.removeCallbacks(timeout);
		setResult(result);
		finish();
	}

	/**
	 * The reply to the frame about to go out answers phase, and must come in time.
	 */
	private void expectReply(int phase) {
		this.phase = phase;
		mHandler.removeCallbacks(timeout);
		mHandler.postDelayed(timeout, REPLY_TIMEOUT);
	}

	private void send(int phase, byte com, byte par1, int adr, byte[] frameData) {
		expectReply(phase);
		fix12.command(com, par1, fix12.loByte(adr), fix12.hiByte(adr), frameData);
	}

	private void readBlocks(int from, int to) {
		address = from;
		end = to;
		send(PHASE_READ, fix12.CM_READ_128, (byte) BLOCK, address, null);
	}

	private void writeBlocks(int from, int to) {
		address = from;
		end = to;
		writeBlock();
	}

	private void writeBlock() {
		int n = Math.min(BLOCK, end - address);
		// commandExt puts the CRC behind the n bytes, so the block has one byte more.
		byte[] block = Arrays.copyOfRange(data, address, address + n + 1);
		expectReply(PHASE_WRITE);
		fix12.commandExt(fix12.CM_WRITE_128, (byte) n, fix12.loByte(address), fix12.hiByte(address), null, block);
	}

	private void reply(byte[] buf, int len) {
		if (!fix12.response(buf, len)) {
			finishWith(RecordT650.RESULT_ERROR_READING);
			return;
		}
		switch (phase) {
			case PHASE_READ:
				if (len != Fix12.bytesInResponse
						|| !fix12.responseExtraBytes(Arrays.copyOfRange(buf, 12, len), len - 12)) {
					finishWith(RecordT650.RESULT_ERROR_READING);
					return;
				}
				System.arraycopy(fix12.buffer128, 0, data, address, Math.min(BLOCK, data.length - address));
				address += BLOCK;
				if (address < end)
					send(PHASE_READ, fix12.CM_READ_128, (byte) BLOCK, address, null);
				else if (end == RecordT650.ADR_VC + 2)
					readBlocks(RecordT650.ADR_RECORD_HEADER, RecordT650.ADR_RECORD_HEADER_END);
				else if (end == RecordT650.ADR_RECORD_HEADER_END)
					headerRead();
				else
					samplesRead();
				break;
			case PHASE_ERASE:
				if (requestCode == REQUEST_READ_RECORD) {
					finishWith(Activity.RESULT_OK);
				} else {
					writeHeader();
					writeBlocks(RecordT650.ADR_RECORD_HEADER, RecordT650.ADR_RECORD_HEADER_END);
				}
				break;
			case PHASE_WRITE:
				address += BLOCK;
				if (address < end) {
					writeBlock();
				} else {
					record.dateTimeToBuffers();
					send(PHASE_SET_DATE, fix12.CM_SET_DATE, (byte) 0, 0, record.bufferDate);
				}
				break;
			case PHASE_SET_DATE:
				send(PHASE_SET_TIME, fix12.CM_SET_TIME, (byte) 0, 0, record.bufferTime);
				break;
			case PHASE_SET_TIME:
				send(PHASE_START, fix12.CM_START_RECORD, (byte) 0, 0, null);
				break;
			case PHASE_START:
				finishWith(Activity.RESULT_OK);
				break;
		}
	}

	/**
	 * The samples follow the header up to the count it gives, each 4 bytes of time and day, then
	 * 4 for the pressure and 4 for the temperature when the options hold them.
	 */
	private void headerRead() {
		int options = record.readMemByte(RecordT650.ADR_RECORD_OPTIONS);
		if (options == 0) {
			if (requestCode == REQUEST_READ_RECORD)
				finishWith(RecordT650.RESULT_NO_RECORDS);
			else
				send(PHASE_ERASE, fix12.CM_ERASE_RECORDS, (byte) 0, 0, null);
			return;
		}
		int sample = 4;
		if ((options & RecordT650.OPTIONS_PRESSURE) > 0) sample += 4;
		if ((options & RecordT650.OPTIONS_TEMPERATURE) > 0) sample += 4;
		int count = Math.min(record.readMemInt(RecordT650.ADR_RECORD_COUNT), RecordT650.MAXRECORDS);
		RecordT650.eeprom.length = RecordT650.ADR_RECORD_START + count * sample;
		readBlocks(RecordT650.ADR_RECORD_START, RecordT650.eeprom.length);
	}

	private void samplesRead() {
		if (requestCode == REQUEST_NEW_RECORD && record.checkRecordBeforeErase()) {
			// the device still holds a record that was not read
			finishWith(RecordT650.RESULT_HAS_RECORDS);
			return;
		}
		send(PHASE_ERASE, fix12.CM_ERASE_RECORDS, (byte) 0, 0, null);
	}

	/**
	 * Lays the header of the new record into the memory image, from what RecordNewSelectionAct
	 * and RecordsNewOptionsAct saved; the device adds the start date and time.
	 */
	private void writeHeader() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Arrays.fill(data, RecordT650.ADR_RECORD_HEADER, RecordT650.ADR_RECORD_HEADER_END, (byte) 0);
		data[RecordT650.ADR_RECORD_OPTIONS] = (byte) (prefs.getInt("record_options", RecordT650.OPTIONS_PRESSURE)
				| RecordT650.OPTIONS_UNICODE);
		data[RecordT650.ADR_CONNECTION_TYPE] = (byte) prefs.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
		writeString(RecordT650.ADR_RECORD_PLACE, prefs.getString(RecordsNewOptionsAct.RECORD_PLACE, ""));
		writeString(RecordT650.ADR_RECORD_DESC, prefs.getString(RecordsNewOptionsAct.RECORD_DESCRIPTION, ""));
		writeString(RecordT650.ADR_RECORD_MANUFACT,
				prefs.getString("manufacturer", getString(R.string.default_manufacturer)));
		writeString(RecordT650.ADR_RECORD_VALVE,
				prefs.getString("valve", getString(R.string.default_valve).replace('@', ' ')));
		fix12.intelToIntel(data, RecordT650.ADR_RECORD_PRESET, prefs.getFloat("presetting", Valve.PRESETTING_DEFAULT));
		data[RecordT650.ADR_RECORD_PERIOD] = (byte) prefs.getInt(RecordsNewOptionsAct.RECORD_PERIOD_SEC, 0);
		data[RecordT650.ADR_RECORD_PERIOD + 1] = (byte) prefs.getInt(RecordsNewOptionsAct.RECORD_PERIOD_MIN, 0);
		data[RecordT650.ADR_RECORD_PERIOD + 2] = (byte) prefs.getInt(RecordsNewOptionsAct.RECORD_PERIOD_HOUR, 0);
		record.writeMemInt(RecordT650.ADR_RECORD_COUNT, prefs.getInt(RecordsNewOptionsAct.RECORD_COUNT, 1));
		fix12.intelToPic(data, RecordT650.ADR_RECORD_TEMPERATURE, Float.valueOf(prefs.getString("temperature", "20")));
		fix12.intelToPic(data, RecordT650.ADR_RECORD_CONCENTRATION, Float.valueOf(prefs.getString("concentration", "25")));
		data[RecordT650.ADR_RECORD_MEDIUM] = Byte.valueOf(prefs.getString("medium", "0"));
	}

	/**
	 * At most 20 characters in UTF-16, low byte first, as RecordT650.readMemChar reads them.
	 */
	private void writeString(int adr, String s) {
		for (int i = 0; i < s.length() && i < 20; i++) {
			data[adr + 2 * i] = (byte) s.charAt(i);
			data[adr + 2 * i + 1] = (byte) (s.charAt(i) >> 8);
		}
	}
}
