/*
 * Runs the OpenVPN engine from libopenvpn.so as a separate process and drives it over a
 * Unix-socket management interface, through which the engine also receives the tunnel file
 * descriptor. A CONNECT_VPN_ACTION start sets Connecting, shows the foreground notification and
 * starts a worker thread. That thread fetches the server, writes the auth and config files,
 * launches the engine and reads management lines until the socket closes. Those lines move the
 * state to Connected, update the byte counters and collect the address, routes and DNS servers
 * used to build the tunnel. Both disconnect() and the end of the worker lead to finish(), which
 * releases everything and sets Disconnected.
 */
package com.lorvevel.francevpn.openvpn

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.lorvevel.francevpn.DataSizeFormatter
import com.lorvevel.francevpn.DeviceIdProvider
import com.lorvevel.francevpn.LocationStore
import com.lorvevel.francevpn.MainActivity
import com.lorvevel.francevpn.R
import com.lorvevel.francevpn.RateManager
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress

/**
 * Runs the OpenVPN engine and drives it through its management interface, which also hands it the
 * tunnel interface built here.
 */
class AndroidOpenvpnService : VpnService() {

    enum class ConnectionState { Disconnected, Connecting, Connected, Disconnecting }

    interface StateListener {
        fun onStateChanged()
    }

    interface UpdateListener {
        fun onUpdate()
    }

    /**
     * Written by the worker thread and by disconnect() callers, and read through getState from any
     * thread.
     */
    @Volatile
    private var connectionState = ConnectionState.Disconnected
    private var connectStartedAt = 0L
    /**
     * Stays 0 until the engine reports CONNECTED; finish() adds connected time to RateManager only
     * when it is nonzero.
     */
    private var connectedAt = 0L
    /**
     * These hold the totals from the engine's last BYTECOUNT line rather than sums kept here, and
     * are reset to 0 on each connect.
     */
    private var bytesIn = 0L
    private var bytesOut = 0L
    private var server: ServerConfig? = null
    /**
     * Set only when the server JSON has both latitude and longitude; currentLocation() hands it
     * out only while Connected.
     */
    private var location: Location? = null
    private var stateListener: StateListener? = null
    private var updateListener: UpdateListener? = null

    /**
     * Null until the engine starts; disconnect() destroys it directly only while no management
     * socket is connected.
     */
    @Volatile
    private var process: Process? = null
    /**
     * Set once the management socket connects and cleared by finish(); disconnect() uses it to
     * choose between sending SIGTERM and killing the process.
     */
    @Volatile
    private var management: LocalSocket? = null
    @Volatile
    private var commands: OutputStream? = null
    private var tun: ParcelFileDescriptor? = null
    // Signalled by the management thread once the engine has gone, which disconnect() waits for.
    private val engineEnded = ConditionFlag(false)

    // What the engine asked for, gathered until it asks for the tunnel to be opened.
    private var ifconfig: CidrBlock? = null
    /**
     * Cleared in finish(), so the next connection starts with no routes or DNS servers left from
     * the previous engine.
     */
    private val routes = ArrayList<CidrBlock>()
    private val dnsServers = ArrayList<String>()

    fun getState() = connectionState
    fun getConnectStartedAt() = connectStartedAt
    fun getConnectedAt() = connectedAt
    fun getBytesIn() = bytesIn
    fun getBytesOut() = bytesOut
    fun getServer() = server

    fun currentLocation(): Location? = if (connectionState == ConnectionState.Connected) location else null

    fun setStateListener(listener: StateListener?) {
        stateListener = listener
    }

    fun setUpdateListener(listener: UpdateListener?) {
        updateListener = listener
    }

    /**
     * Only CONNECT_VPN_ACTION does anything; any other intent just returns. START_NOT_STICKY keeps
     * the system from restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "CONNECT_VPN_ACTION") {
            instance = this
            MainActivity.pendingCallback?.onServiceStarted()
            connectStartedAt = System.currentTimeMillis()
            connectedAt = 0L
            bytesIn = 0L
            bytesOut = 0L
            // Reset so that a disconnect() during this connection waits for this connection's
            // engine, not for a signal left over from the previous one.
            engineEnded.reset()
            setState(ConnectionState.Connecting)
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(getString(R.string.ourAppName)).build())
            startForeground(NOTIFICATION_ID, buildNotification())
            val country = intent.getStringExtra("country") ?: "auto"
            // Connecting does network and file I/O and blocks on the management socket for the
            // whole session, so it runs off the thread that delivers onStartCommand.
            Thread { connect(country) }.start()
        }
        return START_NOT_STICKY
    }

    /**
     * Returns only after the management socket closes or a step throws. Any exception is logged,
     * and the connection then ends in finish() unless disconnect() is already tearing it down.
     */
    private fun connect(country: String) {
        try {
            val json = LocationStore.getServer(this, country)
            val config = ServerConfig()
            config.parseJson(json)
            server = config
            location = if (json.has("latitude") && json.has("longitude")) Location("api").apply {
                latitude = json.getDouble("latitude")
                longitude = json.getDouble("longitude")
            } else null
            val message = config.getMessage()
            if (!message.isNullOrEmpty()) {
                MainActivity.instance?.showMessageDialog(getString(R.string.ourAppName), message)
            }

            val authFile = File(filesDir, "auth.txt")
            // The first line is the device id and the second its SHA-256 hex, the same pair that
            // registration stores for this device.
            authFile.writeText(DeviceIdProvider.getDeviceId(this) + "\n" + DeviceIdProvider.getHashedDeviceId(this) + "\n")
            val socketFile = managementSocketFile()
            val configFile = File(filesDir, "client.ovpn")
            configFile.writeText(config.buildConfig(authFile.absolutePath, socketFile.absolutePath))
            val lib = File(filesDir, "libopenvpn.so")
            // The library is extracted for a supported ABI only once; a copy already in filesDir
            // is reused.
            if (!lib.exists()) {
                NativeLibExtractor.extractLibrary(this, Build.SUPPORTED_ABIS, "libopenvpn.so", lib)
            }
            // If disconnect() ran during the setup above, the state is no longer Connecting and
            // this returns before the engine starts. Because management is still null,
            // disconnect() did not wait for a signal and calls finish() itself.
            if (connectionState != ConnectionState.Connecting) return

            val engine = ProcessBuilder(lib.absolutePath, "--config", configFile.absolutePath)
                .redirectErrorStream(true).start()
            process = engine
            // The engine's merged output goes to the log on a separate thread, so the engine is
            // never stalled by a full output pipe.
            Thread { runCatching { engine.inputStream.bufferedReader().forEachLine { Log.i(TAG, it) } } }.start()

            // The engine listens only once it has read its config, so connecting is retried.
            val address = LocalSocketAddress(socketFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM)
            var socket: LocalSocket
            // Polls every 100 ms with a fresh socket for each try. If the engine has already
            // exited, the loop throws with its exit code instead of retrying forever.
            while (true) {
                socket = LocalSocket()
                try {
                    socket.connect(address)
                    break
                } catch (e: IOException) {
                    socket.close()
                    if (!engine.isAlive) throw IOException("engine exited with " + engine.exitValue())
                    Thread.sleep(100)
                }
            }
            // Set before any line is read, so send() can write the replies that handleLine makes,
            // and from here on disconnect() signals the engine instead of killing it.
            management = socket
            commands = socket.outputStream
            // Blocks this thread for the whole session and ends when the engine closes the socket
            // or finish() closes it.
            socket.inputStream.bufferedReader().forEachLine { handleLine(socket, it) }
        } catch (e: Exception) {
            Log.e(TAG, "connection failed", e)
        }
        // When disconnect() is tearing down, it calls finish() itself after this signal. Otherwise
        // the engine ended on its own or a step failed, so finish() is called here.
        engineEnded.signal()
        if (connectionState != ConnectionState.Disconnecting) finish()
    }

    // Unix socket paths are limited to 107 bytes; a cache dir too deep for that (as on a test
    // host) gives way to the temporary directory. The engine replaces the file with its socket.
    private fun managementSocketFile(): File {
        val file = File(cacheDir, "mgmt")
        if (file.absolutePath.toByteArray().size <= 107) return file
        return File.createTempFile("mgmt", null).apply { deleteOnExit() }
    }

    /**
     * Handles one management line; lines that match none of these prefixes are ignored. This runs
     * on the worker thread, so the listeners it triggers are called from that thread.
     */
    private fun handleLine(socket: LocalSocket, line: String) {
        when {
            line.startsWith(">HOLD:") -> {
                // bytecount 1 asks the engine for a BYTECOUNT line every second, and hold release
                // lets it go on connecting.
                send("bytecount 1")
                send("hold release")
            }
            // After EXITING the engine closes the link, which ends in Disconnected.
            line.startsWith(">STATE:") -> if (line.substring(7).split(",")[1] == "CONNECTED") {
                // For ">STATE:123,CONNECTED,SUCCESS", dropping the 7-character prefix and
                // splitting on commas gives ["123", "CONNECTED", "SUCCESS"], so index 1 is the
                // state name; any other state name changes nothing here.
                connectedAt = System.currentTimeMillis()
                setState(ConnectionState.Connected)
            }
            line.startsWith(">BYTECOUNT:") -> {
                // For ">BYTECOUNT:1500,800", dropping the 11-character prefix leaves "1500,800",
                // so bytesIn becomes 1500 and bytesOut becomes 800.
                val counts = line.substring(11).split(",")
                bytesIn = counts[0].toLong()
                bytesOut = counts[1].toLong()
                updateListener?.onUpdate()
                // The notification's traffic text is refreshed only once Connected.
                if (connectionState == ConnectionState.Connected) {
                    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification())
                }
            }
            line.startsWith(">NEED-OK:") -> {
                val need = line.substringAfter("'").substringBefore("'")
                val args = line.substringAfter("MSG:").trim().split(" ")
                when (need) {
                    "IFCONFIG" -> ifconfig = CidrBlock(args[0], args[1])
                    "ROUTE" -> routes.add(CidrBlock(args[0], args[1]).also { it.normalizeAddress() })
                    "DNSSERVER" -> dnsServers.add(args[0])
                    "OPENTUN" -> {
                        // The tunnel is built from everything gathered so far, so IFCONFIG, ROUTE
                        // and DNSSERVER must come before OPENTUN. The descriptor is sent along
                        // with the needok reply and cleared right after, so it does not go with
                        // later commands; a null tunnel throws, which ends the read loop.
                        val descriptor = openTun() ?: throw IOException("tunnel interface not established")
                        socket.setFileDescriptorsForSend(arrayOf(descriptor.fileDescriptor))
                        send("needok '$need' ok")
                        socket.setFileDescriptorsForSend(null)
                        return
                    }
                }
                // Every other NEED-OK, whether known or not, is acknowledged so the engine does
                // not stay waiting.
                send("needok '$need' ok")
            }
        }
    }

    private fun openTun(): ParcelFileDescriptor? {
        val builder = Builder()
        // Without an IFCONFIG request the tunnel gets no address.
        ifconfig?.let { builder.addAddress(InetAddress.getByName(it.address), it.prefixLength) }
        routes.forEach { builder.addRoute(InetAddress.getByName(it.address), it.prefixLength) }
        dnsServers.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Only include and exclude act on the listed apps; with any other mode, including the
        // default, no app filter is set.
        val mode = prefs.getString("split_tunnel_mode", "")
        for (app in prefs.getStringSet("split_tunnel_apps", emptySet())!!) {
            try {
                when (mode) {
                    "include" -> builder.addAllowedApplication(app)
                    "exclude" -> builder.addDisallowedApplication(app)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // An app that is no longer installed is skipped, so one stale entry does not stop
                // the tunnel.
                Log.w(TAG, "split tunnel app not installed: $app")
            }
        }
        // establish() gives null when the app is not prepared as the VPN, which handleLine turns
        // into an exception.
        tun = builder.establish()
        return tun
    }

    /**
     * Drops the command when no management socket is connected. Writes are serialized on the
     * stream because disconnect() may send SIGTERM from another thread while handleLine is
     * replying.
     */
    private fun send(command: String) {
        val out = commands ?: return
        synchronized(out) {
            out.write((command + "\n").toByteArray())
            out.flush()
        }
    }

    /**
     * Checking and setting the state under the lock lets only one caller proceed; a repeat call or
     * a call after Disconnected returns at once. The caller is blocked until the engine has gone
     * whenever the management socket is up.
     */
    fun disconnect() {
        synchronized(this) {
            if (connectionState == ConnectionState.Disconnected || connectionState == ConnectionState.Disconnecting) return
            setState(ConnectionState.Disconnecting)
        }
        if (management != null) {
            try {
                send("signal SIGTERM")
            } catch (e: IOException) {
                Log.e(TAG, "could not signal the engine", e)
            }
            // Released by connect() once its management read loop ends, which happens when the
            // engine closes the socket after SIGTERM.
            engineEnded.await()
        } else {
            // Before the socket is up there is nothing to signal, so the engine process, if it was
            // started, is killed directly.
            process?.destroy()
        }
        finish()
    }

    // Ends in Disconnected; the foreground notification and the instance end on the main thread,
    // after the listeners' updates posted there.
    @Synchronized
    private fun finish() {
        // finish() can be reached from both the worker thread and disconnect(). The synchronized
        // check on Disconnected lets only the first of them release anything.
        if (connectionState == ConnectionState.Disconnected) return
        process?.destroy()
        try {
            management?.close()
            tun?.close()
        } catch (e: IOException) {
        }
        management = null
        commands = null
        tun = null
        ifconfig = null
        routes.clear()
        dnsServers.clear()
        setState(ConnectionState.Disconnected)
        // connectedAt is nonzero only if CONNECTED was reached, so failed attempts add no
        // connected time.
        if (connectedAt != 0L) {
            RateManager.addConnectedTime(this, System.currentTimeMillis() - connectedAt)
        }
        Handler(Looper.getMainLooper()).post {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // Cleared only if it still points at this service.
            if (instance == this) instance = null
            stopSelf()
        }
    }

    /**
     * Listeners are called on whichever thread changes the state: the worker thread, or the thread
     * that called disconnect().
     */
    private fun setState(state: ConnectionState) {
        connectionState = state
        stateListener?.onStateChanged()
    }

    private fun buildNotification(): android.app.Notification {
        // Tapping the notification opens MainActivity with the disconnect extra.
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes its extras on each
        // rebuild.
        val intent = Intent(this, MainActivity::class.java).putExtra("disconnect", true)
        val pending = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val traffic = "↓ " + DataSizeFormatter.formatSize(bytesIn, false, resources) +
            "  ↑ " + DataSizeFormatter.formatSize(bytesOut, false, resources)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(getString(R.string.ourAppName))
            .setContentText(traffic)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private val TAG = AndroidOpenvpnService::class.java.simpleName
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Set in onStartCommand and cleared in the block finish() posts; other code reads it to
         * reach the running service, and it is null when no service is running.
         */
        var instance: AndroidOpenvpnService? = null
            private set
        private var userDisconnected = false
        private var disconnectAdPending = false

        fun setUserDisconnected(value: Boolean) {
            userDisconnected = value
        }

        fun isUserDisconnected() = userDisconnected

        fun setDisconnectAdPending(value: Boolean) {
            disconnectAdPending = value
        }

        fun isDisconnectAdPending() = disconnectAdPending
    }
}
