/*
 * Runs a three-position pipe diameter measurement. It turns the camera gimbal to three roll
 * positions, takes one photo at each, passes the saved files to the pipe measurement library, and
 * builds one combined image annotated with the result. initMeasure runs calibration and loads the
 * YAML path before startMeasure, which runs the whole sequence as one cancellable coroutine on the
 * IO dispatcher. Photos reach that coroutine only through setBitmap and a rendezvous channel.
 * Progress and results are published by replacing viewState; saveMeasure writes the combined
 * image, and release resets state and cancels the sequence.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.pipemeasurelibrary.bean.Point2d
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.recycleMeasureCopy
import com.garnelio.robot.cctv.ui.components.safeMeasureCopy
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.measureLaserDistanceMm
import com.garnelio.robot.cctv.utils.rotate90
import com.garnelio.robot.cctv.utils.saveToFile
import com.garnelio.robot.cctv.utils.toDiameter
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.cctv.utils.yamlPath
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.cameraInitTheta
import com.garnelio.robot.pipecrawler.utils.copyAssetFolder
import com.github.drarilio.zoomimage.subsampling.getSize
import com.google.gson.Gson
import java.io.File
import java.util.Vector
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.koin.android.annotation.KoinViewModel

/**
 * Gimbal angles are read from cctvManager.viewState, settings from configManager.currConfig, and
 * photo requests go out through gamepadManager; the photo itself comes back through setBitmap.
 */
@KoinViewModel
class DiameterMeasureViewModel(
    private val cctvManager: CctvEventManager,
    private val configManager: ConfigManager,
    private val gamepadManager: GamepadManager
) :
    ViewModel() {

    /**
     * The working photos handed to the measurement library live here, and their paths come from
     * getPicPath.
     */
    private val picturesDir by lazy { GarnelioApp.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES) }

    /**
     * Copies of the YAML file, the photos and the debug text are collected here, and mkdirs runs
     * before each write.
     */
    private val dcimMeasureDir by lazy {
        File(GarnelioApp.instance.getExternalFilesDir(null), "DiameterMeasure")
    }

    /**
     * Builds the path from the index, for example getPicPath(2) gives measure_diameter2.jpg inside
     * picturesDir; the default 0 is the first capture.
     */
    fun getPicPath(num: Int = 0) = File(picturesDir, "measure_diameter$num.jpg").absolutePath

    val cctvViewState get() = cctvManager.viewState

    /**
     * Each update assigns a new copy of the whole state so Compose sees a new value, and most
     * updates come from the IO coroutine as the sequence advances.
     */
    var viewState by mutableStateOf(DiameterViewState())

    /**
     * startMeasure cancels the previous job before replacing it, release cancels it, and
     * waitForStableAngle polls its isActive to stop early.
     */
    var measureJob: Job? = null

    /**
     * With default capacity this channel is a rendezvous channel, so a send succeeds only while a
     * capture loop is suspended in receive; photos that arrive at other times are rejected in
     * setBitmap.
     */
    private val _photoEvents = Channel<Bitmap>()

    /**
     * Returns silently when the source is missing, overwrites a file with the same name, and logs
     * and swallows any exception so the measurement continues.
     */
    private fun copyToDcim(srcFile: File) {
        try {
            if (!srcFile.exists()) return
            dcimMeasureDir.mkdirs()
            val destFile = File(dcimMeasureDir, srcFile.name)
            srcFile.copyTo(destFile, overwrite = true)
        } catch (e: Exception) {
            LogPlus.e("copyToDcim failed: ${e.message}")
        }
    }

    private fun writeMeasureDebugInfo(yamlPath: String, resultDataPoi: Vector<Point2d>) {
        try {
            dcimMeasureDir.mkdirs()
            // The line holds the YAML path, two spaces, a JSON array of the three recorded roll
            // angles, two spaces, then the JSON of the measured points.
            val content = "$yamlPath  " + Gson().toJson(
                floatArrayOf(
                    viewState.rolAngle1,
                    viewState.rolAngle2,
                    viewState.rolAngle3
                )
            ) + "  " + Gson().toJson(
                resultDataPoi
            )
            // writeText replaces the file, so only the latest run's debug line is kept.
            File(dcimMeasureDir, "pipeMeasureImage.txt").writeText(content)
        } catch (e: Exception) {
            LogPlus.e("writeMeasureDebugInfo failed: ${e.message}")
        }
    }

    /**
     * 初始化管径测量
     */
    fun initMeasure() {
        // State is reset before the background work starts, so the dialog clears at once.
        viewState = DiameterViewState()
        viewModelScope.launch(Dispatchers.IO) {
            "opencv".copyAssetFolder(GarnelioApp.instance)

            // Indices 0 to 5 cover the three files startMeasure writes (0, 1 and 2), so no files
            // from an earlier run remain under those names.
            for (i in 0 until 6) {
                File(getPicPath(i)).delete()
            }
            val pipe = PipeMeasureUtil.iniPipeMeasure()
            // cameraInitTheta is shared top-level state, and calibration runs only while it is
            // still 0.0, so after one nonzero result later calls skip it.
            if (cameraInitTheta == 0.0) {
                cameraInitTheta = pipe.calibrateCameraView(36.0, 20.0)
            }
            // If calibration still gives 0.0, the coroutine returns before initMeasure and before
            // the YAML copy.
            if (cameraInitTheta == 0.0) {
                LogPlus.e("initMeasure: CameraInitTheta is zero!!!!")
                return@launch
            }
            val pipeMeasureUtil = PipeMeasureUtil.iniPipeMeasure()
            // The YAML path comes from the current config, so a config change needs another
            // initMeasure call.
            val yamlPath = configManager.currConfig.yamlPath()
            pipeMeasureUtil.initMeasure(yamlPath)
            copyToDcim(File(yamlPath))
            LogPlus.e(
                "initMeasure: finish----------" + yamlPath + ",,,," + File(yamlPath).exists()
            )
        }

    }

    /**
     * 管径测量流程：在三个角度拍照后计算管径
     */
    fun startMeasure() {
        // Cancelling first keeps only one sequence sending gimbal commands and receiving from the
        // photo channel.
        measureJob?.cancel()
        measureJob = viewModelScope.launch(Dispatchers.IO) {
            //第一阶段
            CctvUtil.getInstance().setPtzMove(
                127,
                5,
                configManager.currConfig.frontLight,
                false,
                true
            )

            // The two gimbal commands are sent 100 ms apart rather than back to back.
            delay(100)
            //开始第一阶段
            //发送云台消息，开始控制
            CctvUtil.getInstance().setPtzMove(
                7, 5,
                configManager.currConfig.frontLight,
                false,
                true
            )

            // Phase one accepts a roll within 0–10 or 350–360, that is, near the 0/360 wrap on
            // either side; after 12 s it goes on even if the gimbal is not stable.
            waitForStableAngle(0f..10f, 350f..360f)


            //记录位置
            viewState = viewState.copy(rolAngle1 = cctvViewState.ptzRollAngle)

            // This only asks for a photo; the bitmap arrives later through setBitmap and
            // _photoEvents.
            gamepadManager.takePhoto(1)

            // Each pass waits up to 3000 ms; on timeout it asks for a photo again and pauses 500
            // ms, and only a received photo or cancellation ends the loop. State gets the rotate90
            // result, while the photo as received is saved to file 0 for the library.
            while (isActive) {
                val photo = withTimeoutOrNull(3000) { _photoEvents.receive() }
                if (photo != null) {
                    val file = getPicPath(0)
                    viewState = viewState.copy(bmp1 = photo.rotate90())
                    // The DCIM copy is made only when saveToFile reports success.
                    if (photo.saveToFile(file)) {
                        copyToDcim(File(file))
                    }
                    break
                }
                gamepadManager.takePhoto(1)
                delay(500)
            }

            CctvUtil.getInstance().setPtzMove(
                2, 5,
                configManager.currConfig.frontLight,
                false,
                true
            )

            // Polls every 100 ms until the roll is in [100, 140); this loop has no timeout, so
            // only cancellation ends it if the angle never gets there.
            while (isActive) {
                val currentAngle = cctvViewState.ptzRollAngle
                if (currentAngle >= 100 && currentAngle < 140) {
                    break
                }
                delay(100)
            }

            // After the coarse move, an absolute angle command follows, and the loop below waits
            // for the closed range [110, 130] before the stability check.
            CctvUtil.getInstance().setPtzMoveToAngle(90, 120)

            while (isActive) {
                val currentPitch = cctvViewState.ptzRollAngle

                if (currentPitch >= 110 && currentPitch <= 130) {
                    break
                }
                delay(200)
            }
            // The range matches the loop above, so this call mostly waits for both axes to stop
            // changing.
            waitForStableAngle(110f..130f)

            CctvUtil.getInstance().setPtzMove(
                0, 9,
                configManager.currConfig.frontLight,
                false,
                true
            )
            // Sends zoom command 2, then 0 after 200 ms, then waits 1.5 s before reading the angle
            // and asking for the second photo.
            FrontCameraUtil.getInstance().zoomControl(2)
            delay(200)
            FrontCameraUtil.getInstance().zoomControl(0)
            delay(1500)
            //执行完后拍照
            viewState = viewState.copy(rolAngle2 = cctvViewState.ptzRollAngle)

            gamepadManager.takePhoto(1)
            // This is the same capture loop as the first phase, using the Duration overload of the
            // same 3000 ms timeout, and it saves to file index 1.
            while (isActive) {
                val photo =
                    withTimeoutOrNull(3000.toDuration(DurationUnit.MILLISECONDS)) { _photoEvents.receive() }
                if (photo == null) {
                    gamepadManager.takePhoto(1)
                    delay(500)
                } else {
                    val file = getPicPath(1)
                    viewState = viewState.copy(bmp2 = photo.rotate90())
                    if (photo.saveToFile(file)) {
                        copyToDcim(File(file))
                    }
                    break
                }
            }

            //第三阶段
            CctvUtil.getInstance().setPtzMove(
                2, 9,
                configManager.currConfig.frontLight,
                false,
                true
            )
            // 阻塞循环，直到条件满足
            while (isActive) {
                // The third phase polls every 100 ms for a roll in [220, 260), again with no
                // timeout.
                val currentAngle = cctvViewState.ptzRollAngle

                if (currentAngle >= 220 && currentAngle < 260) {
                    break
                }

                // 避免CPU空转，稍微等待一下
                delay(100)
            }
            CctvUtil.getInstance().setPtzMove(
                0, 9,
                configManager.currConfig.frontLight,
                false,
                true
            )

            // The gimbal is sent to the third target; the closed range [230, 250] is then required
            // before the stability check.
            CctvUtil.getInstance().setPtzMoveToAngle(90, 240)
            while (isActive) {
                val currentPitch = cctvViewState.ptzRollAngle
                if (currentPitch >= 230 && currentPitch <= 250) {
                    break
                }
                delay(200)
                // 避免CPU空转，稍微等待一下
            }
            waitForStableAngle(230f..250f)

            //缩小相机
            CctvUtil.getInstance().setPtzMove(
                0, 9,
                configManager.currConfig.frontLight,
                false,
                true
            )
            FrontCameraUtil.getInstance().zoomControl(2)
            delay(200)
            FrontCameraUtil.getInstance().zoomControl(0)
            delay(1500)
            //执行完后拍照
            viewState = viewState.copy(rolAngle3 = cctvViewState.ptzRollAngle)
            // The third capture follows the same retry rules and writes file index 2.
            gamepadManager.takePhoto(1)
            while (isActive) {
                val photo =
                    withTimeoutOrNull(3000) { _photoEvents.receive() }
                if (photo == null) {
                    gamepadManager.takePhoto(1)
                    delay(500)
                } else {
                    val file = getPicPath(2)
                    viewState = viewState.copy(bmp3 = photo.rotate90())
                    if (photo.saveToFile(file)) {
                        copyToDcim(File(file))
                    }
                    break
                }
            }

            // Paths are added in capture order 0, 1, 2, which pairs them with rolAngle1 to
            // rolAngle3, and updateFinishPic needs exactly three.
            val picPaths = Vector<String>()
            picPaths.add(getPicPath(0))
            picPaths.add(getPicPath(1))
            picPaths.add(getPicPath(2))
            LogPlus.e("图片内容==" + picPaths)


            // The library gets the three paths plus the laser distance in millimetres from the
            // current config, and its result is later turned into a Float for display.
            val measurePipeDiameter =
                PipeMeasureUtil.iniPipeMeasure()
                    .measurePipeDiameter(
                        picPaths,
                        configManager.currConfig.measureLaserDistanceMm()
                    )


            // The points are read after measurePipeDiameter returns, and the debug file is written
            // only when there is at least one point.
            val resultDataPoi: Vector<Point2d> =
                PipeMeasureUtil.iniPipeMeasure().measurePipeDiameterRedPoint
            LogPlus.e("图片内容==" + resultDataPoi)
            if (resultDataPoi.isNotEmpty()) {
                writeMeasureDebugInfo(configManager.currConfig.yamlPath(), resultDataPoi)
            }

            //画图开始
            //开始贴图计算
            updateFinishPic(picPaths, measurePipeDiameter.toFloat(), resultDataPoi)

            //还原位置
            LogPlus.w("开始第四阶段==" + measurePipeDiameter)
            // Unlike the earlier gimbal commands, this one passes false as the last argument.
            CctvUtil.getInstance().setPtzMove(
                5, 9,
                configManager.currConfig.frontLight,
                false,
                false
            )

            //结束任务
            LogPlus.w("管径测量流程执行完成")

            // finished is set only after the combined image is built, so cancelling at any earlier
            // step leaves it false.
            viewState = viewState.copy(finished = true)
        }
    }

    /**
     * 保存
     * @return the saved file's path, or null when nothing was saved
     */
    fun saveMeasure(): String? {

        // When no combined image exists, a failure toast is shown and null is returned.
        val bmp = viewState.appendBmp
        if (bmp != null) {
            val file = false.createPath()
            // The bitmap is copied to a mutable ARGB_8888 copy before saving; if saving fails,
            // null is returned with no toast.
            if (bmp.copy(Bitmap.Config.ARGB_8888, true).saveToFile(file.absolutePath)) {
                R.string.saved_successfully.toast()
                return file.absolutePath
            }
        } else
            R.string.save_failed.toast()
        return null
    }

    /**
     * 等待云台旋转到指定角度（带容错）
     *
     * @param targetRolRange  目标Roll范围
     * @param targetRolRange2 可选第二Roll范围（双角度判断）
     */
    private suspend fun waitForStableAngle(
        targetRolRange: ClosedFloatingPointRange<Float>,
        targetRolRange2: ClosedFloatingPointRange<Float>? = null,
    ) {
        // Samples every 350 ms for up to 12 s. Because the first sample only seeds the last
        // values, the earliest return is three stable samples later, about 3 × 350 = 1050 ms, plus
        // the 300 ms settle delay.
        val startTime = System.currentTimeMillis()
        val rotationTimeout = 12000L

        // -999 lies below the -180 guard, so the first sample can never count as stable.
        var lastPitch = -999f
        var lastRoll = -999f

        var stableCounter = 0
        val requiredStableCount = 3 // 需要连续3次满足条件

        while (System.currentTimeMillis() - startTime < rotationTimeout) {
            // 1. 安全检查：支持协程取消
            if (measureJob?.isActive == false) return

            val curRol = cctvViewState.ptzRollAngle
            val curPitch = cctvViewState.ptzPitchAngle

            // 计算是否在目标范围内
            val inRange =
                curRol in targetRolRange || (targetRolRange2 != null && curRol in targetRolRange2)

            // 检查两个轴的变化幅度是否都极小
            // 如果差异小于0.1度，认为该轴已静止
            val isRolMoving = lastRoll >= -180f && getAngleDiff(curRol, lastRoll) < 0.1f
            // Despite its name, each flag is true when that axis changed by less than 0.1° since
            // the last sample; pitch uses a plain difference with no 360° wrap.
            val isPitchMoving = lastPitch >= -180f && kotlin.math.abs(curPitch - lastPitch) < 0.1f
            // Any sample out of range or still changing resets the counter, so three stable
            // samples must come in a row.
            if (inRange && isRolMoving && isPitchMoving) {
                stableCounter++
                if (stableCounter >= requiredStableCount) {
                    LogPlus.d(
                        "TAG",
                        "云台双轴已在目标范围内停稳: Rol=$curRol, Pitch=$curPitch"
                    )
                    // A short extra settle time before the caller records the angle.
                    delay(300)
                    return
                }
            } else {
                stableCounter = 0 // 只要有一个轴不满足，就重置
            }

            lastPitch = curPitch
            lastRoll = curRol

            // 采样间隔建议稍微长一点点，给传感器数值稳定时间
            delay(350)
        }
        // On timeout the method only logs and returns normally, and the sequence carries on at the
        // current position.
        LogPlus.e("TAG", "停稳判定超时，当前: Rol=${cctvViewState.ptzRollAngle}, Pitch=${cctvViewState.ptzPitchAngle}")


        // 兜底：即便没稳住也返回，避免测量流程彻底卡死
    }

    /**
     * 提取角度差值计算逻辑，处理360度闭环
     */
    private fun getAngleDiff(a: Float, b: Float): Float {
        // Takes the shorter way around the circle: a=359, b=1 gives diff 358, which is over 180,
        // so the result is 2; a=10, b=20 stays 10.
        val diff = kotlin.math.abs(a - b)
        return if (diff > 180f) 360 - diff else diff
    }

    /**
     * Cancelling the job also ends any capture or angle loop, because each checks isActive or is
     * suspended in a cancellable call.
     */
    fun release() {
        viewState = DiameterViewState()
        measureJob?.cancel()
    }

    /**
     * A null bitmap is ignored; otherwise only the copy is sent, and the caller keeps its
     * original.
     */
    fun setBitmap(
        bmp: Bitmap?
    ) {
        if (bmp != null) {
            //  保护测量流程：发送给协程前做kotlin本地副本，隔离SDK释放
            val safeBmp = bmp.safeMeasureCopy() ?: return
            LogPlus.e("我来拍照===>" + safeBmp.byteCount)
            // trySend fails when no capture loop is waiting on the channel, and the copy is then
            // recycled here because nothing else holds it.
            val result = _photoEvents.trySend(safeBmp)
            if (result.isFailure) {
                safeBmp.recycleMeasureCopy()
            }
        }

    }

    /**
     * Draws the measured points onto each photo, then joins the three into one image with the
     * diameter text.
     */
    private suspend fun updateFinishPic(
        picPaths: Vector<String>,
        measurePipeDiameter: Float,
        vector: Vector<Point2d>
    ) {

        LogPlus.e("我来了,点==" + picPaths.size + ",,,,Vector<Point2d>=" + vector.size)
        // Returns with state unchanged unless exactly three paths are given.
        if (picPaths.size != 3) return
        //处理点
        val bmp1 = if (vector.isNotEmpty()) {
            // Points come in pairs per photo: indices 0–1 belong to file 0, 2–3 to file 1 and 4–5
            // to file 2.
            val point2d = vector[0]
            val point2d1 = vector[1]
            // The saved file is decoded again, so the circles use the coordinates of the saved
            // photo, and getPoiBitmapMerg applies rotate90 afterwards; if decoding fails, the
            // bitmap already in state is kept.
            val photo = BitmapFactory.decodeFile(picPaths[0])
            val poiBitmapMerg = if (photo != null) getPoiBitmapMerg(point2d, point2d1, photo) else viewState.bmp1
            viewState = viewState.copy(bmp1 = poiBitmapMerg)
            poiBitmapMerg
        } else
            viewState.bmp1
        // The 1 s pauses between photos let each annotated image show in state before the next
        // one.
        delay(1000)
        // The second and third annotations run only when the list holds enough points for their
        // pairs.
        val bmp2 = if (vector.size > 2) {
            val point2d = vector[2]
            val point2d1 = vector[3]
            val photo = BitmapFactory.decodeFile(picPaths[1])
            val poiBitmapMerg = if (photo != null) getPoiBitmapMerg(point2d, point2d1, photo) else viewState.bmp2
            viewState = viewState.copy(bmp2 = poiBitmapMerg)
            poiBitmapMerg
        } else
            viewState.bmp2
        delay(1000)
        val bmp3 = if (vector.size > 4) {
            val point2d = vector[4]
            val point2d1 = vector[5]
            val photo = BitmapFactory.decodeFile(picPaths[2])
            val poiBitmapMerg = if (photo != null) getPoiBitmapMerg(point2d, point2d1, photo) else viewState.bmp3
            viewState = viewState.copy(bmp3 = poiBitmapMerg)
            poiBitmapMerg
        } else
            viewState.bmp3
        delay(1000)
        // 通过算法出来的结果
        val unit = configManager.currConfig.unitType
        // Joins the localised label with the diameter formatted for the configured unit type.
        val measurePipeDiameterStr =
            GarnelioApp.instance.getString(R.string.DiameterMeasurement) + ":" + measurePipeDiameter.toDiameter(
                unit
            )
        LogPlus.e("TAG", "measurePipeDiameter: " + measurePipeDiameterStr)

        //出来合并图片
        val appendBmp =
            combineBitmapsWithText(viewState.bmp1, viewState.bmp2, viewState.bmp3, measurePipeDiameterStr)
        // The combine step reads the bitmaps from viewState, not the local bmp values, and stores
        // its result as appendBmp.
        viewState = viewState.copy(appendBmp = appendBmp)
    }

    /**
     * Returns null when the photo is recycled or the merge fails; otherwise it returns the
     * annotated photo after rotate90.
     */
    private fun getPoiBitmapMerg(
        poi0: Point2d,
        poi1: Point2d,
        photo: Bitmap
    ): Bitmap? {
        // This check comes before the overlay is allocated, so a recycled photo costs no memory.
        if (photo.isRecycled) return null
        val createBitmapWithCircles =
            createBitmapWithCircles(
                photo.width,
                photo.height,
                poi0.x.toFloat(), poi0.y.toFloat(),
                poi1.x.toFloat(), poi1.y.toFloat(),
                15f, Color.GREEN
            )
        val mergeBitmap =
            (mergeBitmap(photo, createBitmapWithCircles))?.run { this.rotate90() }
        // Only the overlay is recycled here; the decoded photo is left to the garbage collector.
        createBitmapWithCircles.recycle()
        return mergeBitmap
    }

    /**
     * 创建包含所有圆形的Bitmap
     * @param width 画布宽度
     * @param height 画布高度
     * @param poi1X 第一个点的X坐标
     * @param poi1Y 第一个点的Y坐标
     * @param poi2X 第二个点的X坐标
     * @param poi2Y 第二个点的Y坐标
     * @param radius 圆的半径
     * @param color 圆的颜色
     * @return 绘制了圆的Bitmap
     */
    fun createBitmapWithCircles(
        width: Int,
        height: Int,
        poi1X: Float,
        poi1Y: Float,
        poi2X: Float,
        poi2Y: Float,
        radius: Float,
        color: Int
    ): Bitmap {
        // 创建透明背景的Bitmap
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 设置完全透明的背景
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // 创建画笔
        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // The stroke is half the radius, so the 15 px circles in getPoiBitmapMerg get a 7.5 px
            // ring centred on each point.
            strokeWidth = radius / 2
            this.color = color
        }

        // 绘制两个圆
        canvas.drawCircle(poi1X, poi1Y, radius, paint)
        canvas.drawCircle(poi2X, poi2Y, radius, paint)

        return bitmap
    }

    /**
     * Returns null if either input is null or recycled, or if drawing throws.
     */
    fun mergeBitmap(backBitmap: Bitmap?, frontBitmap: Bitmap?): Bitmap? {
        if (backBitmap == null || backBitmap.isRecycled || frontBitmap == null || frontBitmap.isRecycled) {
            LogPlus.e("backBitmap=$backBitmap;frontBitmap=$frontBitmap")
            return null
        }
        try {
            // The back bitmap is copied into a mutable ARGB_8888 bitmap, so the caller's bitmap is
            // not changed.
            val bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            // 开始加载第二张 (隐藏区域) 图片，一定要带宽高的参数
            val leftRect = Rect(0, 0, backBitmap.width, backBitmap.height)
            // The whole front bitmap is scaled into the back bitmap's full bounds, so an overlay
            // of a different size would be stretched to fit.
            canvas.drawBitmap(
                frontBitmap,
                Rect(0, 0, frontBitmap.width, frontBitmap.height),
                leftRect,
                null
            )
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


    /**
     * Returns null if any non-null input is recycled. The three images are placed side by side,
     * and the text sits in a bubble centred horizontally at one third of the height.
     */
    fun combineBitmapsWithText(
        bitmap1: Bitmap?,
        bitmap2: Bitmap?,
        bitmap3: Bitmap?,
        measureEndStr: String
    ): Bitmap? {
        if (bitmap1?.isRecycled == true || bitmap2?.isRecycled == true || bitmap3?.isRecycled == true) return null
        LogPlus.e("bitmap大小==>" + bitmap2?.getSize() + "==>" + bitmap3?.getSize())
        // 计算合并后bitmap的宽度和高度
        val totalWidth = bitmap1!!.width + bitmap2!!.width + bitmap3!!.width
        // The canvas is as tall as the tallest image, and shorter images leave transparent space
        // below them.
        val maxHeight = Math.max(bitmap1.height, Math.max(bitmap2.height, bitmap3.height))

        // 创建最终的合并bitmap
        val combinedBitmap = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.ARGB_8888)

        // 创建画布
        val canvas = Canvas(combinedBitmap)

        // 设置透明背景
        canvas.drawColor(Color.TRANSPARENT)

        // 绘制前3个bitmap，从左到右水平排列
        canvas.drawBitmap(bitmap1, 0f, 0f, null)
        // Each image starts where the previous ones end; for three 1080-wide images the x offsets
        // are 0, 1080 and 2160.
        canvas.drawBitmap(bitmap2, bitmap1.width.toFloat(), 0f, null)
        canvas.drawBitmap(bitmap3, (bitmap1.width + bitmap2.width).toFloat(), 0f, null)

        // 设置字体画笔
        val textPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 60f
            isFakeBoldText = true
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        // 计算文字位置
        val textX = totalWidth / 2f
        // For a 3240 × 1920 canvas, the text centre is at x = 1620, y = 640.
        val textY = maxHeight / 3f

        // 计算文字边界
        val fontMetrics = textPaint.fontMetrics
        val textWidth = textPaint.measureText(measureEndStr)

        // 绘制半透明黑色气泡背景
        val bubblePaint = Paint().apply {

            // The alpha 0x80 makes the bubble about half-transparent black.
            color = Color.parseColor("#80000000")
            style = Paint.Style.FILL
        }

        // 气泡边距
        val bubbleRect = RectF(
            textX - textWidth / 2 - 20,        // 左边
            textY + fontMetrics.ascent - 10,   // 上边
            textX + textWidth / 2 + 20,        // 右边
            textY + fontMetrics.descent + 40  // 下边
        )

        // 绘制圆角矩形气泡
        canvas.drawRoundRect(bubbleRect, 10f, 10f, bubblePaint)

        // 绘制黄色文字
        canvas.drawText(
            measureEndStr,
            textX,
            textY - (fontMetrics.ascent + fontMetrics.descent) / 2,
            textPaint
        )

        // The bubble is built around textY as a baseline, while the text baseline is moved by half
        // of (ascent + descent) so the glyphs centre on textY.
        return combinedBitmap
    }

    /**
     * Maps an angle to a duration in steps: under 20 gives 150, under 60 gives 300, and anything
     * else gives 1000; for example, 45 gives 300.
     */
    fun getPtzMoevTimeByAngel(angle: Float): Long {
        if (angle < 20) return 150
        if (angle < 60) return 300
        return 1000

    }

}
