/*
 * Tests BTDriver on Robolectric shadows of the Bluetooth adapter, LE scanner and GATT connection.
 * Each test resets the driver's private statics and builds a fresh MainActivity. It then calls the
 * driver's static methods and plays the device side through the shadows. Results are read back
 * with Backend.calls(), the "ilapp" log lines in order. The helpers build on each other: connect()
 * grants permissions, enables the adapter, runs init and connects, and connectAndDiscover() adds
 * one discovered service on top.
 */
package com.caltanex;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTDriverTest
{
    /**
     * Every permission the driver may check, location and Bluetooth alike;
     * requestLocationPermission is expected to ask for exactly this array, in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * One fixed device address; connect() looks up the GATT connections the shadow recorded for
     * the device at this address.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The log reports handles in decimal, so this one appears as 10807 (0x2a37).
     */
    private static final int HEART_RATE = 0x2a37; // handle of 00002a37-0000-1000-8000-00805f9b34fb
    /**
     * A second handle, logged as 10808, so a test can tell two stored characteristics apart by
     * what a read returns.
     */
    private static final int BODY_SENSOR = 0x2a38;

    private MainActivity activity;
    private Application application;
    private BluetoothManager manager;
    /**
     * Set afresh by start() for each test; the tests switch this adapter's shadow on and off, get
     * remote devices from it and query its scanner.
     */
    private BluetoothAdapter adapter;

    /** BTDriver keeps its state in statics, which outlive a test: each test starts as a new process. */
    @Before
    public void start() throws ReflectiveOperationException
    {
        // Cleared before the activity is built, so this test's activity and driver calls begin
        // with no adapter, device or connection left from an earlier test.
        for (String name : new String[] {"bluetoothAdapter", "device", "bluetoothGatt"})
            field(name).set(null, null);
        // The flags go back to false; they are private statics, hence the reflection through
        // field().
        field("scanning").set(null, false);
        field("ready").set(null, false);
        field("receiverRegistered").set(null, false);
        ((Map<?, ?>) field("characteristics").get(null)).clear();

        // setup() runs create, start and resume; the application, Bluetooth manager and adapter
        // are then taken from this activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        application = activity.getApplication();
        manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }

    private static Field field(String name) throws NoSuchFieldException
    {
        // getDeclaredField reaches private members but throws NoSuchFieldException if BTDriver
        // renames one, which fails start() and so every test in the class.
        Field field = BTDriver.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper, so anything queued there by the driver or the
        // shadows has taken effect before a check.
        shadowOf(getMainLooper()).idle();
    }

    private void adapterTurnsOn()
    {
        // Only a broadcast: the shadow adapter's enabled flag is left as it is, so a test that
        // needs it on sets it separately.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    private BluetoothLeScanner scanner()
    {
        return adapter.getBluetoothLeScanner();
    }

    /** Permissions granted, adapter on, init done, connected to ADDRESS; gives that connection. */
    private BluetoothGatt connect()
    {
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(true);
        BTDriver.init();
        BTDriver.connect(ADDRESS);
        idle();
        // Exactly one GATT connection to ADDRESS is required; a test that connected twice would
        // fail here rather than get a connection.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        return gatts.get(0);
    }

    private static BluetoothGattCharacteristic characteristic(int handle, byte... value)
    {
        // The UUID is the handle as eight hex digits in the standard base, so 0x2a37 gives
        // 00002a37-0000-1000-8000-00805f9b34fb; read, write, notify and indicate are all allowed.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", handle)),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor carries the driver's own client-configuration UUID, which is the
        // descriptor the notification test expects to be written.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BTDriver.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // The starting value is what a later read reports, logged as upper-case hex bytes: 0x01,
        // 0xFF appears as 01FF.
        characteristic.setValue(value);
        return characteristic;
    }

    /** Connects, and discovers one service with the given characteristics. */
    private BluetoothGatt connectAndDiscover(BluetoothGattCharacteristic... characteristics)
    {
        BluetoothGatt gatt = connect();
        // One primary service with the 0x180d short UUID in the same base, holding every given
        // characteristic.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        // The shadow returns this service once discovery is asked for; idle() then lets the
        // discovery result reach the log.
        shadowOf(gatt).addDiscoverableService(service);
        BTDriver.discoverServices();
        idle();
        return gatt;
    }

    /**
     * With the adapter off, init turns it on, but cbInit is logged only after the STATE_ON
     * broadcast. A second STATE_ON starts one scan instead of logging cbInit again. Calling init
     * once more with the adapter on logs a second cbInit.
     */
    @Test
    public void initEnablesTheAdapterAndRunsCbInitOnceItIsOn()
    {
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        BTDriver.init();
        assertTrue(adapter.isEnabled());
        adapterTurnsOn();
        assertEquals(List.of("cbInit"), Backend.calls());

        adapterTurnsOn();
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        BTDriver.init();
        assertEquals(List.of("cbInit", "cbInit"), Backend.calls());
    }

    /**
     * No permissions are granted here, yet an adapter that is already on still gives cbInit at
     * once, without any idle().
     */
    @Test
    public void initRunsCbInitAtOnceWhenTheAdapterIsAlreadyOn()
    {
        shadowOf(adapter).setEnabled(true);
        BTDriver.init();
        assertEquals(List.of("cbInit"), Backend.calls());
        adapterTurnsOn(); // a later re-enable restarts the scan instead
        assertEquals(List.of("cbInit"), Backend.calls());
    }

    /**
     * Two failures in one test. Without permissions, init leaves the adapter off. With Bluetooth
     * reported unsupported, it shows an alert titled "Bluetooth not available.". Neither case logs
     * anything to the backend.
     */
    @Test
    public void initLeavesTheAdapterOffWithoutPermissionsAndWithoutAdapterShowsADialog()
    {
        shadowOf(adapter).setEnabled(false);
        BTDriver.init();
        assertFalse(adapter.isEnabled());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTDriver.init();
        assertEquals("Bluetooth not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(Backend.calls().isEmpty());
    }

    /**
     * Without permissions, the driver asks the activity with request code 123456, and that call
     * logs nothing. Once the permissions are granted, each call reports whether location is on:
     * LOCATION_MODE_OFF gives false and HIGH_ACCURACY gives true.
     */
    @Test
    public void requestLocationPermissionAsksOrTellsWhetherLocationIsOn()
    {
        BTDriver.requestLocationPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123456, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);

        shadowOf(application).grantPermissions(PERMISSIONS);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        BTDriver.requestLocationPermission();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        BTDriver.requestLocationPermission();
        assertEquals(List.of("cbRequestLocationPermission false", "cbRequestLocationPermission true"), Backend.calls());
    }

    @Test
    public void scanReportsEachDeviceWhileThePermissionsAreGranted()
    {
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(true);
        BTDriver.init();
        // The repeated startScan must not start a second scan, as the count of one below shows.
        BTDriver.startScan();
        BTDriver.startScan();
        idle();
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());

        BluetoothDevice named = adapter.getRemoteDevice(ADDRESS);
        shadowOf(named).setName("Sensor");
        BluetoothDevice unnamed = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        ScanCallback callback = shadowOf(scanner()).getScanCallbacks().iterator().next();
        // Results arrive through the callback the driver registered with the scanner. An unnamed
        // device is logged with an empty name after its address. The same device seen again is
        // reported again rather than filtered out.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(named, null, -50, 0));
        callback.onBatchScanResults(List.of(new ScanResult(unnamed, null, -70, 0), new ScanResult(named, null, -51, 0)));
        // With BLUETOOTH_SCAN denied, the -52 result for the named device is dropped, so the log
        // stops at three discoveries.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(named, null, -52, 0));
        idle();
        assertEquals(List.of("cbInit", "onDeviceDiscovered AA:BB:CC:DD:EE:01 Sensor", "onDeviceDiscovered AA:BB:CC:DD:EE:02 ",
                "onDeviceDiscovered AA:BB:CC:DD:EE:01 Sensor"), Backend.calls());

        // BLUETOOTH_SCAN is granted again before stopScan; after it, the scanner has no active
        // scan.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BTDriver.stopScan();
        idle();
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectReportsStatesAndDisconnectAndCloseReachTheConnection() throws Exception
    {
        // getConnState is private, so it is called by reflection; getBondState is expected to give
        // -1 before any device is connected.
        Method getConnState = BTDriver.class.getDeclaredMethod("getConnState");
        getConnState.setAccessible(true);
        assertEquals(-1, BTDriver.getBondState());

        BluetoothGatt gatt = connect();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The driver gives 10 before the shadow reports the connection, and 12 once the connection
        // is reported and the manager lists the device as GATT-connected.
        assertEquals(10, getConnState.invoke(null));
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        assertEquals(12, getConnState.invoke(null));

        int[] bondStates = {BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED};
        // BOND_NONE, BOND_BONDING and BOND_BONDED map to 14, 15 and 16 in that order.
        for (int i = 0; i < bondStates.length; i++)
        {
            shadowOf(device).setBondState(bondStates[i]);
            assertEquals(14 + i, BTDriver.getBondState());
        }

        // Both calls reach the shadow connection, leaving it disconnected and closed; the log
        // holds state 12 from the connection, then state 10, each with status 0.
        BTDriver.disconnect();
        BTDriver.close();
        idle();
        assertEquals(List.of("cbInit", "onConnectionStateChanged 12 0", "onConnectionStateChanged 10 0"), Backend.calls());
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * The reads go in the reverse of the order the characteristics were added, which shows each is
     * found by handle: 10808 gives 02 and 10807 gives 01.
     */
    @Test
    public void discoverServicesStoresEachCharacteristicUnderItsHandle()
    {
        connectAndDiscover(characteristic(HEART_RATE, (byte) 0x01), characteristic(BODY_SENSOR, (byte) 0x02));
        BTDriver.readCharacteristic(BODY_SENSOR);
        BTDriver.readCharacteristic(HEART_RATE);
        idle();
        assertEquals(List.of("cbInit", "onServicesDiscovered 0", "onCharacteristicRead 10808 02 0", "onCharacteristicRead 10807 01 0"),
                Backend.calls());
    }

    /**
     * A read and a write are issued together and both go through, so the device then holds 0A0B.
     * When the shadow refuses the next write with GATT_FAILURE, the backend gets
     * onConnectionInvalidated and no onCharacteristicWrite for it.
     */
    @Test
    public void readAndWriteReachTheDeviceAndARefusedRequestInvalidates()
    {
        BluetoothGatt gatt = connectAndDiscover(characteristic(HEART_RATE, (byte) 0x01, (byte) 0xFF));
        BTDriver.readCharacteristic(HEART_RATE);
        BTDriver.writeCharacteristic(HEART_RATE, new byte[] {0x0A, 0x0B});
        idle();
        assertArrayEquals(new byte[] {0x0A, 0x0B}, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        BTDriver.writeCharacteristic(HEART_RATE, new byte[] {0x0C});
        idle();
        assertEquals(List.of("cbInit", "onServicesDiscovered 0", "onCharacteristicRead 10807 01FF 0", "onCharacteristicWrite 10807 0",
                "onConnectionInvalidated"), Backend.calls());
    }

    @Test
    public void notificationsWriteTheConfigDescriptorAndChangesComeBack()
    {
        BluetoothGattCharacteristic heartRate = characteristic(HEART_RATE, (byte) 0x00);
        BluetoothGatt gatt = connectAndDiscover(heartRate);
        // This request comes before the shadow allows notifications on the characteristic, so it
        // is refused and logged as onConnectionInvalidated.
        BTDriver.setCharacteristicNotification(HEART_RATE, true, false);
        idle();
        shadowOf(gatt).allowCharacteristicNotification(heartRate);
        // The three requests are logged as "true false", "false true" and "false false" in turn,
        // so the logged flags are not an echo of the pairs sent.
        boolean[][] requests = {{true, false}, {true, true}, {false, true}};
        for (boolean[] request : requests)
        {
            BTDriver.setCharacteristicNotification(HEART_RATE, request[0], request[1]);
            idle(); // one GATT request at a time, as the backend waits for each result
        }

        byte[] value = {0x10, 0x20};
        heartRate.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate, value);
        value[0] = 0x7F; // the next value arrives before the main thread runs
        idle();
        // The logged change is 1020, not 7F20, so the driver must take the bytes when the callback
        // runs, not when the main thread handles them.
        assertEquals(List.of("cbInit", "onServicesDiscovered 0", "onConnectionInvalidated", "onDescriptorWrite 10807 true false 0",
                "onDescriptorWrite 10807 false true 0", "onDescriptorWrite 10807 false false 0",
                "onCharacteristicChanged 10807 1020 0"), Backend.calls());
    }

    @Test
    public void mtuRssiAndPriorityReachTheConnection()
    {
        BluetoothGatt gatt = connect();
        shadowOf(gatt).setRssi(-60);
        // Both are issued before one idle(), and each result is logged with status 0: the MTU as
        // requested (185) and the RSSI set on the shadow (-60).
        BTDriver.requestMtu(185);
        BTDriver.readRemoteRssi();
        idle();
        assertEquals(List.of("cbInit", "onMtuChanged 185 0", "onReadRemoteRssi -60 0"), Backend.calls());

        // The driver's codes 18, 19 and 17 map to high, low-power and balanced priority; idle()
        // after each lets the shadow record the priority before the check.
        int[] codes = {18, 19, 17};
        int[] priorities = {BluetoothGatt.CONNECTION_PRIORITY_HIGH, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER,
                BluetoothGatt.CONNECTION_PRIORITY_BALANCED};
        for (int i = 0; i < codes.length; i++)
        {
            BTDriver.requestConnectionPriority(codes[i]);
            idle();
            assertEquals(priorities[i], shadowOf(gatt).getConnectionPriority());
        }
    }
}
