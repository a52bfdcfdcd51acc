/*
 * Copies a native library out of the app's APK files to a destination file. extractLibrary first
 * asks findLibraryEntry for a zip entry under lib/<abi>/<name>, trying each APK path from
 * getApkPaths and each given ABI in order. It then calls copyAttempt up to maxRetries times and
 * marks the result readable and executable for everyone. The open ZipFile travels inside
 * LibraryLocation, and extractLibrary closes it once copying ends.
 */
package com.lorvevel.francevpn.openvpn

import android.content.Context
import android.os.Build
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Utility class for native library extraction across Android ABIs.
 */
object NativeLibExtractor {
    /**
     * Shared limit for opening an APK, searching its entries and copying the library.
     */
    private var maxRetries = 5
    private var bufferSize = 4096

    fun extractLibrary(context: Context, abis: Array<String>, mappedLibraryName: String,
                       destination: File) {
        var location: LibraryLocation? = null
        try {
            location = findLibraryEntry(context, abis, mappedLibraryName)
            if (location == null) {
                // A missing entry is an error, but if every copy attempt fails the method returns
                // without throwing.
                throw IllegalArgumentException("not found: $mappedLibraryName")
            }
            for (i in 0 until maxRetries) {
                if (copyAttempt(location, destination)) {
                    destination.setReadable(true, false)
                    destination.setExecutable(true, false)
                    destination.setWritable(true)
                    return
                }
            }
        } finally {
            // Runs on success, on failure and after the not-found throw; location is null in the
            // last case, which closeZip accepts.
            closeZip(location)
        }
    }

    private fun getApkPaths(context: Context): Array<String?> {
        val info = context.applicationInfo

        // Split APKs exist from Lollipop; the base APK is searched first, then each split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val splitSources = info.splitSourceDirs
            if (splitSources != null && splitSources.isNotEmpty()) {
                val sources = arrayOfNulls<String>(splitSources.size + 1)
                sources[0] = info.sourceDir
                System.arraycopy(splitSources, 0, sources, 1, splitSources.size)
                return sources
            }
        }

        return arrayOf<String?>(info.sourceDir)
    }

    /**
     * Finds given library compatible with the running system.
     *
     * @param context   used to locate the application's APK files
     * @param abis      array of one or more system-supported ABIs
     * @param libName   name of the library
     * @return object describing location of requested library
     */
    private fun findLibraryEntry(context: Context, abis: Array<String>, libName: String): LibraryLocation? {
        var zipFile: ZipFile? = null
        // APK order comes before ABI order: an entry for a later ABI in the base APK beats an
        // earlier ABI in a split.
        for (sourceDir in getApkPaths(context)) {
            if (sourceDir == null) {
                continue
            }
            run {
                var i = 0
                while (i < maxRetries) {
                    try {
                        // Opening is retried on IOException; if all attempts fail, zipFile stays
                        // null and this APK is skipped.
                        zipFile = ZipFile(File(sourceDir), ZipFile.OPEN_READ)
                        break
                    } catch (ignored: IOException) {
                    }

                    i++
                }
            }
            if (zipFile != null) {
                var i = 0
                while (i < maxRetries) {
                    for (abi in abis) {
                        val zipEntry = zipFile!!.getEntry("lib" + File.separatorChar + abi + File.separatorChar
                                + libName)
                        if (zipEntry != null) {
                            // The ZipFile is left open here; the caller owns it through
                            // LibraryLocation.
                            return LibraryLocation(zipFile, zipEntry)
                        }
                    }
                    i++
                }
                try {
                    zipFile!!.close()
                } catch (ignored: IOException) {
                }
                zipFile = null

            }
        }
        return null
    }

    private fun copyAttempt(lib: LibraryLocation, destination: File): Boolean {
        var input: InputStream? = null
        var os: FileOutputStream? = null
        try {

            // Given the exists check just above, a false return from createNewFile means the file
            // exists now, and the attempt counts as failed.
            if (!destination.exists()) {
                if (!destination.createNewFile()) {
                    return false
                }
            }

            val zipFile = lib.zipFile

            input = zipFile!!.getInputStream(lib.zipEntry)

            // Opening the stream truncates an existing file, so the length check below sees only
            // the bytes from this copy.
            os = FileOutputStream(destination)
            val count = copyStream(input, os)

            // Forces the data to storage before length is compared with the byte count; a mismatch
            // or any I/O error makes the attempt return false.
            os.fd.sync()

            return count == destination.length()
        } catch (notImportant: FileNotFoundException) {
        } catch (notImportant: IOException) {
        } finally {
            closeQuietly(input)
            closeQuietly(os)
        }

        return false
    }

    private fun closeZip(lib: LibraryLocation?) {
        try {
            lib?.zipFile?.close()
        } catch (ignored: IOException) {
        }

    }

    @Throws(IOException::class)
    private fun copyStream(input: InputStream, os: OutputStream): Long {
        val buffer = ByteArray(bufferSize)
        var count: Long = 0
        var n = input.read(buffer)
        while (n != -1) {
            os.write(buffer, 0, n)
            count += n.toLong()
            n = input.read(buffer)
        }
        os.flush()
        return count
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }

    }

    /**
     * Stores library location data for extraction purposes.
     */
    private class LibraryLocation internal constructor(internal val zipFile: ZipFile?, internal val zipEntry: ZipEntry)
}
