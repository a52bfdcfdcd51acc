/*
 * Sends one ping per index from 1 to packetCount to the same address, each on its own thread, and
 * prints the replies as numbered lines. Call pingAll first, then pass its list to formatResults.
 */
package unnamed

import com.lorvevel.francevpn.Ping

object IpPinger {
    private var packetCount = 25

    fun formatResults(input: ArrayList<PingWorker>, targetIp: String): String {
        return StringBuilder().apply {
            for ((index, packet) in input.withIndex()) {
                // A worker that failed or never finished prints "<no response>" with latency -1.
                val responseIp = if (packet.isSucceeded && packet.response != null) {
                    packet.response!!
                } else {
                    "<no response>"
                }

                // Each line is labelled with the TTL its worker was sent with, counting from 1.
                append("${index + 1}: $responseIp ... ${packet.latency}ms")
                append(System.lineSeparator())

                // Stop once the target itself has answered
                if (responseIp == targetIp) {
                    // If the target never answers, all workers are listed.
                    break
                }
            }
        }.toString()
    }

    fun pingAll(ip: String, timeout: Int): ArrayList<PingWorker> {
        val result = ArrayList<PingWorker>(packetCount)

        for (i in 1..packetCount) {
            result.add(PingWorker(ip, i, timeout))
        }

        for (worker in result) {
            try {
                // The threads run at once, so later joins often return at once; a worker still
                // alive after 3000 ms is returned unfinished.
                if (worker.thread.isAlive) {
                    worker.thread.join(3000)
                }
            } catch (ignored: Exception) {
            }
        }
        return result
    }

    class PingWorker(ip: String, index: Int, timeout: Int) {

        val thread = Thread { ping() }

        private var ip = ""

        private var timeout = 4

        private var index = 0

        /**
         * These are volatile because the worker thread writes them and the caller reads them.
         */
        @Volatile
        var isSucceeded: Boolean = false
            private set

        @Volatile
        var response: String? = ""
            private set
        @Volatile
        var latency: Float = -1F
            private set

        init {
            this.ip = ip
            this.index = index
            this.timeout = timeout
            // The thread starts only after the fields are set, so ping() sees the constructor's
            // values.
            this.thread.start()
        }

        fun ping() {
            try {
                val detailedResponse =
                    Ping.ping(ip, timeout, 32, index)
                // An empty reply leaves the worker marked as failed.
                if (detailedResponse != "") {
                    response = Ping.parseSourceIp(detailedResponse)
                    latency = Ping.parseRttMs(detailedResponse)
                    isSucceeded = true
                }
            } catch (ignored: Exception) {
            }
        }
    }
}
