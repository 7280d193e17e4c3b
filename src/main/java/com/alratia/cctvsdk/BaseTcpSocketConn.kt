/*
 * Keeps a TCP link to one host open, repeatedly sending a subclass-supplied periodic command and
 * queued one-shot commands, and passes every received chunk to a listener. initConn starts
 * connectLoop on the tcp-conn thread. Each pass opens a socket, starts a reader on the tcp-read
 * thread, then runs writeLoop on the conn thread. The shared running flag gates every loop, and
 * closeSocket is how either thread drops the link, after which connectLoop builds a new socket.
 */
package com.alratia.cctvsdk

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

/**
 * bufferSize is raised to at least 64 when reading; localPort 0 leaves the local port to the
 * system.
 */
abstract class BaseTcpSocketConn(
    private val host: String,
    private val port: Int,
    private val bufferSize: Int = 256,
    private val localPort: Int = 0
) {

    companion object {
        private const val TAG = "BaseTcpSocketConn"
        private const val RECONNECT_DELAY_MS = 1000L
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val READ_TIMEOUT_MS = 3000
        private const val MIN_SEND_INTERVAL_MS = 10L
    }

    /**
     * 命令回调
     */
    interface OnCommandResultListener {
        fun result(bytes: ByteArray, ip: String)
        fun connectException(e: String)
    }

    /**
     * Volatile because the read and conn threads call it while initConn may replace it.
     */
    @Volatile
    private var listener: OnCommandResultListener? = null

    /**
     * Set true only by initConn and false only by release; every loop stops once it is false.
     */
    private val running = AtomicBoolean(false)

    // 一次性命令队列：高优先级
    private val oneShotCommandQueue = LinkedBlockingQueue<ByteArray>()

    /**
     * Pause in ms between write-loop passes, floored at MIN_SEND_INTERVAL_MS, so 5 becomes 10.
     */
    @Volatile
    protected var mSendCommandTimeInteral: Long = 200

    // 核心线程：连接、写循环
    private val connExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("tcp-conn"))

    // 读线程独立，避免阻塞写
    private val readExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("tcp-read"))

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var outputStream: OutputStream? = null

    @Synchronized
    open fun initConn(listener: OnCommandResultListener?) {
        this.listener = listener
        // A repeat call only swaps the listener; synchronization keeps two calls from both
        // starting connectLoop.
        if (running.get()) return
        running.set(true)
        connExecutor.execute { connectLoop() }
    }

    /**
     * 加入一次性命令队列，优先发送
     */
    open fun runOneCommand(command: ByteArray?) {
        if (command == null || command.isEmpty()) return
        if (!running.get()) {
            notifyException("TCP 未连接或已释放，无法发送指令")
            return
        }
        // Copied so later changes to the caller's array cannot alter the bytes waiting in the
        // queue.
        val copy = command.copyOf()
        oneShotCommandQueue.offer(copy)
    }

    /**
     * 子类实现：返回主流程中周期发送的命令
     */
    protected abstract fun getCommand(): ByteArray?

    open fun release() {
        // Cleared first so failures caused by the closes below are not reported to the listener.
        running.set(false)
        oneShotCommandQueue.clear()
        closeSocket()
        try {
            // shutdownNow interrupts the loop threads, which sleepSilently passes on by restoring
            // the interrupt flag.
            connExecutor.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            readExecutor.shutdownNow()
        } catch (_: Exception) {
        }
    }

    private fun connectLoop() {
        while (running.get()) {
            try {
                // Drops any previous link before each attempt, so only one socket is held at a
                // time.
                closeSocket()

                val newSocket = createSocket()
                newSocket.connect(
                    InetSocketAddress(host, port),
                    CONNECT_TIMEOUT_MS
                )

                // With a 3000 ms read timeout, a peer silent that long makes read throw, and the
                // read loop then closes the socket.
                newSocket.soTimeout = READ_TIMEOUT_MS
                socket = newSocket

                outputStream = newSocket.getOutputStream()
                val inputStream = newSocket.getInputStream()

                // 启动独立读线程
                startReadLoop(newSocket, inputStream)

                // 当前线程负责发送主流程命令 + 一次性命令
                writeLoop(newSocket, newSocket.getOutputStream())

            } catch (e: Exception) {
                notifyException("TCP连接异常：${e.message ?: e.javaClass.simpleName}")
                closeSocket()
                // Waits one second before the next connect attempt when connecting or sending
                // failed.
                sleepSilently(RECONNECT_DELAY_MS)
            }
        }
    }

    private fun createSocket(): Socket {
        val socket = Socket()
        socket.keepAlive = true
        socket.tcpNoDelay = true
        socket.reuseAddress = true
        if (localPort > 0) {
            socket.bind(InetSocketAddress(localPort))
        }
        return socket
    }

    private fun startReadLoop(socketRef: Socket, inputStream: InputStream) {
        readExecutor.execute {
            val buffer = ByteArray(bufferSize.coerceAtLeast(64))

            while (running.get() && socketRef.isConnected && !socketRef.isClosed) {
                try {
                    val readLen = inputStream.read(buffer)
                    // read returns -1 at end of stream; turning it into an exception sends it
                    // through the same cleanup path.
                    if (readLen <= 0) {
                        throw RuntimeException("TCP读取结束，readLen=$readLen")
                    }

                    // Trimmed copy, because the buffer is reused by the next read.
                    val receive = buffer.copyOf(readLen)
                    listener?.result(
                        receive,
                        socketRef.inetAddress?.hostAddress ?: host
                    )
                } catch (e: Exception) {
                    if (running.get()) {
                        notifyException("TCP读取异常：${e.message ?: e.javaClass.simpleName}")
                    }
                    // Closing the socket makes writeLoop's isClosed check fail, so connectLoop
                    // moves on to a new connection.
                    closeSocket()
                    break
                }
            }
        }
    }

    private fun writeLoop(socketRef: Socket, outputStream: OutputStream) {
        while (running.get() && socketRef.isConnected && !socketRef.isClosed) {
            try {
                // 1. 先发送所有一次性命令（高优先级）
                sendAllOneShotCommands(outputStream)

                // 2. 再发送主流程命令
                val cmd = getCommand()
                if (cmd != null && cmd.isNotEmpty()) {
                    writeBytes(outputStream, cmd)
                }

                val interval = mSendCommandTimeInteral.coerceAtLeast(MIN_SEND_INTERVAL_MS)
                sleepSilently(interval)

            } catch (e: Exception) {
                if (running.get()) {
                    notifyException("TCP发送异常：${e.message ?: e.javaClass.simpleName}")
                }
                closeSocket()
                // Rethrown so connectLoop's catch runs and waits before reconnecting.
                throw e
            }
        }
    }

    private fun sendAllOneShotCommands(outputStream: OutputStream) {
        // Drains every queued command, including ones added during the drain, before the periodic
        // command goes out.
        while (true) {
            val cmd = oneShotCommandQueue.poll() ?: break
            writeBytes(outputStream, cmd)
        }
    }

    /**
     * Shares the instance lock with closeSocket, so the socket cannot be closed partway through a
     * write and flush.
     */
    @Synchronized
    private fun writeBytes(outputStream: OutputStream, bytes: ByteArray) {
        outputStream.write(bytes)
        outputStream.flush()
    }

    @Synchronized
    private fun closeSocket() {
        try {
            outputStream?.close()
        } catch (_: Exception) {
        }
        outputStream = null

        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }

    private fun notifyException(msg: String) {
        Log.e(TAG, msg)
        listener?.connectException(msg)
    }

    /**
     * Keeps the interrupt flag set instead of swallowing it; the loops still exit only through
     * running or socket state.
     */
    private fun sleepSilently(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private class NamedThreadFactory(private val namePrefix: String) : ThreadFactory {
        private var index = 0

        override fun newThread(r: Runnable): Thread {
            index++
            return Thread(r, "$namePrefix-$index").apply {
                // Daemon threads do not keep the process alive if release is never called.
                isDaemon = true
            }
        }
    }
}
