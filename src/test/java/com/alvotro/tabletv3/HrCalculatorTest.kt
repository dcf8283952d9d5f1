/*
 * Checks HrCalculator's pure functions against hand-worked values: the age-based maximum and its
 * floor of 150, effort clamped to 0..100, the two calorie formulas with the multiplier and the
 * zero floor, and the colour on both sides of each zone edge.
 */
package com.alvotro.tabletv3

import org.junit.Assert.assertEquals
import org.junit.Test

class HrCalculatorTest {

    @Test
    fun maxHrEffortCaloriesAndColour() {
        assertEquals(185, HrCalculator.maxHr(30))
        // Age 30 gives a maximum of 185, and 148 bpm gives an effort of 80, the edge where the
        // colour in the last assert begins.
        assertEquals(80, HrCalculator.effort(148, 30))
        // (-55.0969 + 0.6309 * 150 + 0.1988 * 70 + 0.2017 * 30) / 4.184
        assertEquals(14.2221, HrCalculator.caloriesPerMinute(150, 30, 70.0, "male"), 1e-4)
        assertEquals("#F44336", HrCalculator.effortColor(80))
    }

    @Test
    fun maxHrFloorsAt150FromAge82() {
        assertEquals(150, HrCalculator.maxHr(82))
        assertEquals(150, HrCalculator.maxHr(100))
    }

    @Test
    fun effortIsClampedTo0To100() {
        assertEquals(100, HrCalculator.effort(250, 30))
        assertEquals(0, HrCalculator.effort(-10, 30))
    }

    @Test
    fun femaleFormulaWithMultiplierAndFloorAtZero() {
        // (-20.4022 + 0.4472 * 150 - 0.1263 * 60 + 0.0740 * 40) / 4.184, doubled
        assertEquals(2 * 10.0525, HrCalculator.caloriesPerMinute(150, 40, 60.0, "female", 2.0), 1e-3)
        // At 60 bpm the female formula sums to about -0.19 before division, so the floor returns
        // exactly 0.0.
        assertEquals(0.0, HrCalculator.caloriesPerMinute(60, 30, 70.0, "female"), 0.0)
    }

    @Test
    fun colourChangesAtEachZoneEdge() {
        val edges = listOf(49 to "#4CAF50", 50 to "#8BC34A", 59 to "#8BC34A", 60 to "#FFEB3B",
            69 to "#FFEB3B", 70 to "#FF9800", 79 to "#FF9800", 80 to "#F44336", 89 to "#F44336",
            90 to "#B71C1C")
        for ((effort, colour) in edges) assertEquals("effort $effort", colour, HrCalculator.effortColor(effort))
    }
}
