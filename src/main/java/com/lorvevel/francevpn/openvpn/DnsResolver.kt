/*
 * Resolves a host name to all its addresses, retrying on any failure, including an empty result.
 */
package com.lorvevel.francevpn.openvpn

import java.net.InetAddress
import java.net.UnknownHostException

internal object DnsResolver {

    @Throws(UnknownHostException::class)
    fun resolve(hostname: String, retries: Int = 3): Array<InetAddress> {
        try {
            @Suppress("UnnecessaryVariable")
            val addrs = InetAddress.getAllByName(hostname)
            if (addrs.isEmpty()) {
                throw UnknownHostException("No Address returned")
            }

            return addrs

        } catch (e: UnknownHostException) {
            // With the default of 3 the lookup runs five times, at retries 3 down to -1, before
            // the last error propagates.
            if (retries < 0) {
                throw e
            }
            return resolve(hostname, retries - 1)
        }

    }
}
