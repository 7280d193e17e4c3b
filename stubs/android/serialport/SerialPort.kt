// Stand-in for android.serialport.SerialPort (com.licheedev:android-serialport, whose native library is Android-only): opens the device file for reading and writing, line settings through stty.
package android.serialport

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

class SerialPort private constructor(path: String, baudrate: Int, dataBits: Int, parity: Int, stopBits: Int) {
    private val file: RandomAccessFile

    init {
        val settings = listOf("stty", "-F", path, "raw", "-echo", baudrate.toString(), "cs$dataBits") +
            (if (parity == 0) listOf("-parenb") else listOf("parenb", if (parity == 1) "parodd" else "-parodd")) +
            (if (stopBits == 2) "cstopb" else "-cstopb")
        try {
            ProcessBuilder(settings).redirectErrorStream(true).start().waitFor()
        } catch (e: IOException) {
            // no stty: the line keeps its settings
        }
        file = RandomAccessFile(path, "rw")
    }

    val inputStream: FileInputStream = FileInputStream(file.fd)
    val outputStream: FileOutputStream = FileOutputStream(file.fd)

    fun tryClose() {
        try {
            file.close()
        } catch (e: IOException) {
        }
    }

    class Builder(private val path: String, private val baudrate: Int) {
        private var dataBits = 8
        private var parity = 0
        private var stopBits = 1

        fun dataBits(dataBits: Int) = apply { this.dataBits = dataBits }
        fun parity(parity: Int) = apply { this.parity = parity }
        fun stopBits(stopBits: Int) = apply { this.stopBits = stopBits }
        /**
         * This stub ignores flags, while the library passes them to the native open call of the
         * device.
         */
        fun flags(flags: Int) = this
        fun build() = SerialPort(path, baudrate, dataBits, parity, stopBits)
    }

    companion object {
        @JvmStatic
        fun newBuilder(path: String, baudrate: Int) = Builder(path, baudrate)
    }
}
