/*
 * Checks SessionTracker's arithmetic with Robolectric's main-looper clock standing in for wall
 * time, so each advance moves the session clock by exact seconds. The tests cover per-reading
 * snapshots and the end summary, readings dropped before start, calories weighted by the time
 * since the previous reading with the female multiplier, and reset.
 */
package com.alvotro.tabletv3

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's classes are instrumented so that their clock follows Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.alvotro.tabletv3"])
class SessionTrackerTest {

    private val tracker = SessionTracker()

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun sessionSummarisesItsReadings() {
        tracker.start()
        advance(60)
        // 120 bpm for the default user gives effort 64 and 9 kcal for the minute before it, at 60
        // s.
        assertEquals(SessionTracker.Snapshot(120, 64, 9, 60), tracker.onHeartRate(120))
        advance(60)
        tracker.onHeartRate(150)
        advance(30)
        // Calories 9.70 + 14.22 kcal; effort (64 + 81) / 2
        assertEquals(SessionTracker.Summary(150, 135, 150, 23, 72), tracker.end())
        assertFalse(tracker.isActive)
    }

    @Test
    fun readingsBeforeStartAreDropped() {
        assertEquals(SessionTracker.Snapshot(), tracker.onHeartRate(120))
        tracker.start()
        assertEquals(SessionTracker.Summary(), tracker.end())
    }

    @Test
    fun caloriesFollowTheTimeBetweenReadingsAndTheFemaleMultiplier() {
        tracker.user = SessionTracker.UserInfo(age = 40, gender = "female", weight = 60.0)
        // The male multiplier is set too, to show that a female user ignores it.
        tracker.calorieMultiplierMale = 3.0
        tracker.calorieMultiplierFemale = 2.0
        tracker.start()
        advance(30)
        // 10.05 kcal a minute, doubled, for half a minute
        assertEquals(10, tracker.onHeartRate(150).calories)
        advance(90)
        // A further 1.5 minutes at 20.1 kcal a minute adds 30.16, so the running total of 40.2
        // shows as 40.
        assertEquals(40, tracker.onHeartRate(150).calories)
    }

    @Test
    fun resetClearsTheSession() {
        tracker.start()
        advance(60)
        tracker.onHeartRate(150)
        tracker.reset()
        assertFalse(tracker.isActive)
        assertEquals(0, tracker.elapsedSec())
        assertEquals(0, tracker.end().let { it.avgHR + it.maxHR + it.calories + it.avgEffort })
    }
}
