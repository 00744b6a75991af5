/*
 * Runs a measuring screen that connects to a device over Bluetooth, polls it every two seconds,
 * and shows flow, pressure, temperature and valve data worked out by RadioT650. Replies reach
 * mHandler as byte arrays: 12-byte replies move command steps such as sensor zero setting forward,
 * and 52-byte replies carry full readings that are CRC-checked, decoded and displayed. The state
 * field chooses which command each poll sends, and restConnecting runs a countdown that ends in a
 * retry dialog. Valve, medium, presetting and flow settings load from shared preferences in
 * onCreate, can be overridden by the launching intent and by sub-activities whose results come
 * back through onActivityResult, and are saved again in onPause.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Activity for the measuring screen. radioT650 and fix12 are created in setupFirst during
 * onCreate, before the menu, the handler or the timer use them. bluetoothT650 exists only after
 * setupBluetooth has run.
 */
public class MeasureAct extends Activity {
	// Debugging
	private static final String TAG = "MeasureAct";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Values of the state field. STATE_MEASURE, the default 0, makes each poll request a full
	 * reading. STATE_ZERO makes each poll send the zero command until the device echoes it back.
	 */
	private static final int STATE_MEASURE = 0;
	private static final int STATE_ZERO = 1;

	private static final float STATUS_BIG_SIZE = 30.0F;
	private static final float STATUS_LOW_SIZE = 30.0F;

	// Message types sent from the BluetoothT650 Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Request codes for the sub-activities started by the cm methods. onActivityResult matches on
	 * them to decide how to apply each result.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
	public static final int MESSAGE_GO_SET_DIRECT_KVCV = 103;
	public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
	public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105;
	public static final int MESSAGE_GO_QUICK_RECORD = 204;

	/**
	 * Countdown start value in seconds. The timer subtracts 2 on each 2000 ms tick, so 20 gives
	 * ten ticks showing 20s, 18s and so on down to 2s, and the tick after that shows the retry
	 * dialog.
	 */
	public static final int REST_CONNECTING = 20;

	// Key names received from the BluetoothT650 Handler
	public static final String DEVICE_NAME = "devname";
	public static final String TOAST = "toast";

	/**
	 * Intent extra keys read in setupFirst. MEASURE holds FLOW or PRESSURE, which narrows the
	 * screen to that one quantity.
	 */
	public static final String MEASURE = "measure";
	public static final String FLOW = "flow";
	public static final String PRESSURE = "pressure";

	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE_FILE = "valve_file";
	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";
	public static final String BUTTON_TEXT = "button_text";
	public static final String PRESETTING = "presetting";
	public static final String SOUND = "sound";

	public static final String SOUND_DEFAULT = "1";

	private Button buttonInfo;
	private Button buttonOk;
	private Button buttonQuickRecord;
	private Button buttonZeroSetting;
	private ImageView imageViewValve;
	private SeekBar seekBarPresetting;
	/**
	 * Read by sendCommand and readReply12. The zero-setting dialogs switch it between
	 * STATE_MEASURE and STATE_ZERO.
	 */
	private int state;
	private TextView textViewCaption;
	private TextView textViewCaption2;
	private TextView textViewFlow;
	private TextView textViewFlowCapt;
	private TextView textViewMedium;
	private TextView textViewMediumCapt;
	private TextView textViewPresetting;
	private TextView textViewPresettingCapt;
	private TextView textViewPressure;
	private TextView textViewPressureCapt;
	private TextView textViewStatus;
	private TextView textViewTemperature;
	private TextView textViewTemperatureCapt;
	private TextView textViewValve;
	private TextView textViewValveCapt;

	/**
	 * Created once by setupBluetooth and reused afterwards. It stays null while Bluetooth is off,
	 * so the timer and onResume check for null before using it.
	 */
	BluetoothT650 bluetoothT650 = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothManager bluetoothManager = null;

	/**
	 * Holds the valve, medium, units, settings and last decoded reading. Every value and caption
	 * on screen is read from it.
	 */
	RadioT650 radioT650 = null;

	private String connectedDeviceName = null;

	public int writeMemAddr = 0;       // Write address
	public int writeMemSource = 0;     // Source address
	public int writeMemLen = 0;        // Length of data

	/**
	 * Countdown state: -1 means idle, a positive value is the seconds left, and 0 means time ran
	 * out, which makes the next tick show the retry dialog. A successful connection sets it back
	 * to -1.
	 */
	public int restConnecting = -1;
	/**
	 * Base size for the status text, taken in initUI. It is doubled while the countdown is showing
	 * and restored afterwards.
	 */
	float fontStatusSize = 0;
	public int sekundy = 100;
	/**
	 * Flags for menu items and tappable views. setupFirst sets them all to true, then the MEASURE
	 * extra clears some of them; onPrepareOptionsMenu and refreshTexts read them.
	 */
	private boolean isSelectValveEnabled = true;
	private boolean isChangePresettingEnabled = true;
	private boolean isSelectMediumEnabled = true;
	private boolean isSetDirectKvEnabled = true;
	private boolean isSetTemperatureEnabled = true;
	/**
	 * Loaded from the "sound" preference. It decides whether each 52-byte reply plays the beep.
	 */
	private boolean isSound = true;
	private MediaPlayer mMediaPlayer;

	public Ubyte ubyte = new Ubyte();
	/**
	 * Sends commands and checks replies for this screen. setupFirst creates it and setupBluetooth
	 * attaches the connection to it.
	 */
	Fix12 fix12 = null;

	/**
	 * Number of polls sent since the last reply of any length. MESSAGE_READ resets it, and during
	 * zero setting it is shown as "Nx".
	 */
	private int countSendings = 0;
	/**
	 * Caption text restored on every poll and every 12-byte reply. It defaults to R.string.measure
	 * and is replaced by the CAPTION extra if one is given.
	 */
	public String savedCaption = "";
	private static final int EXTRA_MEM_SIZE = 4;
	private LinearLayout linearLayoutFlow;

    /**
     * Both handlers are built while the activity is constructed on the main thread, so timer ticks
     * and reply handling run on the UI thread and can touch views directly.
     */
    private Handler mHandler1s = new Handler();
    /**
     * Polling loop, every 2000 ms. When connected it sends the current command. Otherwise it only
     * runs the connection countdown. Only one chain may be pending: onStart removes the old one
     * before posting, and onStop removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
    public void run() {
	    if(bluetoothT650 != null) {
		   // When connected, each tick sends exactly one command, chosen by state, and leaves the
		   // countdown alone.
		   if(bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) {
			    sendCommand();
			}
			else {
                // When not connected and the countdown is running, each tick shows the seconds
                // left and subtracts 2. For example, 20 shows "20s" and stores 18.
                if(restConnecting > 0) {
                    message(getText(R.string.title_connecting) + String.format(" %ds",restConnecting));
                    textViewStatus.setTextSize(fontStatusSize * 2);
                    restConnecting -= 2;
                }
                else if(restConnecting == 0) {
                    message("");
                    textViewStatus.setTextSize(fontStatusSize);
                    replyDialog();
                    restConnecting = -1;
                    return;
                }
            }
        }

        // Reposting from inside run is what keeps one tick every 2000 ms.
        mHandler1s.postDelayed(mUpdateTimeTask, 2000);
       }
    };

	// The Handler that gets information back from the BluetoothT650
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] readBuf;
			int readLen;
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					switch (msg.arg1) {
						// A connection cancels the countdown and restores the normal status text
						// size.
						case BluetoothT650.STATE_CONNECTED:
							restConnecting = -1;
							textViewStatus.setTextSize(fontStatusSize);
							textViewStatus.setText(R.string.title_connected_to);
							textViewStatus.append(": " + connectedDeviceName);
							break;
						case BluetoothT650.STATE_CONNECTING:
							textViewStatus.setText(R.string.title_connecting);
							break;
						case BluetoothT650.STATE_NONE:
							textViewStatus.setText(R.string.title_not_connected);
							break;
					}
					break;
				case MESSAGE_WRITE:
					break;
				case MESSAGE_READ:
					readBuf = (byte[]) msg.obj;
					readLen = msg.arg1;
                    // The reply length picks the decoder. 12 bytes go to readReply12, which looks
                    // for the zero-setting echo; 52 bytes go to readReply52, which decodes a full
                    // reading. Other lengths are dropped but still reset the counter below.
                    if(readLen == 12) readReply12(readBuf);
                    if(readLen == 52)  readReply52(readBuf);

					// Resetting here means the zero-setting status counts sends since the last
					// reply, so after any reply it starts again at 1x.
					countSendings = 0;
					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					connectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Log.d(TAG, "conecting =" + connectedDeviceName);
				    // The stored device name is reused in the "connected to" status once
				    // STATE_CONNECTED arrives.
				    message(getString(R.string.title_connecting) + " " + connectedDeviceName);
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measure4);

		Log.d(toString(), "on create");

		// initUI must run before setupFirst, because setupFirst writes into these views. The OK
		// button, info button and second caption start hidden; setupFirst or readReply52 shows
		// them when needed.
		initUI();
		textViewCaption2.setVisibility(View.GONE);
		buttonOk.setVisibility(View.GONE);
		buttonInfo.setVisibility(View.GONE);

        // Beep played for each full reading. Looping is off, so each start plays the sound once.
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        mMediaPlayer.setLooping(false);

		// The seek bar runs from 0 to 100, and the listener passes its value on as a presetting
		// percentage.
		seekBarPresetting.setMax(100);
		seekBarPresetting.setOnSeekBarChangeListener(new seekBarPresettingListener());

		// Get local Bluetooth adapter
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager != null ) bluetoothAdapter = bluetoothManager.getAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// setupFirst runs even when Bluetooth is off, so the saved settings are on screen while
		// the enable request is pending.
		setupFirst();
		// If BT is not on, request that it be enabled.
		// setupBluetooth() will then be called during onActivityResult
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Keeps the leading "major.minor" of the release string: "8.1.0" becomes "8.1", which
			// parses to 8.1. A release without a dot, such as "12", does not match the pattern,
			// stays unchanged and parses to 12.0.
			double version = Double.parseDouble(Build.VERSION.RELEASE.replaceAll( "(\\d+[.]\\d+)(.*)", "$1" ));

			// Each version range checks a different permission. If it is missing, onCreate returns
			// here without asking to switch Bluetooth on.
			if(version < 10) {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			else if(version < 12) {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			else {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					return;
				}            }
			// The enable result arrives in onActivityResult. setupFirst() above has run, so fix12
			// exists before setupBluetooth() hands it the connection.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	void initUI()
	{
		textViewCaption		= 	findViewById(R.id.textViewCaption);
		textViewCaption2	= 	findViewById(R.id.textViewCaption2);
		textViewFlow		= 	findViewById(R.id.textViewFlow);
		textViewFlowCapt	= 	findViewById(R.id.textViewFlowCaption);
		textViewPressure	= 	findViewById(R.id.textViewPressure);
		textViewPressureCapt= 	findViewById(R.id.textViewPressureCaption);
		textViewTemperature	= 	findViewById(R.id.textViewTemperature);
		textViewTemperatureCapt=findViewById(R.id.textViewTemperatureCaption);
		textViewValve		=	findViewById(R.id.textViewValve);
		textViewValveCapt	=	findViewById(R.id.textViewValveCaption);
		textViewPresetting	=	findViewById(R.id.textViewPresetting);
		textViewPresettingCapt= findViewById(R.id.textViewPresettingCapt);
		textViewMedium		=	findViewById(R.id.textViewMedium);
		textViewMediumCapt	=	findViewById(R.id.textViewMediumCaption);
		buttonOk						=	findViewById(R.id.buttonOk);
		buttonInfo						=	findViewById(R.id.buttonInfo);
		buttonQuickRecord					=	findViewById(R.id.buttonQuickRecord);
		buttonZeroSetting						=	findViewById(R.id.buttonZeroSetting);
		textViewStatus						=	findViewById(R.id.textViewStatus);
		imageViewValve		= findViewById(R.id.imageViewValve);
		seekBarPresetting = findViewById(R.id.seekBarPresetting);
		// Example: a status text size of 60 px gives 15, and the countdown then sets 30.
		fontStatusSize = textViewStatus.getTextSize() / 4;
		linearLayoutFlow = findViewById(R.id.linearLayoutFlowCaption);
	}

	public void loadImage()
	{
		Valve valve = radioT650.getValve();
		// With no valve loaded, the image and its visibility are left as they were.
		if(valve == null) return;

		// A direct Kv setting hides the picture. INVISIBLE still keeps its space in the layout.
		imageViewValve.setVisibility(valve.isDirectKv ? View.INVISIBLE : View.VISIBLE);
		String str = valve.image.toLowerCase();

			// The image name is lowercased and looked up in assets. For example, image "Ab12"
			// becomes "ValveImages/ab12.png". A missing or unreadable file falls back to the
			// no_image drawable.
			String fileName = "ValveImages/"+str+".png";
        try {
			AssetManager am = getAssets();
            BufferedInputStream bis = new BufferedInputStream(am.open(fileName));
             Bitmap bmp = BitmapFactory.decodeStream(bis);
            imageViewValve.setImageBitmap(bmp);
            bis.close();
        }   catch(IOException e) {
            imageViewValve.setImageResource(R.drawable.no_image);
        }
}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(toString(), "on start");

		// Start the periodic polling of the device
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		// Removing first means repeated onStart calls never stack two chains. The first tick
		// follows after 100 ms.
		mHandler1s.postDelayed(mUpdateTimeTask, 100);

		// If Bluetooth was already on, the connection is set up here on the first start; if it was
		// off, setup waits for the REQUEST_ENABLE_BT result. The null check makes later starts
		// reuse the existing connection.
		if (bluetoothAdapter.isEnabled()) {
			if(bluetoothT650 == null) setupBluetooth();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(toString(), "on resume");

		if (bluetoothT650 != null) {
			if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) {
				// Restarts the connection object only when it is already connected.
				bluetoothT650.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(toString(), "on destroy");
		// Blocks the UI thread for 200 ms before shutting down. The order is: flush twice, stop if
		// connected, flush twice, then disconnect.
		SystemClock.sleep(200);
		if (bluetoothT650 != null) {
			bluetoothT650.flushBufferBle();
			bluetoothT650.flushBufferBle();
			// stop() is called only when connected. disconnect() is always called.
			if(bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) bluetoothT650.stop();
			bluetoothT650.flushBufferBle();
			bluetoothT650.flushBufferBle();
			bluetoothT650.disconnect();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Setting it to null makes readReply52 skip the beep for any reply delivered after
			// this point.
			mMediaPlayer = null;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		Log.d(toString(), "on pause");

        // Settings are saved every time the screen leaves the foreground, including when a
        // sub-activity opens over it.
        saveConfig();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(toString(), "on stop");
		// Polling pauses while the screen is hidden; onStart restarts it.
		mHandler1s.removeCallbacks(mUpdateTimeTask);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_measure, menu);
		MenuItem menuItem = menu.findItem(R.id.itemSetDirectKv);
		// The direct-assignment item takes its title from the current valve.
		menuItem.setTitle(radioT650.getValve().directAssignmentStr());
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The presetting item is enabled only when all three conditions hold: direct Kv is off,
		// the flag is set, and the valve has presetting. For example, with direct Kv on it stays
		// disabled whatever the other two say. Its visibility follows isSelectValveEnabled.
		boolean changePresettingEnabled = false;
		changePresettingEnabled = !radioT650.isDirectKv();
		changePresettingEnabled &= isChangePresettingEnabled;
		changePresettingEnabled &= radioT650.valveHasPresetting();

        MenuItem menuItem = menu.findItem(R.id.itemChangePresetting);
        menuItem.setEnabled(changePresettingEnabled);
        menuItem.setVisible(isSelectValveEnabled);
		// Each of these items is shown according to its own flag. FLOW mode keeps medium and
		// temperature; PRESSURE mode hides all four, and the presetting item as well. Scan, zero
		// setting and requested flow are not controlled by any flag.
		menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
		menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
		menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
		menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled);
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The focused view can be null. The cm methods called below do not read their view
		// argument.
		View view = getCurrentFocus();

		int id = item.getItemId();
		// Opens the device picker, the same as BTConnect. Its result is handled under
		// REQUEST_CONNECT_DEVICE.
		if (id == R.id.button_scan) {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
	}

	if (id == R.id.itemChangePresetting)
	{
		cmChangePresetting(view);
		return true;
	}

	if (id == R.id.itemSelectMedium)
		{
			cmSelectMedium(view);
			return true;
	}

	if (id == R.id.itemSelectValve) {
		cmSelectValve(view);
		return true;
	}

	if (id == R.id.itemSensorZeroSetting)
	{
		cmSenzorZeroSetting(view);
		return true;
	}

	if (id == R.id.itemSetDirectKv)
	{
		cmSetDirectKv(view);
		return true;
	}
	if (id == R.id.itemSetRequestedFlow)
	{
		cmSetRequestedFlow(view);
		return true;
	}

		if (id == R.id.itemSetTemperature) {
			cmSetTemperature(view);
			return true;
		}

		return(false);
	}

	void replyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.device_was_not_connected);
		builder.setMessage(R.string.would_you_like_to_continue_connecting);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				restConnecting = REST_CONNECTING;
				// Restarts the polling chain that the timer task left unposted when it showed this
				// dialog, or that onStart posted again meanwhile, and rearms the 20 s countdown.
				mHandler1s.removeCallbacks(mUpdateTimeTask);
				mHandler1s.postDelayed(mUpdateTimeTask, 2000);
                bluetoothT650.go();
			}
		});
		// Declining ends the activity, and onDestroy then closes the connection.
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});

		// Create the alert dialog using alert dialog builder
		AlertDialog dialog = builder.create();

		// Finally, display the alert dialog
		dialog.show();
	}

    void sendCommand()
    {
        // The counter goes up before sending, so the first zero-setting send shows "1x".
        countSendings++;
        switch (state) {
            case STATE_MEASURE:
				// In measure state the caption gets " *" while a request is outstanding. The next
				// 12-byte reply or the next send rewrites it from savedCaption.
				textViewCaption.setText(savedCaption);
                textViewCaption.append(" *");
                sendMeasure();
                break;

            case STATE_ZERO:
				// Zero state shows its progress in the status line. For example, the third send
				// with no reply shows "...: 3x".
				message(getString(R.string.sensor_zero_setting) + ": " + Integer.toString(countSendings) + "x");
				sendSensorZeroSetting();
				break;

        }

    }

    void message(String s)
    {
        // Single setter for the status line, shared by the timer, the handler and sendCommand.
        textViewStatus.setText(s);
    }

    boolean sendWriteMem() {
        byte b;

        // Počet bytů
        int cnt = writeMemLen;
        if (cnt >= EXTRA_MEM_SIZE) cnt = EXTRA_MEM_SIZE;
        byte bc = ubyte.set(cnt);
        ubyte.set(writeMemAddr);
        b = (byte) (bc + (ubyte.hilo() << 4));
        ubyte.set(writeMemAddr);

        fix12.command(fix12.CM_WRITE_MEM, b, ubyte.lo(), ubyte.hi(), fix12.buffer128);
        return(true);

    }

    boolean sendMeasure() {
		Log.d(toString(), "sendMeasure");

        // Returns false without sending when not connected; sendCommand does not use the return
        // value.
        if(bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
            return(false);
        }
        // Requests a full reading with all-zero arguments. The 52-byte reply is handled in
        // readReply52.
        fix12.command(fix12.CM_READ_ALL, (byte)0, (byte)0, (byte)0, null);
		Log.d(toString(), "sendMeasure" + " - > Write");

		return(true);
    }

    boolean sendSensorZeroSetting() {
		Log.d(toString(), "sendZero");

        if(bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
            return(false);
        }
        // The device's 12-byte reply echoes this command at index 3, which readReply12 checks for.
        fix12.command(fix12.CM_ZERO, (byte)0, (byte)0, (byte)0, null);
		Log.d(toString(), "sendZero" + " - > Write");

		return(true);
    }

	private void BTConnect() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		// The chosen address comes back to onActivityResult under REQUEST_CONNECT_DEVICE.
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	void readReply12(byte[] dataBuffer1) {
		// The caption is reset before the reply is checked, so a rejected reply also removes the "
		// *" marker.
		textViewCaption.setText(savedCaption);
		if(!fix12.response(dataBuffer1, 12)) return;

		switch (state) {
			case STATE_ZERO:
				// Only in zero state does an echo of CM_ZERO at index 3 move on to the next
				// zero-setting step. In measure state a 12-byte reply only resets the caption.
				if(dataBuffer1[3] == fix12.CM_ZERO) {
					cmSenzorZeroSettingNext();
				}
				break;

		}// end case
	}

	void readReply52(byte[] dataBuffer1) {
		// The beep is played before the CRC and decode checks are made.
		if (mMediaPlayer != null && isSound){ mMediaPlayer.start();}

		// If the CRC or the decode fails, the method returns and the screen keeps the previous
		// reading.
		if(!fix12.checkCrc(dataBuffer1, RadioT650.READ_ALL_CRC)) return;
		if(!radioT650.decodeBuffer(dataBuffer1)) return;

		textViewStatus.setText(radioT650.deviceInfoStr());
		// Red background while the device reports low battery, light grey otherwise.
		textViewStatus.setBackgroundColor(radioT650.deviceLoBat ? Color.RED : Color.LTGRAY);
		// Flow is recalculated after decoding, so the flow text below uses the new reading.
		radioT650.calculateFlow();

        buttonInfo.setVisibility(radioT650.valveFlowHasMessage() ? View.VISIBLE : View.GONE);

		textViewFlow.setText(radioT650.flowValueStrExt());

		textViewPressure.setText(radioT650.pressureValueStr());
        textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());

		// The first good reading enables the buttons that setupFirst disabled.
		buttonOk.setEnabled(true);
		buttonZeroSetting.setEnabled(true);
		buttonQuickRecord.setEnabled(true);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Quick-record results are ignored.
			case MESSAGE_GO_QUICK_RECORD:
				break;

			case REQUEST_CONNECT_DEVICE:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device MAC address
					String address = data.getExtras()
							.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

					// Arms the 20 s countdown. The timer task shows the retry dialog if no connection
					// is made in time.
					restConnecting = REST_CONNECTING;
					// Connection progress comes back as MESSAGE_STATE_CHANGE messages to mHandler.
					bluetoothT650.go(address);
				} else {
					// Cancelling the device picker shows a toast and ends the screen.
					Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
					finish();
				}
				break;

			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up the connection
					setupBluetooth();
				} else {
					// User did not enable Bluetooth or an error occurred
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case MESSAGE_GO_SELECT_VALVE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String manufacturer = data.getStringExtra(MANUFACTURER);
					// Reads "valve_file_str", the key that cmSelectValve sent, not VALVE_FILE.
					String valve_file = data.getStringExtra("valve_file_str");
					Integer connection_type = data.getIntExtra("connection_type", Valve.NO_CONNECTION_TYPE);
					String group = data.getStringExtra("group");
					// The choice is applied unless the manufacturer or the file name is an empty
					// string.
					boolean isok = !"".equals(manufacturer) && !"".equals(valve_file);
					if(isok) {
						radioT650.setManufacturerAndValve(manufacturer, valve_file);
						radioT650.setGroup(group);
						radioT650.setConnectionType(connection_type);
						refreshTexts();
					}
				}
				break;
			case MESSAGE_GO_CHANGE_PRESETTING:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The default is the current value, so a missing extra leaves the presetting
					// unchanged. Choosing a presetting switches direct Kv off.
					double presetting = data.getDoubleExtra(PRESETTING, radioT650.presettingValue());
					radioT650.setPresettingValue(presetting);
					radioT650.setIsDirectKv(false);
					refreshTexts();
				}
				break;
			case MESSAGE_GO_SELECT_MEDIUM:
				if (resultCode == Activity.RESULT_OK && data != null) {
					double concentration;
                    // The medium result also brings back a temperature, which is applied together
                    // with index and concentration.
                    int index = data.getIntExtra("index", radioT650.mediumIndex());
                    concentration = data.getDoubleExtra("concentration", radioT650.concentrationValue());
                    radioT650.setConcentrationValue(concentration);
					radioT650.setMediumIndex(index);
                    double temperature = data.getDoubleExtra("temperature", radioT650.temperatureValue());
                    radioT650.setTemperatureValue(temperature);
					refreshTexts();
				}
				break;
			case MESSAGE_GO_SET_DIRECT_KVCV:
				if (resultCode == Activity.RESULT_OK && data != null) {
					double kvcv = data.getDoubleExtra("kvcv", radioT650.directKvCv());
					radioT650.setDirectKvCv(kvcv);
					// Setting a direct Kv/Cv switches direct mode on; the presetting result
					// switches it off again.
					radioT650.setIsDirectKv(true);
					refreshTexts();
				}
				break;
			case MESSAGE_GO_SET_TEMPERATURE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					double temperature = data.getDoubleExtra("temperature", radioT650.temperatureValue());
                    radioT650.setTemperatureValue(temperature);
					refreshTexts();
                }
                break;

			case MESSAGE_GO_SET_REQUESTED_FLOW:
				if (resultCode == Activity.RESULT_OK && data != null) {
					double flow = data.getDoubleExtra("flow", radioT650.requestedFlowValue());
					radioT650.setRequestedFlowValue(flow);
					refreshTexts();
				}
				break;
		}
	}

	private void setupBluetooth() {
		// The null check makes repeated setup calls reuse the same connection object.
		if(bluetoothT650 == null) bluetoothT650 = new BluetoothT650(this, mHandler);
		// fix12 sends its commands through this connection.
		if(fix12 != null) fix12.setBluetooth(bluetoothT650);

        // Each setup call opens the device picker so the user can choose which device to connect.
        BTConnect();
	}

	//****************************************************************************************************************************************

	private void setupFirst() {

        // New model and command objects are created on every onCreate call, before anything reads
        // them.
        radioT650 = new RadioT650(this);
		fix12 = new Fix12();

        // Order of sources: valve defaults first, then saved preferences, then intent extras
        // below, so extras win over saved values.
        radioT650.loadValve();
        loadConfig();
        isSelectValveEnabled = true;
        isChangePresettingEnabled = true;
        isSelectMediumEnabled = true;
		isSetDirectKvEnabled = true;
		isSetTemperatureEnabled = true;

		// The valve is overridden only when both the manufacturer and the file extra are present.
		if (getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE))
		{
			String manufacturer = getIntent().getStringExtra(MANUFACTURER);
			String valve_file = getIntent().getStringExtra(VALVE_FILE);
			radioT650.setManufacturerAndValve(manufacturer, valve_file);
		}

		if (getIntent().hasExtra(PRESETTING))
		{
			double presetting = getIntent().getDoubleExtra(PRESETTING, radioT650.presettingValue());
			radioT650.setPresettingValue(presetting);
		}
		savedCaption = getString(R.string.measure);
		if (getIntent().hasExtra(CAPTION))
		{
			String caption = getIntent().getStringExtra(CAPTION);
			savedCaption = caption;
			textViewCaption.setText(caption);
		}
		if (getIntent().hasExtra(CAPTION2))
		{
			String caption2 = getIntent().getStringExtra(CAPTION2);
			textViewCaption2.setText(caption2);
			textViewCaption2.setVisibility(View.VISIBLE);
		}
		// The OK button appears only when the caller supplied button text. It stays disabled until
		// the first reading, so cmOk cannot return values before a measurement.
		if (getIntent().hasExtra(BUTTON_TEXT))
		{
			String button_text = getIntent().getStringExtra(BUTTON_TEXT);
			buttonOk.setText(button_text);
			buttonOk.setVisibility(View.VISIBLE);
			buttonOk.setEnabled(false);
		}
		// Zero setting and quick record also wait for the first good reading.
		buttonZeroSetting.setEnabled(false);
		buttonQuickRecord.setEnabled(false);

		if (getIntent().hasExtra(MEASURE)) {
			String measure = getIntent().getStringExtra(MEASURE);
			// FLOW mode hides the pressure views and stretches the flow caption layout to the
			// screen width minus 6 px, for example 1080 to 1074. Of the menu editors, only medium
			// and temperature stay available.
			if (measure.equals(FLOW)) {
				textViewPressure.setVisibility(View.GONE);
				textViewPressureCapt.setVisibility(View.GONE);
				textViewPressure.setWidth(1);
				textViewPressureCapt.setWidth(1);
				int width = Resources.getSystem().getDisplayMetrics().widthPixels;
				linearLayoutFlow.setMinimumWidth(width - 6);
				textViewTemperature.setVisibility(View.INVISIBLE);
				textViewTemperatureCapt.setVisibility(View.INVISIBLE);
				textViewMedium.setVisibility(View.INVISIBLE);
				textViewMediumCapt.setVisibility(View.INVISIBLE);
				seekBarPresetting.setVisibility(View.INVISIBLE);
				buttonQuickRecord.setVisibility(View.INVISIBLE);
				buttonZeroSetting.setVisibility(View.INVISIBLE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = true;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = true;
				textViewValveCapt.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				textViewPresettingCapt.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			// PRESSURE mode hides the flow views and turns off every menu editor tied to a flag.
			if (measure.equals(PRESSURE)) {
				textViewFlow.setVisibility(View.GONE);
				textViewFlowCapt.setVisibility(View.GONE);
				textViewFlow.setWidth(1);
				textViewFlowCapt.setWidth(1);
				textViewTemperature.setVisibility(View.INVISIBLE);
				textViewTemperatureCapt.setVisibility(View.INVISIBLE);
				textViewMedium.setVisibility(View.INVISIBLE);
				textViewMediumCapt.setVisibility(View.INVISIBLE);
				seekBarPresetting.setVisibility(View.INVISIBLE);
				buttonQuickRecord.setVisibility(View.INVISIBLE);
				buttonZeroSetting.setVisibility(View.INVISIBLE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = false;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = false;
				textViewValveCapt.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				textViewPresettingCapt.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
		}

		// Fills every view from the settings gathered above.
		refreshTexts();
	}

	//****************************************************************************************************************************************
	public void refreshTexts() {
		// Flow is recalculated first, so the text matches the current settings.
		radioT650.calculateFlow();
		textViewFlow.setText(radioT650.flowValueStrExt());
		textViewFlowCapt.setText(radioT650.flowCaptionStr());
		textViewPressure.setText(radioT650.pressureValueStr());
		textViewPressureCapt.setText(radioT650.pressureCaptionStr());
		textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());
		textViewValve.setText(radioT650.valveDescriptionStr());
		textViewPresetting.setText(radioT650.presettingStr());
		// The seek bar is only touched when presetting changes are allowed. In FLOW and PRESSURE
		// modes it stays invisible, as setupFirst left it.
		if(isChangePresettingEnabled) {
			seekBarPresetting.setProgress(radioT650.getPresettingPercent());
			seekBarPresetting.setVisibility(radioT650.valveHasPresetting() ? View.VISIBLE : View.INVISIBLE);
		}
		textViewMedium.setText(radioT650.mediumStr());
		loadImage();

		// The presetting and valve views get the touch colour only when they are enabled;
		// otherwise they get the plain value background.
		if(radioT650.valveHasPresetting() && isChangePresettingEnabled) {
			textViewPresetting.setEnabled(true);
			textViewPresetting.setBackgroundColor(getResources().getColor(R.color.colorValueTouch));
		}
		else {
			textViewPresetting.setEnabled(false);
			textViewPresetting.setBackgroundColor(getResources().getColor(R.color.colorValueBackgroud));
		}
		if(isSelectValveEnabled) {
			textViewValve.setEnabled(true);
			textViewValve.setBackgroundColor(getResources().getColor(R.color.colorValueTouch));
		}
		else {
			textViewValve.setEnabled(false);
			textViewValve.setBackgroundColor(getResources().getColor(R.color.colorValueBackgroud));
		}
	}

	public void loadConfig() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPref == null) return;

		String manufacturer = sharedPref.getString(MANUFACTURER, getString(R.string.default_manufacturer));
		// The default valve name from resources has each '@' replaced by a space.
		String valve = sharedPref.getString("valve", getString(R.string.default_valve).replace('@',' '));
		radioT650.setManufacturerAndValve(manufacturer, valve);

		int connectionType = sharedPref.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
		radioT650.setConnectionType(connectionType);

		String group = sharedPref.getString("group", getString(R.string.default_group));
		radioT650.setGroup(group);

		// Presetting and direct Kv are stored as floats and read back with getFloat.
		float presetting = sharedPref.getFloat("presetting", Valve.PRESETTING_DEFAULT);
		radioT650.setPresettingValue(presetting);
		boolean is_direct_kv = sharedPref.getBoolean("is_direct_kv", false);
		radioT650.setIsDirectKv(is_direct_kv);
		float direct_kv = sharedPref.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
		radioT650.setDirectKv(direct_kv);

		// Each string value is parsed in its own try block, so a bad value does not stop the rest.
		// For example, "pressure_unit" set to "abc" throws, and the unit RadioT650 already had is
		// kept.
		try {
			int unit = Integer.valueOf(sharedPref.getString("pressure_unit", "2"));
			radioT650.setPressureUnit(unit);
		} catch (Exception ignored) {
		}

		try {
			int unit = Integer.valueOf(sharedPref.getString("flow_unit", "5"));
			radioT650.setFlowUnit(unit);
		} catch (Exception ignored) {
		}

		try {
			int unit = Integer.valueOf(sharedPref.getString("temperature_unit", "0"));
			radioT650.setTemperatureUnit(unit);
		} catch (Exception ignored) {
		}

		try {
			int unit = Integer.valueOf(sharedPref.getString("T650_medium", "0"));
			radioT650.setMediumIndex(unit);
		} catch (Exception ignored) {
		}

		try {
			float number = Float.valueOf(sharedPref.getString("T650_concentration", "25") );
			radioT650.setConcentrationValue(number);
		} catch (Exception ignored) {
		}

		// Temperature and requested flow fall back to 20 and 0.0 if their stored text does not
		// parse.
		try {
			float number = Float.valueOf(sharedPref.getString("T650_temperature", "20") );
			radioT650.setTemperatureValue(number);
		} catch (Exception ignored) {
			radioT650.setTemperatureValue(Float.valueOf("20"));
		}

		try {
			float number = Float.valueOf(sharedPref.getString("T650_requested_flow", "0.0"));
			radioT650.setRequestedFlowValue(number);
		} catch (Exception ignored) {
			radioT650.setRequestedFlowValue(Float.valueOf("0.0"));
		}
		// The sound, unit, battery_type and flow_coefficient keys are only read here; saveConfig
		// does not write them.
		try {
			isSound = sharedPref.getBoolean("sound", true);
		} catch (Exception ignored) {
		}

		try {
			int number = Integer.valueOf(sharedPref.getString("battery_type", "0"));
			radioT650.setBatteryType(number);
		} catch (Exception ignored) {
		}

		try {
			int number = Integer.valueOf(sharedPref.getString("flow_coefficient", "0"));
			radioT650.setFlowCoefficient(number);
		} catch (Exception ignored) {
		}
	}

	public void saveConfig() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (editor == null) return;

        // Keys match loadConfig. Medium, concentration, temperature and requested flow are written
        // as strings because loadConfig parses them from strings.
        editor.putString(MANUFACTURER, radioT650.manufacturerStr());
        editor.putString("valve", radioT650.valveFileStr());
		editor.putInt("connection_type", radioT650.connectionType());
        editor.putString("group", radioT650.group());
        // The double is narrowed to float to match loadConfig's getFloat.
        editor.putFloat("presetting", (float) radioT650.presettingValue());
        editor.putBoolean("is_direct_kv", radioT650.isDirectKv());
        editor.putFloat("direct_kv", (float) radioT650.directKv());
        editor.putString("T650_medium", Integer.toString(radioT650.mediumIndex()));
        editor.putString("T650_concentration", Double.toString(radioT650.concentrationValue()));
		editor.putString("T650_temperature", Double.toString(radioT650.temperatureValue()));
		editor.putString("T650_requested_flow", Double.toString(radioT650.requestedFlowValue()));
        // commit writes to storage before returning.
        editor.commit();
    }

	private class seekBarPresettingListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user are handled, so the setProgress call in refreshTexts does not
			// loop back here.
			if (fromUser) {
				try {
					// Only the presetting and flow texts are updated here, not the whole screen.
					// Any exception is swallowed and the texts stay as they were.
					radioT650.setPresettingPercent(progress);
					radioT650.calculateFlow();
					textViewPresetting.setText(radioT650.presettingStr());
					textViewFlow.setText(radioT650.flowValueStrExt());
				} catch (Exception e) {
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	//****************************************************************************************************************************************

	public void clickOnConnect(View view) {
        // Handler for the connect button, which opens the device picker.
        BTConnect();
    }

	public void cmSelectValve(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectValveAct.class);
        // Sends the current valve choice so the picker can start from it. The result comes back
        // under MESSAGE_GO_SELECT_VALVE.
        bundle.putString(MANUFACTURER, radioT650.manufacturerStr());
        bundle.putString("valve_name", radioT650.valveName());
        bundle.putString("valve_file_str", radioT650.valveFileStr());
		bundle.putInt("connection_type", radioT650.connectionType());
		bundle.putString("group", radioT650.group());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
    }

    public void cmChangePresetting(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);
        bundle.putDouble(PRESETTING, radioT650.presettingValue());
        // The presetting limits of the current valve are passed along with the current value.
        bundle.putDouble("min_presetting", radioT650.minPresettingValue());
        bundle.putDouble("max_presetting", radioT650.maxPresettingValue());
        bundle.putString(MANUFACTURER, radioT650.manufacturerStr());
        bundle.putString("valve", radioT650.valveName());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    public void cmSelectMedium(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectMediumAct.class);
        // The current medium, concentration and temperature are passed in, and the result sets all
        // three.
        bundle.putDouble("concentration", radioT650.concentrationValue());
		bundle.putInt("medium_index", radioT650.mediumIndex());
		bundle.putDouble("temperature", radioT650.temperatureValue());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
    }

    public void cmSetDirectKv(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetDirectKvAct.class);
        // The current direct Kv/Cv value is passed with the valve's direct-assignment title and
        // value name.
        bundle.putDouble("kvcv", radioT650.directKvCv());
        bundle.putString("title", radioT650.directAssignmentStr());
        bundle.putString("name", radioT650.kvcvStr());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KVCV);
    }

    public void cmSetTemperature(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetTemperatureAct.class);
        bundle.putDouble("temperature", radioT650.temperatureValue());
        // The current temperature unit index and medium are passed along with the value.
        bundle.putInt("temperature_index", radioT650.TemperatureUnit());
		bundle.putInt("medium_index", radioT650.mediumIndex());
		intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);
    }

	public void cmSetRequestedFlow(View view) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SetRequestedFlowAct.class);
		bundle.putDouble("flow", radioT650.requestedFlowValue());
		// The flow unit index goes under the key "flow_Index".
		bundle.putInt("flow_Index", radioT650.FlowUnit());
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_SET_REQUESTED_FLOW);
	}

	public void cmOk(View view) {
        Intent intent = new Intent();
		// Returns the chosen valve, the presetting and the last reading to whoever started this
		// screen. setResult must come before finish.
		intent.putExtra("manufacturer", radioT650.manufacturerStr());
		intent.putExtra("valve_file",radioT650.valveFileStr());
		intent.putExtra("presetting",radioT650.presettingValue());
		intent.putExtra("pressure",radioT650.pressureValue());
		intent.putExtra("flow",radioT650.flowValue());
		intent.putExtra("temperature",radioT650.temperatureValue());
        setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void cmInfo(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// valveFlowMessage returns a string resource id, which getString turns into text.
		builder.setMessage(getString(radioT650.valveFlowMessage()));
		builder.setTitle(getString(R.string.info));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.ok), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void cmQuickRecord(View view) {
        // The button is disabled and enabled again within this same call. The quick-record result
        // is ignored by onActivityResult.
        buttonQuickRecord.setEnabled(false);
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, QuickRecordAct.class);
        bundle.putDouble("pressure", radioT650.pressureValue());
        bundle.putDouble("flow", radioT650.flowValue());
        bundle.putString("manufacturer", radioT650.manufacturerStr());
        bundle.putString("valve", radioT650.valveFileStr());
		bundle.putInt("connection_type", radioT650.connectionType());
		bundle.putDouble("presetting", radioT650.presettingValue());
        bundle.putBoolean("is_direct_kv", radioT650.isDirectKv());
        bundle.putDouble("direct_kv", radioT650.directKv());
        intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_QUICK_RECORD);
		refreshTexts();
        buttonQuickRecord.setEnabled(true);
	}

	public void cmSenzorZeroSetting(View view)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sensor_zero_setting1));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.t650close64);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
				// Only OK switches to zero mode; cancelling leaves measuring as it was. The next
				// timer tick sends CM_ZERO, and sending repeats every 2 s until the device echoes
				// it.
				state = STATE_ZERO;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
    private void cmSenzorZeroSettingNext() {
		// State goes back to measuring before the dialog opens, so polling requests readings again
		// while the dialog is showing.
		state = STATE_MEASURE;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sensor_zero_setting2));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.t650open64);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            	cmSenzorZeroSettingFinal();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
   	}

    private void cmSenzorZeroSettingFinal() {
    }
}
