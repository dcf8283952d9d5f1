/*
 * Simulates a BLE heart-rate sensor with timers on the main looper. startScan moves to SCANNING
 * and, 2.5 s later, reports a Device with a fixed address and calls connect. connect moves to
 * CONNECTING and, 1.5 s later, to CONNECTED, starts the session clock and begins posting a
 * synthetic heart rate every 2 s. Each delayed step rechecks state before acting, so a stopScan or
 * disconnect in between ends the chain. All listener callbacks arrive on the main thread, and the
 * HR curve follows time since sessionStartMs, which resetSessionTime can move.
 */
package com.alvotro.tabletv3

import android.os.Handler
import android.os.Looper
import kotlin.math.sin

/**
 * MockBleManager
 * Mensimulasikan proses scanning, connecting, dan streaming HR sensor BLE.
 * Ganti dengan RealBleManager saat integrasi nyata ke perangkat fisik.
 */
class MockBleManager {

    /**
     * RealBleManager also uses this interface, so a listener works with either manager.
     */
    interface Listener {
        fun onStateChanged(state: State)
        fun onDeviceFound(device: Device)
        fun onHeartRate(hr: Int)
        /**
         * The empty default body means implementers only override onLog if they want log lines.
         */
        fun onLog(msg: String) {}
    }

    enum class State { IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTED }

    data class Device(val name: String, val address: String)

    private val handler = Handler(Looper.getMainLooper())
    var state = State.IDLE
        private set
    private var hrRunnable: Runnable? = null
    private var sessionStartMs = 0L
    private var targetDevice: Device? = null

    var listener: Listener? = null

    // ── Scan ──────────────────────────────────────────────────────────────────

    fun startScan(sensorName: String) {
        state = State.SCANNING
        listener?.onStateChanged(state)
        // simulate finding device after 2.5 seconds
        handler.postDelayed({
            // A scan stopped or disconnected during the 2.5 s wait leaves state not SCANNING, so
            // no device is reported.
            if (state == State.SCANNING) {
                targetDevice = Device(sensorName, "DA:31:5E:AD:0D:CC")
                listener?.onDeviceFound(targetDevice!!)
                // The mock connects to the device it finds without waiting for the caller.
                connect()
            }
        }, 2500L)
    }

    // ── Connect ───────────────────────────────────────────────────────────────

    fun connect() {
        state = State.CONNECTING
        listener?.onStateChanged(state)
        handler.postDelayed({
            if (state == State.CONNECTING) {
                state = State.CONNECTED
                listener?.onStateChanged(state)
                // The clock starts at CONNECTED, so warm-up in generateHR begins at connection,
                // not at scan.
                sessionStartMs = System.currentTimeMillis()
                startMockHR()
            }
        }, 1500L)
    }

    fun disconnect() {
        stopMockHR()
        state = State.DISCONNECTED
        listener?.onStateChanged(state)
        targetDevice = null
    }

    fun stopScan() {
        if (state == State.SCANNING) {
            // This clears every pending post on the handler, including the delayed device report.
            handler.removeCallbacksAndMessages(null)
            state = State.IDLE
            listener?.onStateChanged(state)
        }
    }

    fun destroy() {
        stopMockHR()
        handler.removeCallbacksAndMessages(null)
    }

    // ── Mock HR ───────────────────────────────────────────────────────────────

    fun resetSessionTime() {
        sessionStartMs = System.currentTimeMillis()
    }

    private fun startMockHR() {
        hrRunnable = object : Runnable {
            override fun run() {
                // Once state leaves CONNECTED, the runnable returns without rescheduling, which
                // ends the HR loop.
                if (state != State.CONNECTED) return
                val hr = generateHR()
                listener?.onHeartRate(hr)
                handler.postDelayed(this, 2000L)  // update setiap 2 detik
            }
        }
        // Posting at once, not delayed, sends the first reading immediately after CONNECTED.
        handler.post(hrRunnable!!)
    }

    private fun stopMockHR() {
        hrRunnable?.let { handler.removeCallbacks(it) }
        hrRunnable = null
    }

    /**
     * Simulasi HR naik secara bertahap: 85 → 110 saat warm-up,
     * steady ~155 saat main workout, turun ke ~90 saat cooldown.
     */
    private fun generateHR(): Int {
        val elapsedSec  = (System.currentTimeMillis() - sessionStartMs) / 1000.0
        val elapsedMin  = elapsedSec / 60.0

        // At elapsedMin 1.25, the second branch gives 110 + 45 × (0.75 / 1.5) = 132.5. At 17.5,
        // the cooldown gives 155 − 65 × (2.5 / 5) = 122.5.
        val baseHR = when {
            elapsedMin < 0.5  -> 85 + (25 * (elapsedMin / 0.5))          // warm-up: 85→110
            elapsedMin < 2.0  -> 110 + (45 * ((elapsedMin - 0.5) / 1.5)) // max: 110→155
            elapsedMin < 15.0 -> 155 + (15 * sin(elapsedSec * 0.10))     // steady: 155 ± 15
            elapsedMin < 20.0 -> 155 - (65 * ((elapsedMin - 15) / 5.0))  // cooldown: 155→90
            else              -> 90 + (5 * sin(elapsedSec * 0.05))        // ending: 90
        }

        // tambah noise
        val noise = (Math.random() * 6 - 3).toInt()
        // The noise term truncates toward zero and lands between −3 and 2. For example, 132.5
        // becomes 132, plus noise, and the result is clamped to 55–200.
        return (baseHR.toInt() + noise).coerceIn(55, 200)
    }
}
