/*
 * Wraps a native image-processing engine in a process-wide singleton and turns its output into an
 * Android bitmap. The companion loads the native library, declares the static native entry points
 * and hands out the single instance. Callers configure the engine through initEngine first.
 * process then runs the native step, reads the result's width, height, stride and channel count,
 * checks them, copies the returned buffer into a tightly packed byte array and builds an ARGB_8888
 * bitmap from it. Calls made through the instance are serialized on engineLock. initEngine and
 * process report failure by logging and returning false or null.
 */
package com.alratia.pipemeasurelibrary.main

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PipeImageUtil private constructor(context: Context) {

    companion object {
        private const val TAG = "PipeImageUtil"

        /**
         * Volatile, so a thread that takes the lock-free fast path in getInstance sees a fully
         * published instance.
         */
        @Volatile
        private var instance: PipeImageUtil? = null

        /**
         * Runs when the class is initialized, so the native library is loaded before any external
         * function below can be called.
         */
        init {
            System.loadLibrary("pipeImageLibrary")
        }

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside the lock stops two racing threads from both constructing one. Only
         * the first caller's context is used; contexts passed later are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): PipeImageUtil {
            val currentInstance = instance
            if (currentInstance != null) return currentInstance

            return synchronized(PipeImageUtil::class.java) {
                val again = instance
                if (again != null) {
                    again
                } else {
                    PipeImageUtil(context).also {
                        instance = it
                    }
                }
            }
        }

        /**
         * Native: reset engine state.
         */
        @JvmStatic
        external fun reset(): Int

        /**
         * Native: process input bitmap and return the result buffer, or null on failure.
         */
        @JvmStatic
        external fun processBitmap(bitmap: Bitmap): ByteBuffer?

        /**
         * Native: result meta of the last processBitmap() call.
         */
        @JvmStatic
        external fun getResultWidth(): Int

        /**
         * Like getResultWidth, these describe the last processBitmap result, so they have to be
         * read before another processBitmap call replaces it.
         */
        @JvmStatic
        external fun getResultHeight(): Int

        @JvmStatic
        external fun getResultStride(): Int

        @JvmStatic
        external fun getResultChannels(): Int

        /**
         * Native: last error message, may be null.
         */
        @JvmStatic
        external fun getLastError(): String?
    }

    /**
     * The application context is kept instead of the caller's context, so the long-lived singleton
     * does not hold on to an Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Guards configure, reset and the whole process sequence. getInstance yields one instance, so
     * in effect this is one lock for the engine.
     */
    private val engineLock = Any()

    /**
     * Written only under engineLock; volatile so readers see the latest value.
     */
    @Volatile
    var isConfigured: Boolean = false
        private set

    /**
     * Updated only after a successful configure. After a failed re-init it can still name the
     * earlier path while isConfigured is false.
     */
    var currentYamlPath: String? = null
        private set

    /**
     * Native: one-time engine config.
     */
    external fun configure(
        yamlPath_: String,
        safeMarginPx: Double,
        imageScale: Double,
        maxResultHeight: Int,
        enableDebug: Boolean,
        debugDir_: String?,
        enableLog: Boolean,
        logPath: String?
    ): Int

    /**
     * Rejects a null or blank path without touching native code. It configures the engine with
     * fixed margin, scale, debug and log settings plus the given maxHeight, and returns true only
     * when configure returns 0.
     */
    fun initEngine(
        yamlPath: String?,
        maxHeight: Int
    ): Boolean {
        if (yamlPath.isNullOrBlank()) {
            Log.e(TAG, "initEngine failed: yamlPath is empty")
            return false
        }

        Log.d("PipeImageUtil", "gjdInitEngine: ${maxHeight}")

        synchronized(engineLock) {
            val ret = configure(
                yamlPath_ = yamlPath,
                safeMarginPx = 3.0,
                imageScale = 0.3,
                maxResultHeight = maxHeight,
                enableDebug = true,
                debugDir_ = "",
                enableLog = true,
                logPath = "mnt/sdcard/PipeImageLog.txt"
            )

            // Clearing the flag makes process refuse to run until a later initEngine succeeds.
            if (ret != 0) {
                isConfigured = false
                Log.e(TAG, "configure failed, ret=$ret, err=${getSafeLastError()}")
                return false
            }

            isConfigured = true
            currentYamlPath = yamlPath
            Log.i(TAG, "initEngine success, yamlPath=$yamlPath")
            return true
        }
    }

    /**
     * Only logs the native result and leaves isConfigured unchanged, so process is still allowed
     * after a reset.
     */
    fun resetEngine() {
        synchronized(engineLock) {
            val ret = reset()
            if (ret != 0) {
                Log.e(TAG, "reset failed, ret=$ret, err=${getSafeLastError()}")
            } else {
                Log.i(TAG, "reset success")
            }
        }
    }

    /**
     * Returns a new bitmap holding the engine's output, or null on any failure.
     */
    fun process(inputBitmap: Bitmap?): Bitmap? {
        if (!isBitmapValid(inputBitmap)) {
            Log.e(TAG, "process failed: inputBitmap invalid")
            return null
        }

        // The native call and the metadata reads share one critical section, so another thread's
        // processBitmap cannot replace the metadata between them.
        synchronized(engineLock) {
            if (!isConfigured) {
                Log.e(TAG, "process failed: engine not configured")
                return null
            }

            val nativeBuffer = try {
                Log.d(TAG, "process: =================================start========================")
                // Cannot be null here, because isBitmapValid returns false for null.
                val buffer = processBitmap(inputBitmap!!)
                Log.d(TAG, "process: ---------------------------------end------------------------")
                buffer
            } catch (throwable: Throwable) {
                Log.e(TAG, "processBitmap native call crashed: ${throwable.message}", throwable)
                return null
            }

            if (nativeBuffer == null) {
                Log.e(TAG, "processBitmap failed, err=${getSafeLastError()}")
                return null
            }

            // Each getter is guarded on its own; an exception from any of them ends the call with
            // null.
            val width = try {
                getResultWidth()
            } catch (throwable: Throwable) {
                Log.e(TAG, "read native meta failed: ${throwable.message}", throwable)
                return null
            }

            val height = try {
                getResultHeight()
            } catch (throwable: Throwable) {
                Log.e(TAG, "read native meta failed: ${throwable.message}", throwable)
                return null
            }

            val stride = try {
                getResultStride()
            } catch (throwable: Throwable) {
                Log.e(TAG, "read native meta failed: ${throwable.message}", throwable)
                return null
            }

            val channels = try {
                getResultChannels()
            } catch (throwable: Throwable) {
                Log.e(TAG, "read native meta failed: ${throwable.message}", throwable)
                return null
            }

            Log.d(
                TAG,
                "result width=$width, height=$height, stride=$stride, channels=$channels, " +
                        "isDirect=${nativeBuffer.isDirect}, capacity=${safeCapacity(nativeBuffer)}, " +
                        "limit=${safeLimit(nativeBuffer)}, position=${safePosition(nativeBuffer)}"
            )

            if (!isMetaValid(width, height, stride, channels)) {
                Log.e(
                    TAG,
                    "invalid result meta: width=$width, height=$height, stride=$stride, " +
                            "channels=$channels, err=${getSafeLastError()}"
                )
                return null
            }

            // Example: width 100, channels 4, stride 416 and height 50 give rowBytes 400,
            // requiredSrcSize 20800 and packedSize 20000.
            val rowBytesLong = (width * channels).toLong()
            val requiredSrcSizeLong = stride.toLong() * height.toLong()
            val packedSizeLong = rowBytesLong * height.toLong()

            // Catches sizes that come out as zero or negative.
            if (requiredSrcSizeLong <= 0 || packedSizeLong <= 0) {
                Log.e(
                    TAG,
                    "invalid required size, requiredLong=$requiredSrcSizeLong, " +
                            "packedLong=$packedSizeLong"
                )
                return null
            }

            // ByteArray sizes are Int, so larger results are rejected before the toInt conversions
            // below.
            if (requiredSrcSizeLong > Int.MAX_VALUE || packedSizeLong > Int.MAX_VALUE) {
                Log.e(
                    TAG,
                    "image too large, requiredLong=$requiredSrcSizeLong, " +
                            "packedLong=$packedSizeLong"
                )
                return null
            }

            val requiredSrcSize = requiredSrcSizeLong.toInt()
            val packedSize = packedSizeLong.toInt()
            val rowBytes = width * channels

            val resultBuffer = try {
                // Use duplicate() to avoid changing the original native buffer's position.
                // The returned nativeBuffer still belongs to native memory.
                val readBuffer = nativeBuffer.duplicate()
                readBuffer.order(ByteOrder.nativeOrder())
                readBuffer.position(0)

                // After position(0), remaining is the limit, and that must cover all stride *
                // height bytes of padded rows.
                val remaining = readBuffer.remaining()
                if (remaining < requiredSrcSize) {
                    Log.e(
                        TAG,
                        "buffer size not enough, available=$remaining, " +
                                "requiredBytes=$requiredSrcSize, width=$width, " +
                                "height=$height, stride=$stride"
                    )
                    return null
                }

                // Caps reads at the padded image region, so bytes after it are never copied.
                readBuffer.limit(requiredSrcSize)
                readBuffer
            } catch (throwable: Throwable) {
                Log.e(TAG, "prepare readBuffer failed: ${throwable.message}", throwable)
                return null
            }

            val rgbaBytes: ByteArray

            try {
                // With no row padding, one bulk get already yields the packed layout.
                if (stride == rowBytes) {
                    rgbaBytes = ByteArray(packedSize)
                    resultBuffer.get(rgbaBytes, 0, packedSize)
                } else {
                    // Read the padded rows first, then pack them without the stride padding.
                    val tempSrcBytes = ByteArray(requiredSrcSize)
                    resultBuffer.get(tempSrcBytes, 0, requiredSrcSize)

                    rgbaBytes = ByteArray(packedSize)

                    // Copies only the first rowBytes of each padded row. In the example above, row
                    // 1 is read from offset 416 and written to offset 400.
                    for (y in 0 until height) {
                        val srcPos = y * stride
                        val dstPos = y * rowBytes

                        // Guards each row's source and destination ranges; an out-of-range row
                        // ends the call with null instead of an exception from arraycopy.
                        if (srcPos < 0 ||
                            dstPos < 0 ||
                            srcPos + rowBytes > tempSrcBytes.size ||
                            dstPos + rowBytes > rgbaBytes.size
                        ) {
                            Log.e(
                                TAG,
                                "row copy overflow, y=$y, srcPos=$srcPos, dstPos=$dstPos, " +
                                        "rowBytes=$rowBytes, rgbaBytes.length=${tempSrcBytes.size}, " +
                                        "packed.length=${rgbaBytes.size}"
                            )
                            return null
                        }

                        System.arraycopy(tempSrcBytes, srcPos, rgbaBytes, dstPos, rowBytes)
                    }
                }
            } catch (e: BufferUnderflowException) {
                Log.e(TAG, "buffer underflow while reading nativeBuffer", e)
                return null
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OOM while allocating image buffer", e)
                return null
            } catch (throwable: Throwable) {
                Log.e(TAG, "read nativeBuffer failed: ${throwable.message}", throwable)
                return null
            }

            // copyPixelsFromBuffer copies raw bytes without conversion, so the engine's byte order
            // becomes the bitmap's in-memory ARGB_8888 layout. It needs width * height * 4 bytes,
            // which packedSize equals because channels must be 4.
            return try {
                val outBitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )

                val pixelBuffer = ByteBuffer.wrap(rgbaBytes)
                pixelBuffer.order(ByteOrder.nativeOrder())
                // Sets the position to 0 so the pixel copy starts at the first byte.
                pixelBuffer.rewind()

                outBitmap.copyPixelsFromBuffer(pixelBuffer)

                outBitmap
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OOM while create output bitmap", e)
                null
            } catch (throwable: Throwable) {
                Log.e(TAG, "create bitmap from packed bytes failed: ${throwable.message}", throwable)
                null
            }
        }
    }

    /**
     * Rejects null, recycled and zero-sized bitmaps before the engine lock is taken.
     */
    private fun isBitmapValid(bitmap: Bitmap?): Boolean {
        return bitmap != null &&
                !bitmap.isRecycled &&
                bitmap.width > 0 &&
                bitmap.height > 0
    }

    /**
     * Turns a null message or a failing native call into an empty string, so the log lines that
     * use it can still be built.
     */
    private fun getSafeLastError(): String {
        return try {
            getLastError() ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * This and the two helpers below return -1 for a null buffer or a thrown exception; they feed
     * only the debug log.
     */
    private fun safeCapacity(buffer: ByteBuffer?): Int {
        return try {
            buffer?.capacity() ?: -1
        } catch (_: Throwable) {
            -1
        }
    }

    private fun safeLimit(buffer: ByteBuffer?): Int {
        return try {
            buffer?.limit() ?: -1
        } catch (_: Throwable) {
            -1
        }
    }

    private fun safePosition(buffer: ByteBuffer?): Int {
        return try {
            buffer?.position() ?: -1
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * Accepts only 4-channel output whose stride holds at least one packed row; for example, width
     * 100 needs a stride of at least 400.
     */
    private fun isMetaValid(
        width: Int,
        height: Int,
        stride: Int,
        channels: Int
    ): Boolean {
        if (width <= 0 || height <= 0) return false
        if (channels != 4) return false
        if (stride <= 0) return false

        // 4 channels only. If stride includes padding, allow stride >= width * channels.
        return stride >= width * channels
    }
}
