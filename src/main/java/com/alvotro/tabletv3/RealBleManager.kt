/*
 * Drives a physical BLE heart-rate sensor through the same State enum and Listener as
 * MockBleManager. startScan checks permissions and the adapter, scans every advertiser in
 * low-latency mode and arms a 15 s timeout. A name that prefix-matches the target stops the scan
 * and opens a GATT connection. The GATT callback then discovers services, subscribes to HR
 * Measurement notifications and reports CONNECTED. Notifications are parsed into bpm. The state
 * field is set at once on the calling thread, while state changes, logs and readings reach the
 * listener through a main-looper Handler. disconnect closes the link, and destroy also drops
 * queued posts.
 */
package com.alvotro.tabletv3

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * RealBleManager
 * Melakukan BLE scan → connect → notifikasi HR asli via Heart Rate Service (0x180D).
 * Drop-in replacement untuk MockBleManager — API identik.
 */
class RealBleManager(private val context: Context) {

    /**
     * The UUIDs are 16-bit BLE identifiers expanded with the Bluetooth base UUID.
     */
    companion object {
        private const val TAG = "RealBle"

        // Standard BLE Heart Rate Service UUID
        val HR_SERVICE_UUID: UUID  = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HR_MEASUREMENT_UUID: UUID  = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        /**
         * This is the descriptor written with ENABLE_NOTIFICATION_VALUE to make the sensor start
         * sending notifications.
         */
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * The log line shows it as 15_000 / 1000 = "15s".
         */
        private const val SCAN_TIMEOUT_MS = 15_000L
    }

    private val handler     = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter is null on hardware without Bluetooth. Every use goes through ?., and
     * isBluetoothEnabled then returns false.
     */
    private val adapter: BluetoothAdapter? = bluetoothManager.adapter

    var state    = MockBleManager.State.IDLE
        private set
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt?         = null
    /**
     * This flag tracks whether a scan was started, so stopScan calls scanner.stopScan at most once
     * per scan.
     */
    private var isScanning  = false
    private var scanTimeoutRunnable: Runnable? = null
    /**
     * The value is kept after matching so the timeout message can still name the target.
     */
    private var targetName: String? = null

    /** Seen device addresses in current scan — avoid duplicate log lines */
    private val seenAddrs = mutableSetOf<String>()

    var listener: MockBleManager.Listener? = null

    // ── Logging helper ────────────────────────────────────────────────────────

    private fun vlog(msg: String) {
        Log.i(TAG, msg)
        // Logcat gets the line at once, while the listener gets it later on the main thread.
        handler.post { listener?.onLog(msg) }
    }

    // ── Permission check ──────────────────────────────────────────────────────

    fun hasPermissions(): Boolean {
        // From API 31, BLE needs the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions.
        // Earlier releases require fine location for scanning.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    // ── Scan ──────────────────────────────────────────────────────────────────

    fun startScan(sensorName: String) {
        vlog("🔍 Scan requested — target='$sensorName' perms=${hasPermissions()} bt=${isBluetoothEnabled()}")

        if (!hasPermissions()) {
            vlog("⛔ Cannot scan: Bluetooth permission NOT granted")
            // Both early exits report DISCONNECTED without starting a scan or arming the timeout.
            emitState(MockBleManager.State.DISCONNECTED); return
        }
        if (!isBluetoothEnabled()) {
            vlog("⛔ Cannot scan: Bluetooth is OFF")
            emitState(MockBleManager.State.DISCONNECTED); return
        }

        targetName = sensorName
        // Clearing per scan makes the timeout's device count cover only this attempt.
        seenAddrs.clear()
        emitState(MockBleManager.State.SCANNING)

        // If the scanner is null, the ?. call below skips scanning, but isScanning and the timeout
        // are still set, so the timeout ends the attempt.
        scanner = adapter?.bluetoothLeScanner
        vlog("📡 Scanning for '$sensorName' … (${SCAN_TIMEOUT_MS / 1000}s timeout)")

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        isScanning = true
        // With a null filter list every advertiser is reported, and matching happens by name in
        // scanCallback.
        scanner?.startScan(null, settings, scanCallback)

        // Timeout guard
        scanTimeoutRunnable = Runnable {
            // After a match, stopScan has already removed this runnable. The state check covers
            // any case where it still runs.
            if (state == MockBleManager.State.SCANNING) {
                vlog("⏱ Scan timeout — '$targetName' not found (${seenAddrs.size} devices seen)")
                stopScan()
                emitState(MockBleManager.State.DISCONNECTED)
            }
        }
        handler.postDelayed(scanTimeoutRunnable!!, SCAN_TIMEOUT_MS)
    }

    /**
     * stopScan leaves state unchanged, so callers emit the next state themselves. Exceptions from
     * the platform stopScan are swallowed.
     */
    fun stopScan() {
        if (isScanning) {
            try { scanner?.stopScan(scanCallback) } catch (_: Exception) {}
            isScanning = false
        }
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        scanTimeoutRunnable = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device.name
            val addr = result.device.address

            // Log each unique device once
            if (seenAddrs.add(addr)) {
                vlog("• ${name ?: "(no name)"}  $addr  ${result.rssi}dBm")
            }

            // Devices without an advertised name are logged but can never match.
            if (name == null) return
            val target = targetName ?: return

            // Prefix match in either direction between sensor name and advertised name
            if (name.startsWith(target) || target.startsWith(name)) {
                vlog("✅ MATCH '$name' → connecting")
                // Stopping first means later results cannot start a second connection, and it
                // cancels the timeout.
                stopScan()
                handler.post {
                    listener?.onDeviceFound(MockBleManager.Device(name, addr))
                }
                connectToDevice(addr, name)
            }
        }
        // After this reports DISCONNECTED, the armed timeout finds state no longer SCANNING and
        // does nothing.
        override fun onScanFailed(errorCode: Int) {
            vlog("❌ Scan FAILED (errorCode=$errorCode)")
            emitState(MockBleManager.State.DISCONNECTED)
        }
    }

    // ── GATT ─────────────────────────────────────────────────────────────────

    private fun connectToDevice(address: String, name: String) {
        vlog("🔗 Connecting GATT → $name ($address)")
        emitState(MockBleManager.State.CONNECTING)
        val device = adapter?.getRemoteDevice(address)
        if (device == null) {
            emitState(MockBleManager.State.DISCONNECTED); return
        }
        // autoConnect false makes a direct attempt. gatt is kept so disconnect, or the next
        // attempt after a lost or failed link, can close it.
        gatt?.close()
        gatt = device.connectGatt(context, false, gattCallback)
    }

    private val gattCallback = object : BluetoothGattCallback() {

        // The status is only logged. A new connection starts service discovery, which answers in
        // onServicesDiscovered, and other states are ignored.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    vlog("🔗 GATT connected (status=$status) — discovering services")
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    vlog("🔌 GATT disconnected (status=$status)")
                    emitState(MockBleManager.State.DISCONNECTED)
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                vlog("❌ Service discovery failed (status=$status)")
                emitState(MockBleManager.State.DISCONNECTED); return
            }
            // Each missing step (failed discovery, service or characteristic) ends with
            // DISCONNECTED, so the UI never waits on a sensor that will not notify.
            val svc = g.getService(HR_SERVICE_UUID)
            if (svc == null) {
                vlog("❌ No Heart Rate service (0x180D) on this device")
                emitState(MockBleManager.State.DISCONNECTED); return
            }
            val ch = svc.getCharacteristic(HR_MEASUREMENT_UUID)
            if (ch == null) {
                vlog("❌ No HR Measurement characteristic (0x2A37)")
                emitState(MockBleManager.State.DISCONNECTED); return
            }
            vlog("💚 HR service found — subscribing to notifications")
            // This only enables local delivery of notifications. The descriptor write below is
            // what asks the sensor to send them.
            g.setCharacteristicNotification(ch, true)
            val desc = ch.getDescriptor(CLIENT_CONFIG_UUID)
            desc?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(desc)
            // CONNECTED is emitted right after queuing the descriptor write, without waiting for
            // its result, so readings may lag the state change.
            emitState(MockBleManager.State.CONNECTED)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic
        ) {
            if (ch.uuid == HR_MEASUREMENT_UUID) {
                val hr = parseHr(ch.value)
                Log.d(TAG, "HR notify → $hr bpm (real sensor)")
                // A zero from parseHr, meaning missing or short data, is dropped and never reaches
                // the listener.
                if (hr > 0) handler.post { listener?.onHeartRate(hr) }
            }
        }
    }

    // ── Disconnect ───────────────────────────────────────────────────────────

    fun disconnect() {
        stopScan()
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        // DISCONNECTED is reported even if no connection existed.
        emitState(MockBleManager.State.DISCONNECTED)
    }

    fun destroy() {
        disconnect()
        // Clearing the handler after disconnect also drops the DISCONNECTED post that disconnect
        // just queued.
        handler.removeCallbacksAndMessages(null)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun emitState(newState: MockBleManager.State) {
        // Setting state synchronously lets checks such as the timeout guard see the new value
        // before the listener is told.
        state = newState
        handler.post { listener?.onStateChanged(newState) }
    }

    /** Parse BLE Heart Rate Measurement characteristic. */
    private fun parseHr(data: ByteArray?): Int {
        // Bit 0 of the flags byte selects the format. For example, [0x00, 0x5A] gives 90 as uint8,
        // and [0x01, 0x48, 0x00] gives 0x0048 = 72 as little-endian uint16.
        if (data == null || data.isEmpty()) return 0
        val flags = data[0].toInt()
        return if (flags and 0x01 == 0) {
            data[1].toInt() and 0xFF                                // uint8
        } else if (data.size >= 3) {
            (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)  // uint16
        } else {
            // If the flags declare 16 bits but fewer than 3 bytes arrive, the method returns 0,
            // which the caller drops.
            0
        }
    }
}
