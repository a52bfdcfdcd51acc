/*
 * Holds an IPv4 address with a prefix length, built either from a prefix or from a dotted netmask,
 * and converts addresses to unsigned 32-bit values held in a Long. normalizeAddress clears host
 * bits in place, and toString prints address/prefix.
 */
package com.lorvevel.francevpn.openvpn

import java.util.Locale

class CidrBlock(address: String, var prefixLength: Int) {

    var address: String = address
        private set

    constructor(ip: String, mask: String) : this(ip, maskToPrefixLength(mask))

    fun toLong(): Long {
        return parseAddress(address)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun normalizeAddress(): Boolean {
        val ipLong = parseAddress(address)

        val m = 0xffffffffL shl 32 - prefixLength
        val networkPart = ipLong and m

        return if (networkPart != ipLong) {

            address = String.format(Locale.US, "%d.%d.%d.%d", networkPart and 0xffffffL.inv() shr 24,
                    networkPart and 0xff0000L shr 16, networkPart and 0xff00L shr 8, networkPart and 0xffL)

            true
        } else {
            false
        }
    }

    override fun toString(): String {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength)
    }

    companion object {

        fun parseAddress(ipaddr: String): Long {
            var ip = 0L

            val split = ipaddr.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            ip += split[0].toLong() shl 24
            ip += split[1].toInt() shl 16
            ip += split[2].toInt() shl 8
            ip += split[3].toInt()
            return ip
        }

        private fun maskToPrefixLength(mask: String): Int {
            var m = parseAddress(mask) + 0x100000000L
            var counter = 0
            while (m and 0x1L == 0L) {
                ++counter
                m = m shr 1
            }
            if (m != 0x1ffffffffL shr counter)
                return 32
            return 32 - counter
        }
    }
}
