package com.lorvevel.francevpn

object Ping {
    /**
     * Group 1 is what follows "bytes from" or "From"; group 2 is the address in brackets after a
     * name. The lazy \S+? stops before the ":" or space.
     */
    private val sourceRegex = Regex("(?:bytes from|From) (\\S+?)(?: \\((\\S+)\\))?[: ]")
    private val rttRegex = Regex("time=([0-9.]+) ms")

    /**
     * Output of one `ping -c 1 -W timeout -s size -t ttl ip`, or "" when neither a reply nor a
     * time-exceeded message came back.
     */
    fun ping(ip: String, timeout: Int, size: Int, ttl: Int): String {
        val process = ProcessBuilder("ping", "-c", "1", "-W", timeout.toString(), "-s", size.toString(), "-t", ttl.toString(), ip)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        // A time-exceeded answer makes ping exit non-zero, but it is kept because it names the hop
        // that answered.
        return if (process.waitFor() == 0 || output.contains("Time to live exceeded")) output else ""
    }

    /**
     * The address that answered: "40 bytes from 127.0.0.1: ..." or "From 10.0.0.1 icmp_seq=1 Time
     * to live exceeded"; with a name shown, the address in brackets after it.
     */
    fun parseSourceIp(output: String): String? {
        val match = sourceRegex.find(output) ?: return null
        return match.groupValues[2].ifEmpty { match.groupValues[1] }
    }

    /**
     * The round-trip time from "time=0.045 ms"; -1 when there is none (a time-exceeded answer
     * carries no time).
     */
    fun parseRttMs(output: String): Float {
        // For example, "time=0.045 ms" gives 0.045F.
        return rttRegex.find(output)?.groupValues?.get(1)?.toFloat() ?: -1F
    }
}
