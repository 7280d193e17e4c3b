package com.garnelio.robot.cctv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Inspection session record.
 *
 * Field names follow SewerAI's export fields. Coded fields are kept as
 * Strings holding the raw code; the matching UI label is resolved at
 * display time.
 *
 * createdAt / date are kept as Long (epoch millis).
 */
@Entity(tableName = "inspections")
data class InspectionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    // Identity + crew
    val surveyedBy: String = "",
    val certification: String = "",

    // Location
    val location: String = "",
    @ColumnInfo(defaultValue = "")
    val city: String = "",
    val date: Long = System.currentTimeMillis(),
    val notes: String = "",

    // Engineering references
    val upstreamMh: String = "",
    val downstreamMh: String = "",
    val surveyDir: String = "",
    val surveyReason: String = "",
    val workOrder: String = "",

    // Pipe attributes, flow control, pre-cleaning and pipe use, stored as codes;
    // labels are resolved at display time.
    val flowControl: String = "",
    val preCleaning: String = "",
    val pipeUse: String = "",
    val pipeShape: String = "",
    val pipeMaterial: String = "",
    val pipeDia: String = "",
    // Non-circular pipe dimensions.
    @ColumnInfo(defaultValue = "")
    val pipeWidth: String = "",
    @ColumnInfo(defaultValue = "")
    val pipeHeight: String = "",
    val pipeLength: String = "",
    val pipeRelining: String = "",

    @Deprecated("Use pressureValue; SewerAI has no pressure-pipe boolean header")
    val pressurePipe: Boolean = true,
    @ColumnInfo(defaultValue = "")
    val pressureValue: String = "",

    val createdAt: Long = System.currentTimeMillis(),

    // Weather code; empty string = not set.
    val weather: String = "",

    // Unit system: true = imperial, false = metric.
    @ColumnInfo(defaultValue = "1")
    val isImperial: Boolean = true,

    val isActive: Boolean = true,

    // Pre-allocated SewerAI sid per flavor. Empty map = not yet allocated.
    @ColumnInfo(name = "inspectionId", defaultValue = "")
    val inspectionSidMap: Map<String, String> = emptyMap(),
) {
    // ── Label getters — resolve code → UI label via GarnelioApp.instance.
    //    Falls back to the raw code if the resources are unavailable
    //    or the code is not found.
    private fun codeLabel(code: String, codesRes: Int, labelsRes: Int): String {
        // Empty means not set, so it returns early and an empty code is never matched against an
        // entry in the codes array.
        if (code.isEmpty()) return code
        // Any exception while reaching the app resources makes the label fall back to the raw
        // code, so these getters do not throw from that access.
        val res = try { GarnelioApp.instance.resources } catch (_: Exception) { null } ?: return code
        val codes = res.getStringArray(codesRes)
        val labels = res.getStringArray(labelsRes)
        // The codes and labels arrays are paired by position. A missing code gives -1, and a
        // labels array shorter than codes fails the indices check; both cases return the raw code.
        val idx = codes.indexOf(code)
        return if (idx in labels.indices) labels[idx] else code
    }
    /**
     * Each getter reads both arrays again on every access, so each codes array must stay in the
     * same order as its labels array.
     */
    val locationLabel: String get() = codeLabel(location, R.array.location_codes, R.array.locations)
    val weatherLabel: String get() = codeLabel(weather, R.array.weather_codes, R.array.weather_conditions)
    val flowControlLabel: String get() = codeLabel(flowControl, R.array.flow_control_code, R.array.flow_control)
    val preCleaningLabel: String get() = codeLabel(preCleaning, R.array.pre_cleaning_codes, R.array.pre_cleaning)
    val pipeUseLabel: String get() = codeLabel(pipeUse, R.array.pipe_use_codes, R.array.pipe_use)
    val pipeShapeLabel: String get() = codeLabel(pipeShape, R.array.pipe_shape_codes, R.array.pipe_shape)
    val pipeMaterialLabel: String get() = codeLabel(pipeMaterial, R.array.pipe_material_codes, R.array.pipe_material)
    val pipeReliningLabel: String get() = codeLabel(pipeRelining, R.array.lining_type_codes, R.array.lining_type)
    val surveyDirLabel: String get() = codeLabel(surveyDir, R.array.direction_codes, R.array.direction)
    val surveyReasonLabel: String get() = codeLabel(surveyReason, R.array.purpose_code, R.array.Purpose)
    // Looks up surveyedBy in the lining-type arrays.
    val surveyedRLabel: String get() = codeLabel(surveyedBy, R.array.lining_type_codes, R.array.lining_type)

    /**
     * This formats date, not createdAt, in the device's default time zone.
     */
    val creatTime: String
        get() {
            // The formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digits ASCII whatever the device locale.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            return  dateFormat.format(date)
        }
}
