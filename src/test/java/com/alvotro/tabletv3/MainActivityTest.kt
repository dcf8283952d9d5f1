/*
 * Drives MainActivity through its buttons under Robolectric, moving the main looper's clock so
 * that the simulated manager's timers, the ticker and the session clock advance together. The main
 * test runs a one-minute simulated session and checks the live views and the summary against
 * HrCalculator and the HR readings it collected. The other tests cover End before Start and
 * Connect on the real strap without permission.
 */
package com.alvotro.tabletv3

import android.Manifest
import android.graphics.Color
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's classes are instrumented so that their clock follows Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.alvotro.tabletv3"])
class MainActivityTest {

    /**
     * A new activity per test, taken through create, start and resume by setup().
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = activity.requireViewById<EditText>(id).setText(value)
    private fun click(id: Int) = activity.requireViewById<TextView>(id).performClick()
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun simulatedSessionShowsHrEffortCaloriesAndSummary() {
        type(R.id.sensor_name, "HRM-Pro")
        type(R.id.age, "40")
        type(R.id.gender, "female")
        type(R.id.weight, "60")
        activity.requireViewById<CheckBox>(R.id.simulated).isChecked = true
        click(R.id.connect)
        // The simulated strap is found by 2.5 s and connected at 4 s, as its own test times it.
        advance(4000)
        assertEquals("CONNECTED", text(R.id.state))
        assertEquals("HRM-Pro (DA:31:5E:AD:0D:CC)", text(R.id.device))
        assertTrue(text(R.id.hr).endsWith(" bpm"))

        click(R.id.start)
        // Thirty readings two seconds apart make 60 s, hence the 01:00 below.
        val readings = (1..30).map { advance(2000); text(R.id.hr).removeSuffix(" bpm").toInt() }
        val effort = HrCalculator.effort(readings.last(), 40)
        assertEquals("$effort%", text(R.id.effort))
        assertEquals(Color.parseColor(HrCalculator.effortColor(effort)),
            activity.requireViewById<TextView>(R.id.effort).currentTextColor)
        val calories = text(R.id.calories)
        assertTrue(calories, calories.removeSuffix(" kcal").toInt() > 0)
        assertEquals("01:00", text(R.id.elapsed))

        click(R.id.end)
        val summary = text(R.id.summary)
        // The average is truncated with toInt, and the calories text must match the last live
        // value.
        for (part in listOf("Duration 01:00", "Avg HR ${readings.average().toInt()} bpm",
                "Max HR ${readings.max()} bpm", "Calories $calories")) {
            assertTrue(summary, summary.contains(part))
        }
        click(R.id.disconnect)
        advance(1000)
        assertEquals("DISCONNECTED", text(R.id.state))
    }

    @Test
    fun endBeforeStartShowsNoSummary() {
        click(R.id.end)
        assertEquals("", text(R.id.summary))
    }

    @Test
    fun realStrapWithoutPermissionAsksForItAndReportsDisconnected() {
        click(R.id.connect)
        // Runs the work Connect posted; the expected permissions assume the test runs at
        // Build.VERSION_CODES.S or later.
        advance(0)
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals("DISCONNECTED", text(R.id.state))
        assertTrue(text(R.id.log), text(R.id.log).contains("permission NOT granted"))
    }
}
