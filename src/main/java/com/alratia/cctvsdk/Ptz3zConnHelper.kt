/*
 * Holds one shared connection helper that builds checksummed command packets, parses the camera's
 * replies into a state snapshot, and passes that snapshot to one registered listener. Commands go
 * out in one of two ways: once through runOneCommand, or stored in loopCommand, which the
 * getCommand override returns to the base class. The movement, zoom and focus-hold methods set
 * loopCommand, and the stop methods clear it. Incoming bytes reach handleReceive through the
 * listener passed to initConn in init, update Ptz3zState under stateLock, and trigger
 * notifyStateChanged with a copy. Focus holding and auto-focus run on one daemon worker thread,
 * and release shuts that worker down and clears the singleton.
 */
package com.alratia.cctvsdk

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * Built only through getInstance. The super call reads the camera IP from cameraConfig() once, at
 * construction, and passes the fixed values 8888, 256 and 20152 to the base.
 */
class Ptz3zConnHelper private constructor() : BaseTcpSocketConn(cameraConfig().cameraIp, 8888, 256, 20152) {

    companion object {
        private const val TAG = ""

        @Volatile
        private var instance: Ptz3zConnHelper? = null

        /**
         * The unsynchronized read of the volatile instance skips locking once it is set. The
         * second check inside synchronized(this) keeps two racing callers from both constructing a
         * helper.
         */
        fun getInstance(): Ptz3zConnHelper {
            return instance ?: synchronized(this) {
                instance ?: Ptz3zConnHelper().also { instance = it }
            }
        }
    }

    /**
     * The helper keeps one live instance of this state under stateLock and hands out copies, so
     * listeners never hold the live object.
     */
    data class Ptz3zState(
        var commandStr: String = "",
        var protocolVersion: String = "",
        var focusNum: Int = 500,
        var lastError: String = ""
    )

    interface OnPtz3zStateChangedListener {
        fun onConnectException(error: String)
        fun onStateChanged(state: Ptz3zState)
    }

    /**
     * Guards every read and write of state. Listener callbacks are always made after the lock is
     * released.
     */
    private val stateLock = Any()
    private val state = Ptz3zState()
    /**
     * Being single-threaded, an auto-focus pulse and a focus-hold loop never run at the same time;
     * a queued task waits for the one before it.
     */
    private val workerExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory("ptz3z-worker"))

    @Volatile
    private var stateChangedListener: OnPtz3zStateChangedListener? = null

    /**
     * Working focus value, kept in 0..1023 by the step methods, with state.focusNum mirroring it
     * for listeners.
     */
    @Volatile
    private var focusNum = 500

    /**
     * The packet getCommand hands out. Null means there is nothing to repeat.
     */
    @Volatile
    private var loopCommand: ByteArray? = null

    /**
     * 1 steps focus up, -1 steps it down, and 0 tells the hold loop to stop.
     */
    @Volatile
    private var focusKeepDirection = 0

    /**
     * True while a hold task is queued or running, so later start calls only change the direction
     * and interval.
     */
    @Volatile
    private var focusKeepRunning = false

    /**
     * Throttle timestamps in milliseconds for getProtocolVersion and setAutoFocuse.
     */
    private var lastGetVersionTime = 0L
    private var lastAutoFocusTime = 0L

    init {
        Log.e("ptzControl", "Ptz3zConnHelper init")
        // Received bytes go to handleReceive. A connect error is first stored as lastError so
        // later snapshots carry it, then forwarded to the listener.
        initConn(object : OnCommandResultListener {
            override fun result(bytes: ByteArray, ip: String) {
                handleReceive(bytes)
            }

            override fun connectException(e: String) {
                val msg = e.orEmpty()
                synchronized(stateLock) {
                    state.lastError = msg
                }
                stateChangedListener?.onConnectException(msg)
            }
        })
    }

    /**
     * Replaces any previous listener and sends it the current snapshot right away, so it does not
     * have to wait for the next reply.
     */
    fun setOnPtz3zStateChangedListener(listener: OnPtz3zStateChangedListener?) {
        stateChangedListener = listener
        listener?.onStateChanged(getCurrentState())
    }

    /**
     * The copy is taken under stateLock, so the caller sees all fields from the same moment.
     */
    fun getCurrentState(): Ptz3zState = synchronized(stateLock) { state.copy() }

    /**
     * Each non-empty reply is stored as commandStr, then matched against three fixed prefixes;
     * only the first matching branch runs.
     */
    private fun handleReceive(bytes: ByteArray?) {
        if (bytes == null || bytes.isEmpty()) {
            return
        }

        val hex = toHexString(bytes)
        Log.d("ptzControl", "resultPtz: $hex")
        synchronized(stateLock) {
            state.commandStr = hex
        }

        // The size check of 15 makes sure bytes 5..14 exist before ten ASCII bytes are read from
        // offset 5.
        if (startsWithHex(bytes, 0x55, 0x10, 0x00, 0x00) && bytes.size >= 15) {
            val versionStr = asciiString(bytes, 5, 10)
            synchronized(stateLock) {
                state.protocolVersion = versionStr
            }
            Log.d(TAG, "protocol version=$versionStr")
        } else if (startsWithHex(bytes, 0x55, 0x0f, 0x00, 0x00, 0x73, 0x74) && bytes.size >= 14) {
            val versionStr = asciiString(bytes, 4, 10)
            synchronized(stateLock) {
                state.protocolVersion = versionStr
            }
            Log.d(TAG, "protocol version=$versionStr")
        } else if (startsWithHex(bytes, 0x55, 0x06, 0x06, 0x00, 0x00) && bytes.size >= 7) {
            val currentFocus = bytesToIntHighLow(bytes[5], bytes[6])
            if (currentFocus in 0..1023) {
                focusNum = currentFocus
                synchronized(stateLock) {
                    state.focusNum = currentFocus
                }
                Log.d(TAG, "focus current=$currentFocus")
            }
        }

        // Runs after every non-empty reply, even when no prefix matched.
        notifyStateChanged()

        // Until a version has been parsed, each reply may request one, limited by the throttle in
        // getProtocolVersion.
        val shouldGetVersion = synchronized(stateLock) { state.protocolVersion.isEmpty() }
        if (shouldGetVersion) {
            getProtocolVersion()
        }
    }

    private fun notifyStateChanged() {
        val snapshot = getCurrentState()
        stateChangedListener?.onStateChanged(snapshot)
    }

    /**
     * Sends at most one request per 20 s. A call at t=5000 after one sent at t=0 returns early,
     * while a call at t=20001 goes out.
     */
    private fun getProtocolVersion() {
        val now = System.currentTimeMillis()
        if (now - lastGetVersionTime <= 20000) {
            return
        }
        lastGetVersionTime = now
        val result = getCommandByCalculate(0, byteArrayOf())
        runOneCommand(result)
    }

    /**
     * Not throttled, and it does not update lastGetVersionTime.
     */
    fun getVersion() {
        val result = getCommandByCalculate(0, byteArrayOf())
        runOneCommand(result)
    }

    // Packet layout: 0xAA, total length, command, payload..., CRC
    fun getCommandByCalculate(command: Int, args: ByteArray): ByteArray {
        // Size is header, length byte, command byte and CRC plus the payload. An empty payload
        // gives 4 bytes, so packet[1]=4 and the CRC lands in packet[3]. The length byte keeps only
        // the low 8 bits of the size.
        val packet = ByteArray(4 + args.size)
        packet[0] = 0xAA.toByte()
        packet[1] = packet.size.toByte()
        packet[2] = command.toByte()
        System.arraycopy(args, 0, packet, 3, args.size)
        // The CRC is written last because it covers the length, command and payload already in
        // place; the final slot is excluded from the calculation.
        packet[packet.size - 1] = calculateCrc(packet)
        return packet
    }

    /**
     * Forwards unchanged to getCommandByCalculate.
     */
    fun getCommandByCaculate(command: Int, args: ByteArray): ByteArray {
        return getCommandByCalculate(command, args)
    }

    // CRC-8 (polynomial 0xD5) over every byte except the last one
    private fun calculateCrc(command: ByteArray): Byte {
        // MSB-first register that starts at 0 with no final XOR. Masking to 0xFF after each shift
        // drops the bit pushed out of the top.
        var crc = 0
        for (i in 0 until command.size - 1) {
            crc = crc xor (command[i].toInt() and 0xFF)
            for (j in 0..7) {
                crc = if (crc and 0x80 != 0) {
                    (crc shl 1) xor 0xD5
                } else {
                    crc shl 1
                }
                crc = crc and 0xFF
            }
        }
        return (crc and 0xFF).toByte()
    }

    /**
     * The direction setters only store a packet in loopCommand and send nothing themselves;
     * setPtzStop clears it.
     */
    fun setPtzUp() {
        loopCommand = getCommandByCalculate(4 + 1, byteArrayOf())
    }

    fun setPtzDown() {
        loopCommand = getCommandByCalculate(4 + 1, byteArrayOf())
    }

    fun setPtzLeft() {
        loopCommand = getCommandByCalculate(4 + 1, byteArrayOf())
    }

    fun setPtzRight() {
        loopCommand = getCommandByCalculate(4 + 1, byteArrayOf())
    }

    /**
     * loopCommand is cleared before the one-off packet goes out, so getCommand no longer returns
     * the movement packet.
     */
    fun setPtzStop() {
        val stopCommand = getCommandByCalculate(4 + 1, byteArrayOf())
        loopCommand = null
        runOneCommand(stopCommand)
    }

    /**
     * Zoom starts set the inherited interval to 60 along with the packet. zoomStop restores 200
     * and sends one packet after clearing loopCommand.
     */
    fun zoomIn() {
        mSendCommandTimeInteral = 60
        loopCommand = getCommandByCalculate(0, byteArrayOf())
    }

    fun zoomOut() {
        mSendCommandTimeInteral = 60
        loopCommand = getCommandByCalculate(0, byteArrayOf())
    }

    fun zoomStop() {
        mSendCommandTimeInteral = 200
        val stopCommand = getCommandByCalculate(0, byteArrayOf())
        loopCommand = null
        runOneCommand(stopCommand)
    }

    fun setMoveZero1() {
        val result = getCommandByCalculate(4 + 1, byteArrayOf())
        runOneCommand(result)
    }

    /**
     * Empty text sends nothing. The text is encoded as big-endian UTF-16 and then byte-swapped
     * into little-endian order. content.length counts UTF-16 units, so n units give 2n bytes.
     */
    fun setOsd(posX: Int, posY: Int, content: String) {
        if (content.isEmpty()) {
            return
        }

        val bytes = content.toByteArray(Charsets.UTF_16BE)
        changeUtf16BigEndianToLittleEndian(bytes)
        val osdCommand =
            getCommandByCalculate(
                5 + 4,
                getOsdTextCommandData(posX, posY, content.length, bytes)
            )
        runOneCommand(osdCommand)
    }

    /**
     * Steps by 50 and clamps: from 1000 the value becomes 1050 and then 1023. The packet goes into
     * loopCommand, not into a one-off send.
     */
    fun focuseAdd() {
        focusNum += 50
        if (focusNum > 1023) {
            focusNum = 1023
        }
        sendFocusCommand(focusNum, true)
    }

    /**
     * From 30 the value becomes -20 and then 0.
     */
    fun focuseSub() {
        focusNum -= 50
        if (focusNum < 0) {
            focusNum = 0
        }
        sendFocusCommand(focusNum, true)
    }

    /**
     * Hold up steps every 50 ms, while hold down uses 60 ms.
     */
    fun focuseKeepAdd() {
        startKeepFocus(1, 50)
    }

    fun focuseKeepSub() {
        startKeepFocus(-1, 60)
    }

    /**
     * Direction 0 makes the worker loop exit at its next check, and that loop's finally block
     * resets the same fields again.
     */
    fun focuseKeepStop() {
        focusKeepDirection = 0
        mSendCommandTimeInteral = 200
        loopCommand = null
    }

    /**
     * Out-of-range input is clamped: 2000 becomes 1023 and -5 becomes 0.
     */
    fun setFocuse(focuse: Int) {
        focusNum = focuse.coerceIn(0, 1023)
        Log.e(TAG, "setFocuse: $focusNum")
        sendFocusCommand(focusNum, true)
    }

    /**
     * Calls less than 2.6 s apart are dropped. An accepted call queues a worker task that puts the
     * packet in loopCommand at interval 60 for about 220 ms. It clears the packet only if its
     * contents were not replaced in the meantime, then restores 200.
     */
    fun setAutoFocuse() {
        val now = System.currentTimeMillis()
        Log.d(TAG, "setAutoFocuse interval=${now - lastAutoFocusTime}")
        if (now - lastAutoFocusTime <= 2600) {
            return
        }
        lastAutoFocusTime = now

        val autoFocusCommand = getCommandByCalculate(4 + 2, byteArrayOf())
        workerExecutor.execute {
            mSendCommandTimeInteral = 60
            loopCommand = autoFocusCommand
            sleepSilently(220)
            if (loopCommand?.contentEquals(autoFocusCommand) == true) {
                loopCommand = null
            }
            mSendCommandTimeInteral = 200
        }
    }

    /**
     * The payload is tag 0x01 followed by x, y, width and height as low/high byte pairs; bits
     * above 0xFFFF are lost.
     */
    fun clearOsdPos(x: Int, y: Int, width: Int, height: Int) {
        val payload = byteArrayOf(
            0x01,
            getLowHex(x).toByte(),
            getHighHex(x).toByte(),
            getLowHex(y).toByte(),
            getHighHex(y).toByte(),
            getLowHex(width).toByte(),
            getHighHex(width).toByte(),
            getLowHex(height).toByte(),
            getHighHex(height).toByte()
        )
        runOneCommand(getCommandByCalculate(5 + 4, payload))
    }

    /**
     * Uses the same command byte as clearOsdPos but sends an empty payload.
     */
    fun clearAllOsdPos() {
        runOneCommand(getCommandByCalculate(5 + 4, byteArrayOf()))
    }

    /**
     * Tag 3 followed only by the low byte of color.
     */
    fun setOsdColor(color: Int) {
        val payload = byteArrayOf(3, color.toByte())
        runOneCommand(getCommandByCalculate(5 + 4, payload))
    }

    /**
     * Direction and interval are updated even while a loop is running, so switching from up to
     * down reuses the live loop. Only the first call queues a task.
     */
    private fun startKeepFocus(direction: Int, intervalMs: Long) {
        focusKeepDirection = direction
        mSendCommandTimeInteral = intervalMs

        if (focusKeepRunning) {
            return
        }

        focusKeepRunning = true
        workerExecutor.execute {
            try {
                // Each pass steps by 10, clamps, stores the packet and notifies. Going up from
                // 1015, the next value is 1023 and the loop stops at that limit. The sleep uses
                // the interval from the call that started the task.
                while (focusKeepDirection != 0) {
                    if (focusKeepDirection > 0) {
                        focusNum += 10
                    } else {
                        focusNum -= 10
                    }

                    focusNum = focusNum.coerceIn(0, 1023)
                    sendFocusCommand(focusNum, true)
                    synchronized(stateLock) {
                        state.focusNum = focusNum
                    }
                    notifyStateChanged()

                    if (focusNum == 0 || focusNum == 1023) {
                        break
                    }
                    sleepSilently(intervalMs)
                }
            } finally {
                focusKeepDirection = 0
                focusKeepRunning = false
                mSendCommandTimeInteral = 200
                loopCommand = null
            }
        }
    }

    /**
     * The payload is tag 5 and then the value high byte first, so 500 gives 5, 0x01, 0xF4.
     * loopSend chooses between a repeated and a single send.
     */
    private fun sendFocusCommand(value: Int, loopSend: Boolean) {
        val safeValue = value.coerceIn(0, 1023)
        val payload = byteArrayOf(
            5,
            getHighHex(safeValue).toByte(),
            getLowHex(safeValue).toByte()
        )
        val command = getCommandByCalculate(6, payload)
        if (loopSend) {
            loopCommand = command
        } else {
            runOneCommand(command)
        }
        synchronized(stateLock) {
            state.focusNum = safeValue
        }
        notifyStateChanged()
    }

    // Swaps each byte pair in place
    private fun changeUtf16BigEndianToLittleEndian(bytes: ByteArray) {
        var i = 0
        while (i + 1 < bytes.size) {
            val low = bytes[i]
            bytes[i] = bytes[i + 1]
            bytes[i + 1] = low
            i += 2
        }
    }

    /**
     * The layout is tag 2, x and y as low/high pairs, the character count in one byte, and then
     * the text bytes.
     */
    private fun getOsdTextCommandData(x: Int, y: Int, length: Int, content: ByteArray): ByteArray {
        val data = ByteArray(6 + content.size)
        data[0] = 2
        data[1] = getLowHex(x).toByte()
        data[2] = getHighHex(x).toByte()
        data[3] = getLowHex(y).toByte()
        data[4] = getHighHex(y).toByte()
        data[5] = length.toByte()
        System.arraycopy(content, 0, data, 6, content.size)
        return data
    }

    /**
     * Returns the current repeated packet, or null when none is set.
     */
    override fun getCommand(): ByteArray? {
        return loopCommand
    }

    /**
     * shutdownNow interrupts a running worker task. The singleton is cleared only if it still
     * points at this object, so a later getInstance builds a new helper.
     */
    override fun release() {
        super.release()
        try {
            workerExecutor.shutdownNow()
        } catch (ignored: Exception) {
        }
        synchronized(Ptz3zConnHelper::class.java) {
            if (instance === this) {
                instance = null
            }
        }
        Log.e(TAG, "ptz3z release")
    }

    private fun toHexString(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("", it.toInt() and 0xFF) }

    /**
     * Returns false when the array is shorter than the prefix. Comparing unsigned values lets 0xAA
     * match the byte -86.
     */
    private fun startsWithHex(bytes: ByteArray, vararg values: Int): Boolean {
        if (bytes.size < values.size) {
            return false
        }
        for (i in values.indices) {
            if ((bytes[i].toInt() and 0xFF) != (values[i] and 0xFF)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns an empty string for a bad start or length, and clamps to the bytes available: start
     * 5 and length 10 on a 12-byte array read 7 bytes.
     */
    private fun asciiString(bytes: ByteArray, start: Int, length: Int): String {
        if (start < 0 || start >= bytes.size || length <= 0) {
            return ""
        }
        val safeLength = length.coerceAtMost(bytes.size - start)
        return String(bytes, start, safeLength, Charsets.US_ASCII).trim(*charArrayOf())
    }

    /**
     * Restores the interrupt flag instead of throwing, so the caller carries on after an
     * interrupted sleep.
     */
    private fun sleepSilently(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Each byte is masked to 0..255 before combining, so negative bytes do not spread their sign
     * bits.
     */
    private fun bytesToIntHighLow(highBits: Byte, lowBits: Byte): Int {
        return ((highBits.toInt() and 0xFF) shl 8) or (lowBits.toInt() and 0xFF)
    }

    /**
     * Evaluates as (value and 0xFF00) shr 8, so 500 gives 1 here and 244 from getLowHex.
     */
    fun getHighHex(value: Int): Int {
        return value and 0xFF00 shr 8
    }

    fun getLowHex(value: Int): Int {
        return value and 0x00FF
    }

    /**
     * Names the threads prefix-1, prefix-2 and so on. As daemon threads, they do not keep the JVM
     * alive.
     */
    private class NamedThreadFactory(
        private val namePrefix: String
    ) : ThreadFactory {
        private var index = 0

        override fun newThread(r: Runnable): Thread {
            index++
            return Thread(r, "$namePrefix-$index").apply {
                isDaemon = true
            }
        }
    }
}
