/*
 * Keeps running heart-rate session totals in memory and turns them into live snapshots and a final
 * summary. start() zeroes all state and must come first, because onHeartRate returns an empty
 * Snapshot while inactive. Each reading is appended to two lists, updates the maximum and adds
 * calories for the wall-clock gap since the previous reading. end() averages the lists and stops
 * the session, while reset() clears everything without producing a summary.
 */
package com.alvotro.tabletv3

/**
 * Tracks a heart-rate session: accumulates calories, effort readings,
 * max HR and elapsed time, and produces live snapshots and a final summary.
 */
class SessionTracker {

    // ── User profile ─────────────────────────────────────────────────────────
    data class UserInfo(
        val id: Int     = 0,
        val name: String = "",
        val age: Int    = 30,
        val gender: String = "male",
        val weight: Double = 70.0,
        val height: Double = 170.0,
    )

    /**
     * These are read on every reading, so changing the profile or multipliers mid-session affects
     * only later calorie increments.
     */
    var user = UserInfo()
    var calorieMultiplierMale   = 1.0
    var calorieMultiplierFemale = 1.0

    // ── Session state ────────────────────────────────────────────────────────
    var isActive      = false; private set
    private var startTimeMs  = 0L
    private var lastCalcTimeMs = 0L
    private var caloriesAccum = 0.0
    private val hrReadings   = mutableListOf<Int>()
    private val effortReadings = mutableListOf<Int>()
    private var maxHr        = 0
    private var lastEffort   = 0

    // ── Live snapshot returned to callers ────────────────────────────────────
    data class Snapshot(
        val hr: Int      = 0,
        val effort: Int  = 0,
        val calories: Int = 0,
        val elapsedSec: Int = 0,
    )

    // ── Session result ────────────────────────────────────────────────────────
    data class Summary(
        val durationSec: Int = 0,
        val avgHR: Int       = 0,
        val maxHR: Int       = 0,
        val calories: Int    = 0,
        val avgEffort: Int   = 0,
    )

    fun start() {
        startTimeMs   = System.currentTimeMillis()
        lastCalcTimeMs = startTimeMs
        caloriesAccum = 0.0
        hrReadings.clear(); effortReadings.clear()
        maxHr = 0; lastEffort = 0
        isActive = true
    }

    /** Feed raw HR; returns updated snapshot. */
    fun onHeartRate(hr: Int): Snapshot {
        // Readings before start() or after end() are dropped and not stored.
        if (!isActive) return Snapshot()
        hrReadings.add(hr)
        if (hr > maxHr) maxHr = hr

        val eff = HrCalculator.effort(hr, user.age)
        effortReadings.add(eff); lastEffort = eff

        // Calories burned since the previous reading
        val now = System.currentTimeMillis()
        // Minutes since the previous reading, or since start for the first one; 1500 ms gives
        // 0.025, and the whole gap is charged at this reading's per-minute rate.
        val elapsed = (now - lastCalcTimeMs) / 60_000.0
        lastCalcTimeMs = now
        // Any gender other than "male", compared case-insensitively, uses the female multiplier.
        val mult = when (user.gender.lowercase()) {
            "male" -> calorieMultiplierMale
            else   -> calorieMultiplierFemale
        }
        caloriesAccum += HrCalculator.caloriesPerMinute(hr, user.age, user.weight, user.gender, mult) * elapsed

        // Long division truncates, so 2999 ms reports 2 seconds.
        val elapsedSec = ((now - startTimeMs) / 1000).toInt()
        return Snapshot(hr, eff, caloriesAccum.toInt(), elapsedSec)
    }

    /**
     * Returns 0 once end() or reset() has run.
     */
    fun elapsedSec(): Int = if (!isActive) 0 else ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()

    /**
     * Totals and lists are left intact, so a second call recomputes duration from the same start
     * time.
     */
    fun end(): Summary {
        isActive = false
        val dur  = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
        // Averages are truncated to Int, and with no readings they are 0 instead of NaN.
        val avgHR = if (hrReadings.isNotEmpty()) hrReadings.average().toInt() else 0
        val avgEff = if (effortReadings.isNotEmpty()) effortReadings.average().toInt() else 0
        return Summary(dur, avgHR, maxHr, caloriesAccum.toInt(), avgEff)
    }

    fun reset() {
        isActive = false; startTimeMs = 0; lastCalcTimeMs = 0
        caloriesAccum = 0.0; hrReadings.clear(); effortReadings.clear()
        maxHr = 0; lastEffort = 0
    }
}
