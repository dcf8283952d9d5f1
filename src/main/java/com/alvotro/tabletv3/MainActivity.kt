/*
 * Drives a single screen that can connect either a simulated or a Bluetooth heart-rate manager,
 * with this activity as the one listener for both. Connect stores the typed user details in the
 * shared SessionTracker and starts a scan on the manager the checkbox picks. From then on, every
 * heart-rate callback updates the HR text and feeds the tracker. Start and End bracket a session:
 * Start resets the tracker and starts a once-a-second ticker on the main looper, and End stops the
 * ticker and prints the tracker's summary. onDestroy stops the ticker and destroys both managers.
 */
package com.alvotro.tabletv3

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

/**
 * One screen: picks the simulated or the real strap, shows the live HR and, while a session
 * runs, its effort, calories and time; End shows the session summary.
 */
class MainActivity : Activity(), MockBleManager.Listener {

    /**
     * Shared by the buttons and the listener callbacks; connect() sets its user before any
     * session, so calorie figures use the typed details.
     */
    private val tracker = SessionTracker()
    /**
     * Bound to the main looper so the ticker runs on the UI thread and may write to the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var mockBle: MockBleManager
    private lateinit var realBle: RealBleManager
    /** The manager that the last Connect used. */
    private var usingMock = false

    private lateinit var sensorName: EditText
    private lateinit var age: EditText
    private lateinit var gender: EditText
    private lateinit var weight: EditText
    private lateinit var simulated: CheckBox
    private lateinit var stateView: TextView
    private lateinit var deviceView: TextView
    private lateinit var hrView: TextView
    private lateinit var effortView: TextView
    private lateinit var caloriesView: TextView
    private lateinit var elapsedView: TextView
    private lateinit var summaryView: TextView
    private lateinit var logView: TextView

    /** Shows the session time once a second while the session is active. */
    private val ticker = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop by itself once End leaves the tracker
            // inactive.
            if (!tracker.isActive) return
            elapsedView.text = DateUtils.formatElapsedTime(tracker.elapsedSec().toLong())
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sensorName = requireViewById(R.id.sensor_name)
        age = requireViewById(R.id.age)
        gender = requireViewById(R.id.gender)
        weight = requireViewById(R.id.weight)
        simulated = requireViewById(R.id.simulated)
        stateView = requireViewById(R.id.state)
        deviceView = requireViewById(R.id.device)
        hrView = requireViewById(R.id.hr)
        effortView = requireViewById(R.id.effort)
        caloriesView = requireViewById(R.id.calories)
        elapsedView = requireViewById(R.id.elapsed)
        summaryView = requireViewById(R.id.summary)
        logView = requireViewById(R.id.log)

        mockBle = MockBleManager().also { it.listener = this }
        // Both managers report to this same activity, so the state, device and HR views show
        // whichever one is running.
        realBle = RealBleManager(this).also { it.listener = this }
        // Shows the simulated manager's starting state before any Connect, whichever manager is
        // used later.
        stateView.text = mockBle.state.name

        requireViewById<Button>(R.id.connect).setOnClickListener { connect() }
        requireViewById<Button>(R.id.disconnect).setOnClickListener {
            if (usingMock) mockBle.disconnect() else realBle.disconnect()
        }
        requireViewById<Button>(R.id.start).setOnClickListener { startSession() }
        requireViewById<Button>(R.id.end).setOnClickListener { endSession() }
    }

    private fun connect() {
        val defaults = SessionTracker.UserInfo()
        // Each field falls back to its own default: an age of "abc" gives null from toIntOrNull
        // and keeps the default age, while any non-blank gender text is kept as typed.
        tracker.user = defaults.copy(
            age = age.text.toString().trim().toIntOrNull() ?: defaults.age,
            gender = gender.text.toString().trim().ifEmpty { defaults.gender },
            weight = weight.text.toString().trim().toDoubleOrNull() ?: defaults.weight,
        )
        usingMock = simulated.isChecked
        val name = sensorName.text.toString().trim()
        if (usingMock) {
            mockBle.startScan(name)
        } else {
            if (!realBle.hasPermissions()) {
                // From Build.VERSION_CODES.S on, the Bluetooth scan and connect permissions are
                // asked for; older versions need fine location to scan.
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                requestPermissions(permissions, 1)
            }
            // The scan starts straight away without waiting for the permission answer; as the
            // activity test shows, a scan without permission ends DISCONNECTED and logs it, so
            // Connect has to be pressed again once permission is granted.
            realBle.startScan(name)
        }
    }

    private fun startSession() {
        tracker.start()
        // Restarts the simulated heart-rate curve so its warm-up and cooldown are timed from this
        // session's start.
        if (usingMock) mockBle.resetSessionTime()
        summaryView.text = ""
        // Removing first keeps a second Start from leaving two tickers running, each reposting
        // itself and doubling the updates.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun endSession() {
        // End before any Start returns here and leaves the summary empty.
        if (!tracker.isActive) return
        // Stopped before end() so no tick runs against the finished session.
        handler.removeCallbacks(ticker)
        val s = tracker.end()
        summaryView.text = getString(
            R.string.summary_format,
            DateUtils.formatElapsedTime(s.durationSec.toLong()), s.avgHR, s.maxHR, s.calories, s.avgEffort,
        )
    }

    // ── MockBleManager.Listener, for both managers ───────────────────────────

    override fun onStateChanged(state: MockBleManager.State) {
        stateView.text = state.name
    }

    override fun onDeviceFound(device: MockBleManager.Device) {
        deviceView.text = getString(R.string.device_format, device.name, device.address)
    }

    override fun onHeartRate(hr: Int) {
        hrView.text = getString(R.string.hr_format, hr)
        // Called even outside a session, where the tracker drops the reading and returns an empty
        // snapshot; only the HR text changes then.
        val snap = tracker.onHeartRate(hr)
        if (!tracker.isActive) return
        effortView.text = getString(R.string.effort_format, snap.effort)
        effortView.setTextColor(Color.parseColor(HrCalculator.effortColor(snap.effort)))
        caloriesView.text = getString(R.string.calories_format, snap.calories)
        // Also set from each reading, alongside the once-a-second ticker.
        elapsedView.text = DateUtils.formatElapsedTime(snap.elapsedSec.toLong())
    }

    override fun onLog(msg: String) {
        // A newline goes only between messages, so the log never starts with an empty line.
        logView.append(if (logView.text.isEmpty()) msg else "\n$msg")
    }

    override fun onDestroy() {
        // The pending tick is removed first so it cannot fire after the views are gone; both
        // managers are destroyed because either may have been used.
        handler.removeCallbacks(ticker)
        mockBle.destroy()
        realBle.destroy()
        super.onDestroy()
    }
}
