/*
 * Bridges Android's Bluetooth LE stack to native code. Native code calls the static methods to
 * start scans, connect and issue GATT requests, and every platform result comes back through one
 * of the native methods. Scan and GATT callbacks can arrive on any platform thread, so they are
 * packed into Event objects and sent to bleHandler, which unpacks them on the main thread and
 * calls the matching native method. Characteristics are addressed by an int handle taken from
 * their UUID, and onServicesDiscovered fills the shared characteristics map that reads, writes and
 * notification requests look up, so service discovery has to finish before those calls. All state
 * is static and shared: the adapter, the current device and GATT connection, the scanning and
 * ready flags, and the permission list chosen once by SDK level; init must run first, while
 * MainActivity.instance is set.
 */
package com.caltanex;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BTDriver {
    /**
     * Descriptor looked up on each characteristic by setCharacteristicNotification; writing it
     * turns notifications or indications on or off on the remote side.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set by init; startScan and connect read it, so they rely on init having found an adapter.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect to the device at the requested address; getBondState returns -1 while it is
     * null.
     */
    private static BluetoothDevice device;
    /**
     * Replaced on each connect and not cleared here; the request methods skip their work while it
     * is null, and onServicesDiscovered reads services from it rather than from its own gatt
     * argument.
     */
    private static BluetoothGatt bluetoothGatt;
    /**
     * Handle from extractIntegerFromUuid to characteristic, filled by onServicesDiscovered;
     * entries are added or overwritten, never removed.
     */
    private static HashMap<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /**
     * Guards startScan and stopScan against repeats; it changes when the request is made, before
     * the posted scan call runs.
     */
    private static boolean scanning = false;
    /**
     * Becomes true once the adapter is known to be on; after that init calls cbInit at once and a
     * later STATE_ON broadcast restarts scanning instead of calling cbInit again.
     */
    private static boolean ready = false;
    /**
     * Keeps repeated init calls from registering the adapter-state receiver more than once.
     */
    private static boolean receiverRegistered = false;
    /**
     * Every entry must be granted for checkPermissions to pass; the same array goes to
     * requestPermissions as-is.
     */
    private static String[] permissions = null;

    /**
     * Called once the adapter is on, from init or from the STATE_ON broadcast.
     */
    private static native void cbInit();

    private static native void cbRequestLocationPermission(final boolean gpsEnabled);

    /**
     * deviceUuid receives the hardware address from the scan result, and deviceName is never null
     * because a missing name is sent as an empty string.
     */
    private static native void onDeviceDiscovered(final String deviceUuid, final String deviceName);

    private static native void onServicesDiscovered(final int status);

    private static native void onCharacteristicRead(final int handle, final byte[] data, final int status);

    private static native void onCharacteristicWrite(final int handle, final int status);

    /**
     * status is always 0 here, because the changed-value callback leaves Event.operationStatus at
     * its default.
     */
    private static native void onCharacteristicChanged(final int handle, final byte[] data, final int status);

    /**
     * Called straight from the posted main-thread tasks when the platform refuses a read, write or
     * notification request, not through bleHandler.
     */
    private static native void onConnectionInvalidated();

    private static native void onReadRemoteRssi(final int rssi, final int status);

    private static native void onMtuChanged(final int mtu, final int status);

    private static native void onDescriptorWrite(int handle, boolean enableNotification, boolean enableIndication, int status);

    /**
     * newState is one of the ISC_DRIVERS_BT_CONN_STATE codes, or -1 for a platform state
     * translateConnState does not map.
     */
    private static native void onConnectionStateChanged(final int newState, final int status);

    static {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist as runtime permissions only from Android 12
        // (S) on, so only that branch lists them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }
    }

    /**
     * Handle for a characteristic is the top 32 bits of its UUID: for
     * 00002a37-0000-1000-8000-00805f9b34fb the shift leaves 0x00002a37, so the handle is 10807. A
     * first UUID hex digit of 8 or more gives a negative handle, and characteristics that share
     * those 32 bits get the same handle.
     */
    private static int extractIntegerFromUuid(BluetoothGattCharacteristic characteristic) {
        return (int)(characteristic.getUuid().getMostSignificantBits() >> 32);
    }

    /**
     * Carries one platform callback to bleHandler; type picks which other fields are filled, and
     * the rest keep Java defaults (0 or null).
     */
    static class Event {
        public int type;

        // EVENT_CONNECTION_STATE_CHANGE
        public int newState;
        // EVENT_SERVICES_DISCOVERED
        // EVENT_CHARACTERISTIC_READ
        // EVENT_CHARACTERISTIC_WRITE
        // EVENT_READ_REMOTE_RSSI
        // EVENT_MTU_UPDATE
        // EVENT_DESCRIPTOR_WRITE
        public int operationStatus;

        // EVENT_CHARACTERISTIC_READ
        // EVENT_CHARACTERISTIC_WRITE
        // EVENT_CHARACTERISTIC_CHANGED
        public BluetoothGattCharacteristic characteristic;
        /**
         * A copy of the characteristic value taken in the callback, so later changes to the
         * characteristic's value array do not alter a queued event.
         */
        public byte[] data;

        // EVENT_DEVICE_DISCOVERED
        public String deviceName;
        /**
         * Filled from BluetoothDevice.getAddress(); connect takes the same kind of address string.
         */
        public String deviceUuid;

        // EVENT_READ_REMOTE_RSSI
        public int rssi;

        // EVENT_MTU_UPDATE
        public int mtu;

        // EVENT_DESCRIPTOR_WRITE
        public BluetoothGattDescriptor descriptor;
    }

    /**
     * These type codes travel only between the callbacks and bleHandler; they are never passed to
     * native code.
     */
    private static final int EVENT_CONNECTION_STATE_CHANGE = 0;
    private static final int EVENT_SERVICES_DISCOVERED = 2;
    private static final int EVENT_CHARACTERISTIC_READ = 3;
    private static final int EVENT_CHARACTERISTIC_WRITE = 4;
    private static final int EVENT_CHARACTERISTIC_CHANGED = 5;
    private static final int EVENT_DESCRIPTOR_WRITE = 6;
    private static final int EVENT_READ_REMOTE_RSSI = 7;
    private static final int EVENT_MTU_UPDATE = 8;
    private static final int EVENT_DEVICE_DISCOVERED = 9;

    /**
     * Bound to the main looper, so the native callbacks below run on the main thread one at a
     * time, in the order the messages were sent.
     */
    private static final Handler bleHandler = new Handler(Looper.getMainLooper(), (Message msg) -> {
        Event event = (Event)msg.obj;
        // Events without a characteristic get handle -1; only the read, write, changed and
        // descriptor-write cases pass it on.
        final int handle = event.characteristic != null ? extractIntegerFromUuid(event.characteristic) : -1;

        switch (event.type) {
            case EVENT_CONNECTION_STATE_CHANGE:
                onConnectionStateChanged(event.newState, event.operationStatus);
                break;
            case EVENT_SERVICES_DISCOVERED:
                onServicesDiscovered(event.operationStatus);
                break;
            case EVENT_CHARACTERISTIC_READ:
                onCharacteristicRead(handle, event.data, event.operationStatus);
                break;
            case EVENT_CHARACTERISTIC_WRITE:
                onCharacteristicWrite(handle, event.operationStatus);
                break;
            case EVENT_CHARACTERISTIC_CHANGED:
                onCharacteristicChanged(handle, event.data, event.operationStatus);
                break;
            case EVENT_DESCRIPTOR_WRITE:
                // The flags tell whether the written value enables notifications or indications.
                // Both are false after a disable.
                onDescriptorWrite(handle,
                        Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, event.descriptor.getValue()),
                        Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, event.descriptor.getValue()),
                        event.operationStatus);
                break;
            case EVENT_READ_REMOTE_RSSI:
                onReadRemoteRssi(event.rssi, event.operationStatus);
                break;
            case EVENT_MTU_UPDATE:
                onMtuChanged(event.mtu, event.operationStatus);
                break;
            case EVENT_DEVICE_DISCOVERED:
                onDeviceDiscovered(event.deviceUuid, event.deviceName);
                break;
        }
        
        // Returning true marks the message as handled by this callback.
        return true;
    });

    /**
     * Maps the four BluetoothProfile states to codes 10 to 13, e.g. STATE_CONNECTED becomes 12;
     * any other value returns -1.
     */
    private static int translateConnState(int rawConnState) {
        switch (rawConnState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return ISC_DRIVERS_BT_CONN_STATE_DISCONNECTED;
            case BluetoothProfile.STATE_CONNECTING:
                return ISC_DRIVERS_BT_CONN_STATE_CONNECTING;
            case BluetoothProfile.STATE_CONNECTED:
                return ISC_DRIVERS_BT_CONN_STATE_CONNECTED;
            case BluetoothProfile.STATE_DISCONNECTING:
                return ISC_DRIVERS_BT_CONN_STATE_DISCONNECTING;
        }
        return -1;
    }

    /**
     * Registered by init on the application context; only STATE_ON is acted on, every other
     * adapter state is ignored.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // The first STATE_ON completes the enable() started by init, so native
                        // init runs now; later ones restart the LE scan, which covers the enable()
                        // started by startScan.
                        if (!ready) {
                            ready = true;
                            cbInit();
                        } else {
                            startScanCont();
                        }
                        break;
                }
            }
        }
    };

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results are dropped while any listed permission is missing.
            if (!checkPermissions()) {
                return;
            }

            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;
            event.type = EVENT_DEVICE_DISCOVERED;
            event.deviceName = result.getDevice().getName();
            // getName is null for a device whose name is unknown; an empty string keeps the native
            // side from receiving null.
            if (event.deviceName == null) {
                event.deviceName = "";
            }
            event.deviceUuid = result.getDevice().getAddress();

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Failures are only logged; no native callback is made.
            Log.e("INTUY", "BTDriver: Scanning failed with errorCode: " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            // Each batched result goes through onScanResult, so it gets the same permission check
            // and one discovery event per result; the callbackType passed there is not read.
            for (ScanResult sr : results) {
                onScanResult(0, sr);
            }
        }
    };

    private static final BluetoothGattCallback bluetoothGattCallback  = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;
            event.type = EVENT_CONNECTION_STATE_CHANGE;
            event.operationStatus = status;
            // The state is translated here to the driver's codes; status passes through as the
            // platform's GATT status.
            event.newState = translateConnState(newState);

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;
            event.type = EVENT_READ_REMOTE_RSSI;
            event.operationStatus = status;
            event.rssi = rssi;

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Message msg = Message.obtain();
            Event event = new Event();

            // operationStatus is not set, so it stays 0 for this event type.
            event.type = EVENT_CHARACTERISTIC_CHANGED;
            event.characteristic = characteristic;
            // Copying on the callback thread captures the value of this notification; the
            // characteristic object is shared and its value can change before the main thread
            // handles the event.
            byte[] valueCopy = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, valueCopy, 0, characteristic.getValue().length);
            event.data = valueCopy;

            msg.obj = event;

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;
            event.type = EVENT_DESCRIPTOR_WRITE;
            event.operationStatus = status;
            // The descriptor object is kept, not a copy of its value; bleHandler reads getValue()
            // when it runs to tell enable-notification, enable-indication or disable apart.
            event.descriptor = descriptor;
            // The handle comes from the owning characteristic, so native code sees the same handle
            // it passed to setCharacteristicNotification.
            event.characteristic = descriptor.getCharacteristic();

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Handles are stored before the event is sent, so when native onServicesDiscovered
            // runs, reads and writes can already look them up; the event is sent even when storing
            // fails.
            if (bluetoothGatt != null) {
                Collection<BluetoothGattService> services = bluetoothGatt.getServices();

                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> foundCharacteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : foundCharacteristics) {
                        // A later characteristic with the same handle replaces the earlier one in
                        // the map.
                        final int handle = extractIntegerFromUuid(characteristic);
                        characteristics.put(handle, characteristic);
                    }
                }
            } else {
                Log.e("INTUY", "Unable to store characteristics handles. bluetoothGatt is null");
            }

            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;

            event.operationStatus = status;
            event.type = EVENT_SERVICES_DISCOVERED;

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Message msg = Message.obtain();

            // Same copy as for changed values, done before the event is queued.
            byte[] valueCopy = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, valueCopy, 0, characteristic.getValue().length);

            Event event = new Event();
            event.type = EVENT_CHARACTERISTIC_READ;
            event.operationStatus = status;
            event.data = valueCopy;
            event.characteristic = characteristic;
            msg.obj = event;

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;

            // Only the characteristic is kept; native code gets its handle and the status, not the
            // written bytes.
            event.characteristic = characteristic;
            event.operationStatus = status;
            event.type = EVENT_CHARACTERISTIC_WRITE;

            bleHandler.sendMessage(msg);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Message msg = Message.obtain();
            Event event = new Event();

            msg.obj = event;

            event.operationStatus = status;
            event.mtu = mtu;
            event.type = EVENT_MTU_UPDATE;

            bleHandler.sendMessage(msg);
        }

    };

    /**
     * Safe to call again: once ready is true it only repeats cbInit.
     */
    public static void init() {
        if (ready) {
            cbInit();
            return;
        }

        // Without an activity there is no context for the receiver, the adapter or the dialog, so
        // init returns and ready stays false.
        if (MainActivity.instance == null) {
            return;
        }

        IntentFilter btChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered once, on the application, before the adapter check, so the
        // adapter turning on later reaches cbInit through onReceive.
        if (!receiverRegistered) {
            MainActivity.instance.getApplicationContext().registerReceiver(receiver, btChangedFilter);
            receiverRegistered = true;
        }

        bluetoothAdapter = ((BluetoothManager)MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // With no adapter, bluetoothAdapter stays null, ready stays false and cbInit is never
        // called; the dialog tells the user.
        if (bluetoothAdapter == null) {
            Log.e("INTUY", "Bluetooth not available on this device. Unable to obtain adapter");

            new AlertDialog.Builder(MainActivity.instance)
                    .setTitle("Bluetooth not available.")
                    .setMessage("Bluetooth is not available on this device. The app cannot connect to the device.")
                    .show();
            return;
        }

        // enable() is asynchronous. Its completion arrives as STATE_ON in the receiver. An adapter
        // that is already on sends no STATE_ON, so native init runs here.
        if (!bluetoothAdapter.isEnabled() && checkPermissions()) {
            // With the adapter off and a permission missing, neither branch runs: ready stays
            // false until a later init call or a STATE_ON broadcast.
            bluetoothAdapter.enable();
        } else if (bluetoothAdapter.isEnabled()) {
            ready = true;
            cbInit();
        }
    }

    /**
     * Stops at the first permission not granted; the static block always fills at least four
     * entries. MainActivity.instance must be set.
     */
    private static boolean checkPermissions() {
        for (String permission : permissions) {
            if (MainActivity.instance.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return  false;
            }
        }

        return true;
    }

    public static void requestLocationPermission() {
        if (!checkPermissions()) {
            // The request code identifies this request in the activity's permission result;
            // onLocationPermissionGranted passes the outcome on through the same native callback.
            MainActivity.instance.requestPermissions(permissions,
                    123456);  //request id
        } else {
            // Everything is already granted, so native code is told at once, along with the
            // location-services flag.
            cbRequestLocationPermission(getLocationServicesEnabled());
        }
    }

    /**
     * Any location mode other than off counts as enabled, not only GPS; a missing setting is
     * logged and counts as disabled.
     */
    private static boolean getLocationServicesEnabled() {
        boolean isGpsEnabled = false;

        try {
            int locationMode = Settings.Secure.getInt(MainActivity.instance.getContentResolver(), Settings.Secure.LOCATION_MODE);

            if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                isGpsEnabled = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return isGpsEnabled;
    }

    /**
     * A denied request reports false without reading the setting, so native code cannot tell a
     * denial from location services being off.
     */
    public static void onLocationPermissionGranted(boolean granted) {
        boolean isGpsEnabled = false;

        if (granted) {
            isGpsEnabled = getLocationServicesEnabled();
        }

        cbRequestLocationPermission(isGpsEnabled);
    }

    public static void startScan() {
        if (scanning) {
            return;
        }

        // Set before the scan actually starts, so a second call while enable() is pending returns
        // early.
        scanning = true;

        // When the adapter is off and can be enabled, the scan starts later from the receiver's
        // STATE_ON branch, which only happens once ready is true; before that, STATE_ON calls
        // cbInit instead.
        if (!bluetoothAdapter.isEnabled() && checkPermissions()) {
            bluetoothAdapter.enable();
        } else {
            startScanCont();
        }
    }

    /**
     * Posted to the main thread, where adapter, scanner and permissions are checked again;
     * getBluetoothLeScanner is null while the adapter is off, and then nothing starts.
     */
    private static void startScanCont() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && checkPermissions()) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        });
    }

    public static void stopScan() {
        if (!scanning) {
            return;
        }

        // Cleared at once, so a startScan right after stopScan is accepted before the stop runs;
        // the posted tasks then run in order, stop before start.
        scanning = false;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && checkPermissions()) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        });
    }

    public static void connect(String address) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!checkPermissions()) {
                return;
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE for
            // dual-mode devices; all results arrive through bluetoothGattCallback.
            bluetoothGatt = device.connectGatt(MainActivity.instance, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        });
    }

    /**
     * Bond, connection-state and priority codes together use 10 to 19 with no overlaps.
     */
    private static final int ISC_DRIVERS_BT_BOND_NONE = 14;
    private static final int ISC_DRIVERS_BT_BOND_BONDING = 15;
    private static final int ISC_DRIVERS_BT_BOND_BONDED = 16;

    private static final int ISC_DRIVERS_BT_CONN_STATE_DISCONNECTED = 10;
    private static final int ISC_DRIVERS_BT_CONN_STATE_CONNECTING = 11;
    private static final int ISC_DRIVERS_BT_CONN_STATE_CONNECTED = 12;
    private static final int ISC_DRIVERS_BT_CONN_STATE_DISCONNECTING = 13;

    /**
     * Returns -1 with no device yet, with a permission missing, or for a bond state not listed.
     */
    public static int getBondState() {
        if (device == null) {
            return -1;
        }

        if (!checkPermissions()) {
            return -1;
        }

        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                return ISC_DRIVERS_BT_BOND_BONDING;
            case BluetoothDevice.BOND_BONDED:
                return ISC_DRIVERS_BT_BOND_BONDED;
            case BluetoothDevice.BOND_NONE:
                return ISC_DRIVERS_BT_BOND_NONE;
        }

        return -1;
    }


    /**
     * Asks BluetoothManager for the GATT state of the current device and maps it with
     * translateConnState; -1 when a permission is missing.
     */
    private static int getConnState() {
        if (!checkPermissions()) {
            return -1;
        }

        int rawConnState = ((BluetoothManager)MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(device, BluetoothProfile.GATT);

       return translateConnState(rawConnState);
    }

    /**
     * Only starts the teardown; the end arrives through onConnectionStateChange as the
     * disconnected code, and bluetoothGatt stays set.
     */
    public static void disconnect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt != null && checkPermissions()) {
                bluetoothGatt.disconnect();
            }
        });
    }

    /**
     * Releases the GATT client; no further callbacks arrive for it, though the field still refers
     * to it.
     */
    public static void close() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt != null && checkPermissions()) {
                bluetoothGatt.close();
            }
        });
    }

    /**
     * The agreed MTU arrives later through onMtuChanged as EVENT_MTU_UPDATE and can be smaller
     * than the one requested.
     */
    public static void requestMtu(int mtu) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt != null && checkPermissions()) {
                bluetoothGatt.requestMtu(mtu);
            }
        });
    }

    /**
     * On completion, onServicesDiscovered fills characteristics before native code hears of it.
     */
    public static void discoverServices() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt != null && checkPermissions()) {
                bluetoothGatt.discoverServices();
            }
        });
    }

    /**
     * The value arrives later through onReadRemoteRssi as EVENT_READ_REMOTE_RSSI.
     */
    public static void readRemoteRssi() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt != null && checkPermissions()) {
                bluetoothGatt.readRemoteRssi();
            }
        });
    }

    public static void writeCharacteristic(int handle, byte[] data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bluetoothGatt == null) {
                return;
            }

            // The handle has to come from a completed discovery, since it is only looked up here.
            BluetoothGattCharacteristic characteristic = characteristics.get(handle);
            characteristic.setValue(data);

            // A false return means the request was not queued; native code is then told through
            // onConnectionInvalidated instead of a write callback.
            boolean wroteValue = bluetoothGatt.writeCharacteristic(characteristic);
            if (!wroteValue) {
                Log.e("INTUY", "BTDriver: Error: Sent command to GATT API. Invalidating connection. Status: " + wroteValue);
                onConnectionInvalidated();
            }
        });
    }

    public static void readCharacteristic(int handle) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Same lookup as writeCharacteristic; the value comes back copied through
            // onCharacteristicRead.
            BluetoothGattCharacteristic characteristic = characteristics.get(handle);

            boolean readStarted = bluetoothGatt.readCharacteristic(characteristic);
            if (!readStarted) {
                Log.e("INTUY", "BTDriver: Error: Sent command to GATT API. Invalidating connection.");
                onConnectionInvalidated();
            }
        });
    }

    public static void setCharacteristicNotification(int handle, boolean enabled, boolean indicate) {
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothGattCharacteristic characteristic = characteristics.get(handle);

            // Enables local delivery of changes first; the remote side only starts sending once
            // the descriptor write below succeeds.
            boolean status = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            if (!status) {
                Log.e("INTUY", "BTDriver: Unable to set characteristic notification. Invalidating connection.");
                onConnectionInvalidated();
                return;
            }

            // getDescriptor returns null when the characteristic has no such descriptor; the
            // exception that follows is caught below and only logged, without invalidating the
            // connection.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);

            try {
                // indicate with enabled writes the indication value, enabled alone writes the
                // notification value, and any disable writes the disable value.
                if (indicate) {
                    if (enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                } else {
                    if (enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }

                // Completion arrives through onDescriptorWrite, where the written value is turned
                // back into the two native flags.
                status = bluetoothGatt.writeDescriptor(descriptor);
                if (!status) {
                    Log.i("INTUY", "BTDriver: Error subscribing to characteristic " + characteristic.getUuid() + ". Invalidating connection.");
                    onConnectionInvalidated();
                }
            } catch (Exception e) {
                Log.i("INTUY", "BTDriver: Failed to subscribe to " + characteristic.getUuid());
                e.printStackTrace();
            }
        });
    }

    /**
     * Priority codes accepted by requestConnectionPriority.
     */
    static int ISC_DRIVERS_BT_CONNECTION_PRIORITY_BALANCED = 17;
    static int ISC_DRIVERS_BT_CONNECTION_PRIORITY_HIGH = 18;
    static int ISC_DRIVERS_BT_CONNECTION_PRIORITY_LOW_POWER = 19;

    public static void requestConnectionPriority(int connectionPriority) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int translatedPriority;
            if (connectionPriority == ISC_DRIVERS_BT_CONNECTION_PRIORITY_BALANCED) {
                translatedPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            } else if (connectionPriority == ISC_DRIVERS_BT_CONNECTION_PRIORITY_HIGH) {
                translatedPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            } else if (connectionPriority == ISC_DRIVERS_BT_CONNECTION_PRIORITY_LOW_POWER) {
                translatedPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            } else {
                translatedPriority = -1;
            }

            // Any code other than 17 to 19 is passed on as -1.
            bluetoothGatt.requestConnectionPriority(translatedPriority);
        });
    }
}
