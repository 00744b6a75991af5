// The plug of the T650 stand-in (T650StandIn) into Robolectric's Bluetooth and media shadows:
// a scan finds the stand-in, connectGatt to its address links to it, and what the app writes to
// its characteristic goes to the stand-in, whose replies come back as notifications of at most
// 20 bytes. Every callback is posted to the main Looper, as a real stack delivers it later;
// tests run them with shadowOf(getMainLooper()).idle(). MediaPlayer.create() always succeeds.
// The shadows are named in src/test/resources/robolectric.properties.
package cz.peltetix.android.T650.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class T650Plug {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int NOTIFICATION_SIZE = 20;

    private T650Plug() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A scan finds the stand-in (unless it is off). */
    @Implements(BluetoothLeScanner.class)
    public static class LeScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            if (T650StandIn.off) return;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(T650StandIn.address);
            ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
            post(() -> {
                if (getScanCallbacks().contains(callback)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    /** The device at the stand-in's address has its name, and connectGatt to it links to it. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        private boolean isT650() {
            return device.getAddress().equalsIgnoreCase(T650StandIn.address);
        }

        @Implementation
        @Override
        protected String getName() {
            String name = super.getName();
            return isT650() ? T650StandIn.name : name;
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
            if (isT650()) ((Gatt) Shadow.extract(gatt)).open();
            return gatt;
        }
    }

    /** A GATT link to the stand-in: one service, one characteristic, its client config descriptor. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt gatt;
        private BluetoothGattCharacteristic characteristic;
        private boolean notifying;
        private boolean closed;

        void open() {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            addDiscoverableService(service);
            allowCharacteristicNotification(characteristic);
            if (T650StandIn.off) return; // never connects
            T650StandIn.newLink();
            later(() -> notifyConnection(T650StandIn.address));
        }

        /** Posts r to the main Looper; it does nothing once the app has closed this client. */
        private void later(Runnable r) {
            post(() -> {
                if (!closed) r.run();
            });
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            if (!isConnected()) return false;
            later(super::discoverServices);
            return true;
        }

        @Implementation
        @Override
        protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            if (!isConnected()) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            later(() -> {
                if (descriptor.getUuid().equals(CLIENT_CONFIG)) {
                    notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                super.writeDescriptor(descriptor, value);
            });
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
            if (!isConnected()) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            byte[] bytes = value.clone();
            later(() -> {
                super.writeCharacteristic(ch, bytes, writeType);
                byte[] reply = T650StandIn.receive(bytes);
                for (int i = 0; notifying && i < reply.length; i += NOTIFICATION_SIZE) {
                    byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + NOTIFICATION_SIZE));
                    later(() -> getGattCallback().onCharacteristicChanged(gatt, characteristic, part));
                }
            });
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected void disconnect() {
            later(() -> notifyDisconnection(T650StandIn.address));
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            super.close();
        }
    }

    /**
     * Starts each test with a fresh stand-in. Robolectric runs no @Resetter of a shadow that is named
     * only in robolectric.properties, but it calls Application.onCreate() before every test.
     */
    @Implements(Application.class)
    public static class App extends ShadowApplication {
        @Implementation
        protected void onCreate() {
            reset();
        }

        @Resetter
        public static void reset() {
            T650StandIn.reset();
        }
    }

    /** Every MediaPlayer data source is known to be playable, so MediaPlayer.create() never returns null. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Override
        public void doSetDataSource(DataSource source) {
            if (getMediaInfo(source) == null) addMediaInfo(source, new MediaInfo(1000, 0));
            super.doSetDataSource(source);
        }
    }
}
