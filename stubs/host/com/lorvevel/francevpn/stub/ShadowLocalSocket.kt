// Stands in for the host's android.net.LocalSocket, which does not connect under Robolectric: a
// stream over Java's UNIX-domain socket channel to the address's filesystem path.
package com.lorvevel.francevpn.stub

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Paths

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null

    // Java refuses a 107-byte path, which Android takes: such a path is reached through a short link.
    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // The namespace is ignored: every name is taken as a filesystem path here, which Android
        // does only for FILESYSTEM addresses.
        if (endpoint.name.toByteArray().size < 107) {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.name))
            return
        }
        val dir = Files.createTempDirectory("mgmt")
        try {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(Files.createSymbolicLink(dir.resolve("s"), Paths.get(endpoint.name))))
        } finally {
            dir.toFile().deleteRecursively()
        }
    }

    // Plain streams over the channel: reading and writing go on in separate threads at once.
    @Implementation
    fun getInputStream(): InputStream = object : InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int) = channel!!.read(ByteBuffer.wrap(b, off, len))
    }

    @Implementation
    fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val buffer = ByteBuffer.wrap(b, off, len)
            while (buffer.hasRemaining()) channel!!.write(buffer)
        }
    }

    // Java's channels cannot pass descriptors along; the engine stand-in moves no packets anyway.
    @Suppress("UNUSED_PARAMETER")
    @Implementation
    fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {
    }

    @Implementation
    fun close() {
        channel?.close()
    }
}
