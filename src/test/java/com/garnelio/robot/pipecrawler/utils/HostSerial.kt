/*
 * Lets JVM tests talk to a real pseudo-terminal. ShadowHostOs replaces android.system.Os read,
 * write and poll with versions that work on the host's file descriptors. Pty starts a python3
 * relay that owns a pty pair, prints the port-side device name, then copies bytes both ways
 * between the pty and its own stdin and stdout. A test points the app at path, feeds it with send,
 * and reads the app's output from fromPort.
 */
package com.garnelio.robot.pipecrawler.utils

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** android.system.Os read/write/poll on the host's real descriptors (Robolectric's answer nothing). */
@Implements(Os::class)
class ShadowHostOs {
    companion object {
        @JvmStatic
        @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            val input = FileInputStream(fd)
            // Throwing EAGAIN when nothing is buffered makes the read behave as non-blocking.
            if (input.available() <= 0) throw ErrnoException("read", OsConstants.EAGAIN)
            // Reads at most what is already buffered, so the call never waits for more bytes.
            return input.read(bytes, byteOffset, minOf(byteCount, input.available()))
        }

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            FileOutputStream(fd).write(bytes, byteOffset, byteCount)
            // Reports the whole count, because the stream write either writes everything or
            // throws.
            return byteCount
        }

        @JvmStatic
        @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            // With a zero timeout the loop scans once and returns.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                var ready = 0
                for (pollfd in fds) {
                    pollfd.revents = try {
                        // A descriptor counts as readable when bytes are buffered, and one that
                        // cannot be queried is reported as hung up.
                        if (FileInputStream(pollfd.fd).available() > 0) OsConstants.POLLIN.toShort() else 0
                    } catch (e: IOException) {
                        OsConstants.POLLHUP.toShort()
                    }
                    if (pollfd.revents.toInt() != 0) ready++
                }
                if (ready > 0 || System.currentTimeMillis() >= deadline) return ready
                // Waits in 2 ms steps until something is ready or the deadline passes.
                Thread.sleep(2)
            }
        }
    }
}

/**
 * A pseudo-terminal pair held by a python3 relay: [path] is the port end the app opens; what the
 * test writes to [toPort] arrives there, and what the app writes comes out of [fromPort].
 */
class Pty : AutoCloseable {
    /**
     * The pty is put in raw mode so bytes pass through unchanged. select copies the master side to
     * stdout and stdin to the master, and the loop ends when stdin closes.
     */
    private val process = ProcessBuilder(
        "python3", "-c",
        """
import os, pty, tty, select, sys
m, s = pty.openpty()
tty.setraw(s)
print(os.ttyname(s), flush=True)
while True:
    r = select.select([m, 0], [], [])[0]
    if m in r:
        os.write(1, os.read(m, 1024))
    if 0 in r:
        d = os.read(0, 1024)
        if not d:
            break
        os.write(m, d)
""".trimIndent(),
    ).start()
    /**
     * Read first, byte by byte with no buffering, so the path line is used up and every later byte
     * on the same stream belongs to fromPort.
     */
    val path: String = readLine(process.inputStream)
    val toPort: OutputStream = process.outputStream
    val fromPort: InputStream = process.inputStream

    fun send(bytes: ByteArray) {
        toPort.write(bytes)
        toPort.flush()
    }

    override fun close() {
        // Killing the relay also ends the stream behind fromPort.
        process.destroy()
    }

    private fun readLine(input: InputStream) = buildString {
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            append(c.toChar())
        }
    }
}
