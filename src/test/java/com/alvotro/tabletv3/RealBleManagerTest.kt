/*
 * Drives RealBleManager against Robolectric's Bluetooth adapter, scanner, device and GATT shadows,
 * and records each state, device, reading and log line it reports. connectStrap plays one scan
 * result for a named strap followed by a successful connection offering a given service. notify
 * plays a Heart Rate Measurement notification built from raw bytes. Permissions and the adapter
 * are switched on before each test, so the refusal tests turn one of them off again. The tests
 * cover the normal path, the 8- and 16-bit value formats, reconnection, both refusals, the 15 s
 * scan timeout, and straps lacking the service or the characteristic.
 */
package com.alvotro.tabletv3

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Robolectric's Bluetooth shadows stand in for the strap. */
@RunWith(RobolectricTestRunner::class)
class RealBleManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val states = mutableListOf<MockBleManager.State>()
    private val devices = mutableListOf<MockBleManager.Device>()
    private val hrs = mutableListOf<Int>()
    private val logs = mutableListOf<String>()
    private val ble = RealBleManager(app).also {
        it.listener = object : MockBleManager.Listener {
            override fun onStateChanged(state: MockBleManager.State) { states += state }
            override fun onDeviceFound(device: MockBleManager.Device) { devices += device }
            override fun onHeartRate(hr: Int) { hrs += hr }
            override fun onLog(msg: String) { logs += msg }
        }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Runs whatever is already queued on the main looper without moving its clock, so anything the
     * manager posted there reaches the listener before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun hrService(withMeasurement: Boolean = true) =
        BluetoothGattService(RealBleManager.HR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            if (withMeasurement) addCharacteristic(
                BluetoothGattCharacteristic(RealBleManager.HR_MEASUREMENT_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(RealBleManager.CLIENT_CONFIG_UUID,
                        BluetoothGattDescriptor.PERMISSION_WRITE))
                })
        }

    /** Scans for "HRM", a strap advertising "HRM-Pro" answers, and it connects with [service]. */
    private fun connectStrap(service: BluetoothGattService, address: String = "C0:FF:EE:00:00:01"): BluetoothGatt {
        // The scan asks for "HRM", so each connect here also shows that a partial name is enough
        // to match "HRM-Pro".
        ble.startScan("HRM")
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        shadowOf(device).setName("HRM-Pro")
        // Delivered to every registered callback, with callback type 1, an RSSI of -60 and no scan
        // record.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(device, null, -60, 0L)) }
        // The manager's connect creates the client on this device; last() picks the newest when
        // the same device is connected again.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Added before the connection change so the discovery that follows can find it.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        return gatt
    }

    private fun notify(gatt: BluetoothGatt, vararg bytes: Int) {
        val ch = gatt.getService(RealBleManager.HR_SERVICE_UUID).getCharacteristic(RealBleManager.HR_MEASUREMENT_UUID)
        // Bytes are passed as Ints so values above 127 can be written; 0xB4 becomes -76 as a Byte
        // and must be read back unsigned to give 180.
        ch.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch)
        idle()
    }

    @Test
    fun matchingStrapConnectsAndItsNotificationsArriveAsHr() {
        val gatt = connectStrap(hrService())
        assertEquals(listOf(MockBleManager.Device("HRM-Pro", "C0:FF:EE:00:00:01")), devices)
        assertEquals(listOf(MockBleManager.State.SCANNING, MockBleManager.State.CONNECTING,
            MockBleManager.State.CONNECTED), states)
        // A flags byte of 0x00 selects the 8-bit value format of the Heart Rate Measurement.
        notify(gatt, 0x00, 72)
        notify(gatt, 0x00, 0xB4)
        assertEquals(listOf(72, 180), hrs)
        ble.disconnect()
        idle()
        assertEquals(MockBleManager.State.DISCONNECTED, states.last())
    }

    @Test
    fun uint16FormatIsReadAndZeroIsNotForwarded() {
        val gatt = connectStrap(hrService())
        // Flags 0x01 selects the 16-bit little-endian format, so 0x2C then 0x01 gives 300; the
        // zero reading and the 16-bit packet missing its second byte add nothing.
        notify(gatt, 0x01, 0x2C, 0x01)
        notify(gatt, 0x00, 0x00)
        notify(gatt, 0x01, 0x2C)
        assertEquals(listOf(300), hrs)
    }

    @Test
    fun aLostStrapFoundAgainHasItsOldClientClosed() {
        val lost = connectStrap(hrService())
        // The strap drops with a non-zero status while the old client is still open.
        shadowOf(lost).gattCallback.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(MockBleManager.State.DISCONNECTED, states.last())
        // Same address again, so the manager has to close the lost client when it connects the new
        // one.
        connectStrap(hrService())
        assertTrue(shadowOf(lost).isClosed)
        assertEquals(MockBleManager.State.CONNECTED, states.last())
    }

    @Test
    fun withoutPermissionTheScanIsRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        ble.startScan("HRM")
        idle()
        // The refusal skips SCANNING entirely.
        assertEquals(listOf(MockBleManager.State.DISCONNECTED), states)
        assertTrue(logs.last(), logs.last().contains("permission NOT granted"))
    }

    @Test
    fun withBluetoothOffTheScanIsRefused() {
        shadowOf(adapter).setEnabled(false)
        ble.startScan("HRM")
        idle()
        assertEquals(listOf(MockBleManager.State.DISCONNECTED), states)
        assertTrue(logs.last(), logs.last().contains("Bluetooth is OFF"))
    }

    @Test
    fun noMatchWithin15SecondsTimesOut() {
        ble.startScan("HRM")
        // One millisecond short of 15 s nothing has changed; the next millisecond triggers the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999))
        assertEquals(listOf(MockBleManager.State.SCANNING), states)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(MockBleManager.State.SCANNING, MockBleManager.State.DISCONNECTED), states)
        assertTrue(logs.any { it.contains("Scan timeout") })
    }

    @Test
    fun strapWithoutHrServiceOrMeasurementEndsDisconnected() {
        // A service UUID other than the heart-rate one.
        val battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        connectStrap(BluetoothGattService(battery, BluetoothGattService.SERVICE_TYPE_PRIMARY))
        assertEquals(MockBleManager.State.DISCONNECTED, states.last())
        assertTrue(logs.last(), logs.last().contains("No Heart Rate service"))
        // A second address gives a fresh device and client for the second case.
        connectStrap(hrService(withMeasurement = false), "C0:FF:EE:00:00:02")
        assertEquals(MockBleManager.State.DISCONNECTED, states.last())
        assertTrue(logs.last(), logs.last().contains("No HR Measurement characteristic"))
    }
}
