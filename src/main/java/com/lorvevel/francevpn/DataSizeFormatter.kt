/*
 * Turns a byte count into a readable size or rate, either as a localized resource string or as a
 * separate number and unit pair. Both methods choose the unit the same way. Bit mode multiplies by
 * 8 and steps in powers of 1000. Byte mode steps in powers of 1024. The exponent is clamped to
 * 0..3, so nothing is shown above the giga unit.
 */
package com.lorvevel.francevpn

import android.content.res.Resources
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object DataSizeFormatter {

    fun formatSize(bytes: Long, bit: Boolean, res: Resources): String {
        val unit = if (bit) 1000 else 1024
        val value = if (bit) bytes * 8 else bytes
        // The exponent is the floor of log base unit, clamped to 0..3. For example, 1536 bytes in
        // byte mode gives log1024 ≈ 1.06, so exp is 1, scaled is 1.5 and the unit is kB. A zero
        // value gives log = -Infinity, which clamps to 0. Values past 1024^3 stay at exp 3, so 5
        // TiB shows as about 5120 GB.
        val exp = Math.max(0, Math.min((Math.log(value.toDouble()) / Math.log(unit.toDouble())).toInt(), 3))

        val scaled = (value / Math.pow(unit.toDouble(), exp.toDouble())).toFloat()

        return if (bit) {
            when (exp) {
                0 -> {
                    // The scaled float is passed as the format argument of the resource string.
                    res.getString(R.string.value_format_bit, scaled)
                }
                1 -> {
                    res.getString(R.string.value_format_kbit, scaled)
                }
                2 -> {
                    res.getString(R.string.value_format_mbit, scaled)
                }
                else -> {
                    res.getString(R.string.value_format_gbit, scaled)
                }
            }
        } else {
            when (exp) {
                0 -> {
                    res.getString(R.string.value_format_byte, scaled)
                }
                1 -> {
                    res.getString(R.string.value_format_kbyte, scaled)
                }
                2 -> {
                    res.getString(R.string.value_format_mbyte, scaled)
                }
                else -> {
                    res.getString(R.string.value_format_gbyte, scaled)
                }
            }
        }
    }



    /**
     * Uses the same unit choice as formatSize, but returns the number and a fixed English unit
     * label separately. Bit units carry "/s". The number has no decimals at exp 0 and one decimal
     * above that, and it follows the default locale's decimal separator.
     */
    fun splitSizeParts(bytes: Long, bit: Boolean): Pair<String, String> {
        val unit = if (bit) 1000 else 1024

        val value = if (bit) (bytes * 8).toDouble() else bytes.toDouble()
        val exp = max(0, min((ln(value) / ln(unit.toDouble())).toInt(), 3))

        val scaled = (value / unit.toDouble().pow(exp.toDouble())).toFloat()

        return if (bit) {
            when (exp) {
                0 -> {
                    Pair(String.format("%.0f", scaled), "bit/s")
                }
                1 -> {
                    Pair(String.format("%.1f", scaled), "kbit/s")
                }
                2 -> {
                    Pair(String.format("%.1f", scaled), "Mbit/s")
                }
                else -> {
                    Pair(String.format("%.1f", scaled), "Gbit/s")
                }
            }
        } else {
            when (exp) {
                0 -> {
                    Pair(String.format("%.0f", scaled), "B")
                }
                1 -> {
                    Pair(String.format("%.1f", scaled), "kB")
                }
                2 -> {
                    Pair(String.format("%.1f", scaled), "MB")
                }
                else -> {
                    Pair(String.format("%.1f", scaled), "GB")
                }
            }
        }
    }
}
