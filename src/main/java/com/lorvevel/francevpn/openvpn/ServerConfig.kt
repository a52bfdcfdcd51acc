/*
 * Turns a server description parsed from JSON into the text of an OpenVPN client configuration.
 * parseJson fills the fields, and buildConfig then assembles the final text. The remote lines come
 * from one of two paths. If no remote objects were parsed, resolveRemoteIps supplies bare hosts.
 * Otherwise buildRemotesConfig emits one connection block per Remote. Both paths look up domain
 * through DnsResolver and use the address families it returns to decide which IPv4 or IPv6 entries
 * appear, with preferIpv4 moving the IPv4 entries to the front.
 */
package com.lorvevel.francevpn.openvpn

import android.util.Patterns
import org.json.JSONObject
import java.net.InetAddress

class ServerConfig {
    /**
     * Set either by setIranFix or by the "iranfix" JSON key; when true, buildConfig adds an
     * "iranfix" line near the top of the config.
     */
    private var iranFix = false
    fun setIranFix(enabled: Boolean) {
        iranFix = enabled
    }

    fun getCountry(): String? {
        return country
    }

    fun getMessage(): String? {
        return message
    }

    /**
     * One server endpoint, rendered by toConfig as an OpenVPN connection block.
     */
    class Remote {
        enum class Protocol {
            UDP, TCP
        }

        private var port = 0
        private var ip = ""

        fun getIp(): String? {
            return ip
        }

        private var protocol = Protocol.UDP
        private var xorMethod = ""
        private var xorMask = ""
        private var extraLines = ""
        fun setExtraLines(lines: String) {
            extraLines = lines
        }

        fun setProtocol(value: Protocol) {
            protocol = value
        }

        fun setPort(value: Int) {
            port = value
        }

        fun toConfig(): String {
            var config = "<connection>\n"
            config += if (xorMethod != "") {
                "scramble " + xorMethod + " " + xorMask + "\n"
            } else ""
            config += "remote " + ip + " " + port + "\n"
            config += "proto " + (if (protocol == Protocol.TCP) "tcp" else "udp") + "\n"
            config += extraLines
            config += "</connection>\n"
            return config
        }

        fun setIp(value: String) {
            ip = value
        }

        fun setXorMethod(method: String) {
            xorMethod = method
        }

        fun setXorMask(mask: String) {
            xorMask = mask
        }
    }

    private var ca = ""
    private var tlsAuth = ""
    private var domain = ""
    private var preferIpv4 = false
    private var country = ""
    private var cityName = ""
    /**
     * Filled only from the "ips" key, and only when "remotes" is absent, so after one parse at
     * most one of ips and remotes holds entries.
     */
    private var ips = ArrayList<String>()
    private var remotes = ArrayList<Remote>()
    private var expectCn = ""
    private var extraLines = ""
    private var message = ""

    /**
     * If domain is an IPv4 literal or contains a colon, the result is just domain. Otherwise the
     * domain is resolved. When ips is non-empty, the resolved addresses only select groups: the
     * first IPv4 result adds every IPv4 entry of ips once, and the first IPv6 result adds every
     * IPv6 entry once. When ips is empty, the resolved addresses themselves are returned.
     */
    fun resolveRemoteIps(): List<String?> {
        val ipList = ArrayList<String?>()
        val hasRemoteIps = ips.size > 0

        val remoteIpsV4 = ArrayList<String?>()
        val remoteIpsV6 = ArrayList<String?>()
        for (ip in ips) {
            // Anything that fails the IPv4 pattern, a hostname included, is put in the IPv6 group.
            if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                remoteIpsV4.add(ip)
            } else {
                remoteIpsV6.add(ip)
            }
        }

        // domain is ip?
        if (!Patterns.IP_ADDRESS.matcher(domain).matches() && !domain.contains(":")) {
            // resolve the domain
            var resolvedIps: Array<InetAddress>? = null
            // A thrown exception is swallowed and handled like a null result, which falls back to
            // the IPv4 entries of ips.
            try {
                resolvedIps = DnsResolver.resolve(domain)
            } catch (ignore: Exception) {

            }

            // no resolving? use ips
            if (resolvedIps == null) {
                ipList.addAll(remoteIpsV4)
                return ipList
            }

            var ipv4Added = false
            var ipv6Added = false
            for (ip in resolvedIps) {
                val ipStr = ip.hostAddress
                val isIpv4 = Patterns.IP_ADDRESS.matcher(ipStr).matches()

                if (hasRemoteIps) {
                    if (isIpv4 && !ipv4Added) {
                        if (preferIpv4) ipList.addAll(0, remoteIpsV4)
                        else ipList.addAll(remoteIpsV4)
                        ipv4Added = true

                    } else if (!ipv6Added && !isIpv4) {
                        ipList.addAll(remoteIpsV6)
                        ipv6Added = true
                    }
                } else {
                    if (preferIpv4 && isIpv4) {
                        ipList.add(0, ipStr)
                    } else {
                        ipList.add(ipStr)
                    }
                }
            }
            // nothing resolved: fall back to the IPv4 entries
            if (resolvedIps.isEmpty() && hasRemoteIps) ipList.addAll(remoteIpsV4)
        } else {
            ipList.add(domain)
        }
        return ipList
    }

    /**
     * Applies the same family selection as resolveRemoteIps, but to Remote objects keyed by their
     * ip, and concatenates their connection blocks. This method resolves the domain again rather
     * than reusing the result from resolveRemoteIps.
     */
    fun buildRemotesConfig(): String {
        val remotes = ArrayList<Remote>()
        val remotesV4 = ArrayList<Remote>()
        val remotesV6 = ArrayList<Remote>()
        for (r in this.remotes) {
            // getIp cannot return null here because ip starts as "" and setIp takes a non-null
            // String, so the !! does not throw.
            if (Patterns.IP_ADDRESS.matcher(r.getIp()!!).matches()) {
                remotesV4.add(r)
            } else {
                remotesV6.add(r)
            }
        }

        // domain is ip?
        if (!Patterns.IP_ADDRESS.matcher(domain).matches() && !domain.contains(":")) {
            // resolve the domain
            var resolvedIps: Array<InetAddress>? = null
            try {
                resolvedIps = DnsResolver.resolve(domain)
            } catch (ignore: Exception) {

            }

            // no resolving? use ips
            if (resolvedIps == null) {
                remotes.addAll(remotesV4)
            } else {
                var ipv4Added = false
                var ipv6Added = false
                for (ip in resolvedIps) {
                    val ipStr = ip.hostAddress
                    val isIpv4 = Patterns.IP_ADDRESS.matcher(ipStr).matches()
                    if (isIpv4 && !ipv4Added) {
                        if (preferIpv4) remotes.addAll(0, remotesV4)
                        else remotes.addAll(remotesV4)

                        ipv4Added = true
                    } else if (!ipv6Added && !isIpv4) {
                        remotes.addAll(remotesV6)
                        ipv6Added = true
                    }
                }
                // nothing resolved: fall back to the IPv4 entries
                if (resolvedIps.isEmpty()) {
                    // An empty lookup adds only the IPv4 remotes; IPv6 remotes are left out of the
                    // output.
                    remotes.addAll(remotesV4)
                }
            }
        } else {
            // A literal domain keeps every remote in its parsed order, with no family reordering.
            remotes.addAll(this.remotes)
        }

        var config = ""
        // Blocks are written in list order, which is the order OpenVPN tries the connections in.
        remotes.forEach { config += it.toConfig() }
        return config
    }

    fun getRemotes(): List<Remote?>? {
        return remotes
    }

    fun getCityName(): String? {
        return cityName
    }

    /**
     * The keys domain, ca, tlsauth, crl, country, cityname and preferv4 are read with getString or
     * getBoolean, so a missing one throws JSONException. crl must be present even though its value
     * is discarded. ips and remotes are cleared first. The optional keys (expectcn, extra_lines,
     * message, iranfix) keep their previous values when absent.
     */
    fun parseJson(res: JSONObject) {
        domain = res.getString("domain")
        ca = res.getString("ca")
        tlsAuth = res.getString("tlsauth")
        res.getString("crl")
        country = res.getString("country")
        cityName = res.getString("cityname")
        preferIpv4 = res.getBoolean("preferv4")

        ips.clear()
        remotes.clear()
        if (res.has("remotes")) {
            val arr = res.getJSONArray("remotes")
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val r = Remote()
                r.setIp(obj!!.getString("ip"))
                r.setPort(obj.getInt("port"))
                // Only the exact string "UDP" selects UDP; any other value, "udp" included,
                // becomes TCP.
                r.setProtocol(
                    if (obj.getString("protocol") == "UDP")
                        Remote.Protocol.UDP
                    else
                        Remote.Protocol.TCP
                )

                // Any exception while reading options is ignored, so the remote is still added.
                try {
                    if (obj.has("options")) {
                        val options = obj.getJSONObject("options")
                        if (options.has("xormethod")) {
                            r.setXorMethod(options.getString("xormethod"))
                            r.setXorMask(options.getString("xormask"))
                        }
                    }
                } catch (ignore: Exception) {

                }

                if (obj.has("extra_lines")) {
                    r.setExtraLines(obj.getString("extra_lines"))
                }

                remotes.add(r)
            }
        } else if (res.has("ips")) {
            val arr = res.getJSONArray("ips")
            for (i in 0 until arr.length()) {
                ips.add(arr.getString(i))
            }
        }

        if (res.has("expectcn")) {
            expectCn = res.getString("expectcn")
        }

        if (res.has("extra_lines")) {
            extraLines = res.getString("extra_lines")
        }

        if (res.has("message")) {
            message = res.getString("message")
        }

        if (res.has("iranfix")) {
            iranFix = res.getBoolean("iranfix")
        }
    }

    /**
     * The authFilePath and mgmtSockPath values are written into the auth-user-pass line (quoted)
     * and the management line (as a unix socket). The top-level extraLines goes first, before the
     * fixed directives, and the remote lines go last.
     */
    fun buildConfig(authFilePath: String, mgmtSockPath: String): String {
        val ips = resolveRemoteIps()
        var remoteLines = ""
        if (remotes.size == 0) {
            // When no remote objects exist, every host from resolveRemoteIps gets port 1194 under
            // a single "proto udp" line. That line ends with the platform separator, while the
            // rest of the text ends lines with "\n".
            remoteLines += "proto udp" + System.lineSeparator()
            ips.forEach {
                remoteLines += "remote " + it + " 1194\n"
            }
        } else {
            remoteLines += buildRemotesConfig()
        }

        var verifyX509 = ""
        // A name check is added only when an expectcn value was parsed; with an empty expectCn, no
        // verify-x509-name line is written.
        if (expectCn != "")
            verifyX509 = "verify-x509-name $expectCn name\n"


        var iran = ""
        if (iranFix) {
            iran="iranfix\n"
        }

        return extraLines+iran + "machine-readable-output\nifconfig-nowarn\nallow-recursive-routing\n" +
                "client\n" +
                "dev tun\n" +verifyX509+
                "resolv-retry infinite\n" +
                "nobind\n" +
                "persist-key\n" +
                "fast-io\n" +
                "tun-mtu 1500\n" +
                "tun-mtu-extra 32\n" +
                "mssfix 1450\n" +
                "persist-tun\n" +
                "reneg-sec 0\n" +
                "rcvbuf 1048576\n" +
                "sndbuf 1048576\n" +
                "remote-cert-tls server\n" +
                "auth SHA256\n" +
                "cipher AES-256-CBC\n" +
                "verb 4\n" +
                "tls-client\n" +
                "tls-version-min 1.2\n" +
                "tls-cipher TLS-DHE-RSA-WITH-AES-128-GCM-SHA256\n" +
                "key-direction 1\n" +
                "connect-retry 10\n" +
                "<tls-auth>\n" +
                tlsAuth + "\n" +
                "</tls-auth>\n" +
                "management " + mgmtSockPath + " unix\n" +
                "management-hold\n" +
                "<ca>\n" + ca + "\n" +
                "</ca>\n" +
                "auth-user-pass \"" + authFilePath + "\"\n" +
                 remoteLines +
                "\n"
    }
}
