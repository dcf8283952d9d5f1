package com.alvotro.tabletv3

/**
 * Helper object untuk semua kalkulasi HR, effort zone, dan kalori.
 * Tidak menyimpan state — semua pure function.
 */
object HrCalculator {

    /**
     * Estimasi HR maksimal berdasarkan umur (minimal 150).
     */
    fun maxHr(age: Int): Int {
        // This truncates: age 30 gives 185. From age 82 the floor of 150 applies.
        return (205.8 - 0.685 * age).toInt().coerceAtLeast(150)
    }

    /**
     * Effort percentage: HR saat ini relatif terhadap HR Max.
     * @return 0–100
     */
    fun effort(hr: Int, age: Int): Int {
        val maxHr = maxHr(age)
        // Float division keeps the fraction: HR 148 at age 30 gives 80.
        return ((hr.toFloat() / maxHr) * 100).toInt().coerceIn(0, 100)
    }

    /**
     * Kalori per menit — HR-based, formula berbeda untuk male / female.
     * @param multiplier  faktor pengali hasil kalori (default 1.0)
     */
    fun caloriesPerMinute(
        hr: Int,
        age: Int,
        weight: Double,
        gender: String,
        multiplier: Double = 1.0,
    ): Double {
        // Any value other than "male", in any case, takes the second formula.
        val kcal = if (gender.lowercase() == "male") {
            (-55.0969 + 0.6309 * hr + 0.1988 * weight + 0.2017 * age) / 4.184
        } else {
            (-20.4022 + 0.4472 * hr - 0.1263 * weight + 0.0740 * age) / 4.184
        }
        // A low HR can give a negative value (female, HR 60, 70 kg, age 30), so it is floored at
        // 0.
        return (kcal * multiplier).coerceAtLeast(0.0)
    }

    /**
     * Warna zona effort (hex string).
     */
    fun effortColor(effort: Int): String = when {
        effort < 50 -> "#4CAF50"
        effort < 60 -> "#8BC34A"
        effort < 70 -> "#FFEB3B"
        effort < 80 -> "#FF9800"
        effort < 90 -> "#F44336"
        else        -> "#B71C1C"
    }
}
