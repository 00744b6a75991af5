/*
 * Carries command frames to the device over a Bluetooth LE GATT link and turns its notifications
 * back into whole replies for a Handler. go() opens the connection, and the callback discovers the
 * service. It then turns notifications on by writing the client configuration descriptor, and only
 * when that write succeeds does it report STATE_CONNECTED. write() splits a frame into 20-byte
 * packets queued in packetsToWrite and sends them one at a time, with each onCharacteristicWrite
 * releasing the next. A 12-byte command frame sets replyLength, and received() collects notified
 * bytes until that many have arrived, then posts them as one MESSAGE_READ.
 */
package cz.peltetix.android.T650;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth LE link to the T650: a serial service with one characteristic that takes the
 * written frames and notifies the replies. Replies are gathered from the notifications until they
 * are whole and handed to the Handler in one MESSAGE_READ.
 */
public class BluetoothT650 {
    private static final String TAG = "BluetoothT650";

    /**
     * The service and characteristic carry the serial data; CLIENT_CONFIG_UUID is the standard
     * client characteristic configuration descriptor, and writing it makes the device send
     * notifications.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // States reported with MESSAGE_STATE_CHANGE, as MeasureAct reads them
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Bytes in one write and one notification of the link.
     */
    private static final int BLE_PACKET = 20;

    /**
     * Reply lengths in bytes: a plain reply is 12, a READ_ALL reply 52 and a READ_128 reply
     * Fix12.bytesInResponse; in write(), the command code in byte 3 of a frame picks among them.
     */
    private static final int REPLY_FRAME = 12;
    private static final int REPLY_READ_ALL = 52;
    private static final int REPLY_READ_128 = Fix12.bytesInResponse;
    private static final byte CM_READ_ALL = 33;
    private static final byte CM_READ_128 = 34;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private String lastAddress;
    private int state = STATE_NONE;

    /**
     * Packets still waiting to go out; writing is true while one is in flight, so write() starts
     * the chain only when it is idle.
     */
    private final List<byte[]> packetsToWrite = new ArrayList<byte[]>();
    private boolean writing = false;

    /**
     * Holds the notified bytes of the reply being gathered; bytes past 1024 are dropped.
     * replyLength is how many bytes make the reply whole, as set by the last command written.
     */
    private final byte[] bufferBle = new byte[1024];
    private int bufferBleLength = 0;
    private int replyLength = REPLY_FRAME;

    public BluetoothT650(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Posts the new state in arg1 of MESSAGE_STATE_CHANGE, which is how listeners learn of
     * connecting, connected and none.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(MainAct.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Connects to the device with the given address.
     */
    public synchronized void go(String address) {
        // Remembers the address for go() without arguments, then closes any previous link, so
        // events from the old client fail the g != gatt check in the callback.
        lastAddress = address;
        disconnect();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        setState(STATE_CONNECTING);
        sendText(MainAct.MESSAGE_DEVICE_NAME, MainAct.DEVICE_NAME, device.getName());
        // autoConnect false makes a direct attempt; the outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Connects again to the last device.
     */
    public synchronized void go() {
        if (lastAddress != null) go(lastAddress);
    }

    /**
     * Listens anew on a connected link: forgets what was received and turns the notifications on.
     */
    public synchronized void start() {
        // Drops any partial reply so the next notification starts a new one; notifications are
        // switched on only once service discovery has found the characteristic.
        flushBufferBle();
        if (gatt != null && characteristic != null)
            gatt.setCharacteristicNotification(characteristic, true);
    }

    /**
     * Breaks the connection; the link reports the state when it is down.
     */
    public synchronized void stop() {
        // The client stays open; onConnectionStateChange then reports STATE_NONE, and go() or
        // disconnect() closes it.
        if (gatt != null) gatt.disconnect();
    }

    /**
     * Closes the link for good.
     */
    public synchronized void disconnect() {
        // Unlike setState, this sets the state directly and posts no message.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        characteristic = null;
        packetsToWrite.clear();
        writing = false;
        state = STATE_NONE;
    }

    /**
     * Forgets the bytes received so far.
     */
    public synchronized void flushBufferBle() {
        bufferBleLength = 0;
    }

    /**
     * Sends len bytes of data in packets of the link. A 12-byte command frame also tells how long
     * its reply is: 52 bytes for READ_ALL, a frame with its memory block for READ_128, else a
     * frame.
     */
    public synchronized void write(byte[] data, int len) {
        if (gatt == null || characteristic == null) return;
        // A write counts as a command only if it is exactly 12 bytes and starts with 0xA5; any
        // other write leaves replyLength as it was.
        if (len == REPLY_FRAME && data[0] == (byte) 0xA5) {
            if (data[3] == CM_READ_ALL) replyLength = REPLY_READ_ALL;
            else if (data[3] == CM_READ_128) replyLength = REPLY_READ_128;
            else replyLength = REPLY_FRAME;
        }
        // For example, a 25-byte write becomes two packets: bytes 0 to 19 and 20 to 24.
        for (int i = 0; i < len; i += BLE_PACKET)
            packetsToWrite.add(Arrays.copyOfRange(data, i, Math.min(len, i + BLE_PACKET)));
        // While a packet is in flight, new packets wait; onCharacteristicWrite sends them.
        if (!writing) writeNextPacket();
    }

    private synchronized void writeNextPacket() {
        // writing stays true until the queue empties; a closed link ends the chain.
        writing = !packetsToWrite.isEmpty() && gatt != null;
        if (writing)
            gatt.writeCharacteristic(characteristic, packetsToWrite.remove(0),
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private synchronized void received(byte[] value) {
        for (byte b : value)
            if (bufferBleLength < bufferBle.length) bufferBle[bufferBleLength++] = b;
        // Once replyLength bytes are in, the first replyLength go out and the buffer empties, so
        // any surplus in that notification is lost. For example, a 52-byte READ_ALL reply arrives
        // as 20, 20 and 12 bytes and is posted after the third.
        if (bufferBleLength >= replyLength) {
            byte[] reply = Arrays.copyOf(bufferBle, replyLength);
            bufferBleLength = 0;
            handler.obtainMessage(MainAct.MESSAGE_READ, reply.length, -1, reply).sendToTarget();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Ignores events from any client but the current one.
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The connection is not reported yet; STATE_CONNECTED waits for discovery and the
                // descriptor write.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "disconnected");
                setState(STATE_NONE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Without the service, the state stays CONNECTING and only a toast tells the user.
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                sendText(MainAct.MESSAGE_TOAST, MainAct.TOAST, "T650 service not found");
                return;
            }
            characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // This enables delivery on the phone only; the descriptor write asks the device itself
            // to notify.
            g.setCharacteristicNotification(characteristic, true);
            g.writeDescriptor(characteristic.getDescriptor(CLIENT_CONFIG_UUID),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves the state at CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) setState(STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Each finished write sends the next queued packet, whatever its status.
            writeNextPacket();
        }

        // The newer platforms call this overload with the value; older ones call the one below,
        // which reads the value from the characteristic. Both feed received().
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }
    };
}
