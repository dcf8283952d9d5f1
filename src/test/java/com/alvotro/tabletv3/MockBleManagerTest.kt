/*
 * Runs MockBleManager on Robolectric's main-looper clock and records every state, device and
 * reading it reports. The tests pin its timing: a device found within 2.5 s, and CONNECTED at
 * exactly 4 s with a first reading then and one every 2 s after. They also expect a cooldown near
 * 90 bpm twenty minutes after resetSessionTime, and no device or reading after disconnect or
 * stopScan.
 */
package com.alvotro.tabletv3

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.alvotro.tabletv3"])
class MockBleManagerTest {

    private val states = mutableListOf<MockBleManager.State>()
    private val devices = mutableListOf<MockBleManager.Device>()
    private val hrs = mutableListOf<Int>()
    private val ble = MockBleManager().also {
        // Only three callbacks are overridden, so onLog must have a default body in the Listener.
        it.listener = object : MockBleManager.Listener {
            override fun onStateChanged(state: MockBleManager.State) { states += state }
            override fun onDeviceFound(device: MockBleManager.Device) { devices += device }
            override fun onHeartRate(hr: Int) { hrs += hr }
        }
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun scanFindsTheSensorConnectsAndStreamsHrEveryTwoSeconds() {
        ble.startScan("HRM-Pro")
        advance(2500)
        assertEquals("HRM-Pro", devices.single().name)
        assertEquals(listOf(MockBleManager.State.SCANNING, MockBleManager.State.CONNECTING), states)
        // 1499 ms more stops one millisecond short of 4000, so the next 1 ms is what switches to
        // CONNECTED.
        advance(1499)
        assertEquals(MockBleManager.State.CONNECTING, ble.state)
        advance(1)
        assertEquals(MockBleManager.State.CONNECTED, states.last())
        assertEquals(1, hrs.size)
        advance(2000)
        assertEquals(2, hrs.size)
        // Warm-up starts at 85, give or take the noise.
        assertTrue(hrs.toString(), hrs.all { it in 82..88 })
    }

    @Test
    fun cooldownReaches90At20Minutes() {
        ble.startScan("HRM-Pro")
        advance(4000)
        ble.resetSessionTime()
        // Readings land every 2 s from the reset, so the last one falls within the two seconds
        // before the 20-minute mark.
        advance(Duration.ofMinutes(20).toMillis() - 1000)
        // 90 with the same ±3 noise allowed in the warm-up check.
        assertTrue(hrs.last().toString(), hrs.last() in 87..93)
    }

    @Test
    fun disconnectDuringTheScanReportsNoDevice() {
        ble.startScan("HRM-Pro")
        advance(1000)
        ble.disconnect()
        advance(10_000)
        assertTrue(devices.isEmpty())
        assertEquals(MockBleManager.State.DISCONNECTED, ble.state)
    }

    @Test
    fun stopScanWhileScanningGoesIdle() {
        ble.startScan("HRM-Pro")
        ble.stopScan()
        advance(10_000)
        // stopScan during a scan ends in IDLE, not DISCONNECTED, and no found device or later
        // state follows.
        assertEquals(listOf(MockBleManager.State.SCANNING, MockBleManager.State.IDLE), states)
    }

    @Test
    fun noHrAfterDisconnect() {
        ble.startScan("HRM-Pro")
        advance(4000)
        ble.disconnect()
        val count = hrs.size
        advance(10_000)
        assertEquals(count, hrs.size)
    }
}
