package com.lorvevel.francevpn

import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService
import org.json.JSONObject
import unnamed.IpPinger

object NetworkInfoCollector {
    /**
     * The app's log as `logcat -d` prints it, or the error when logcat can't be run.
     */
    fun readLogcat(): String {
        return try {
            // Errors are merged into the output, so a logcat failure message still ends up in the
            // text.
            val process = ProcessBuilder("logcat", "-d").redirectErrorStream(true).start()
            // All output is read before waitFor, so logcat can't stall on a full pipe.
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            output
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * The infos feedback sends: connection state, the connected server's address, the route to
     * it and the log.
     */
    fun collectInfos(): JSONObject {
        val infos = JSONObject()
        val service = AndroidOpenvpnService.instance
        // With no service running, the state reads as Disconnected.
        infos.put("state", service?.getState()?.name ?: AndroidOpenvpnService.ConnectionState.Disconnected.name)
        val ip = service?.getServer()?.getRemotes()?.firstOrNull()?.getIp()
        if (ip != null) {
            infos.put("server", ip)
            // The route is traced only when the service has a server address.
            infos.put("route", IpPinger.formatResults(IpPinger.pingAll(ip, 2), ip))
        }
        infos.put("log", readLogcat())
        return infos
    }
}
