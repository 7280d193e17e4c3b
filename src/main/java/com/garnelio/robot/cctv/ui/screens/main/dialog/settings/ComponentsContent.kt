/*
 * Shows a fixed table of three robot components (reel, crawler, camera) with serial number,
 * temperature, two pressures, total hours, odometer and firmware version. ComponentsContent reads
 * live readings from the view model's cctvViewState, per-component usage stats and the unit
 * settings in configState, then formats everything into ComponentData rows of plain strings. Those
 * rows are laid out under a header row whose column weights match the data cells. DataCell rounds
 * its corners by row position so that cells stacked across rows read as continuous columns, and
 * DottedDivider separates the rows.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import org.koin.compose.viewmodel.koinViewModel
import com.garnelio.robot.cctv.ui.components.AutoResizeText
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toPressure
import com.garnelio.robot.cctv.utils.toTemperature
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey

@Composable
fun ComponentsContent(
    model: ComponentsViewModel = koinViewModel(),
) {
    // Keyed on Unit, so the stats load once when this content enters composition rather than on
    // every recomposition; lookups below use safe calls on each stats entry.
    LaunchedEffect(Unit) { model.loadUsageStats() }
    val cctvViewState = model.cctvViewState
    val usageStats = model.usageStats
    // Collected as state, so a change to any unit setting recomposes and reformats every value
    // below.
    val config by model.configState.collectAsState()

    val unitType = config.unitType
    val temperatureUnit = config.temperatureUnit
    val pressureUnit = config.pressureUnit

    // Remembered without a key because it captures nothing that changes. It converts milliseconds
    // to hours with one decimal: 5,400,000 ms gives "1.5 hr", and null gives "0.0 hr".
    val formatHours: (Long?) -> String = remember {
        { duration: Long? -> "%.1f hr".format((duration ?: 0L) / 3600000.0) }
    }

    // Keyed on unitType because the lambda captures it; without the key a changed unit setting
    // would keep formatting with the old unit. Null distances are shown as zero followed by the
    // unit label from toUnit.
    val formatDistance: (Long?) -> String = remember(unitType) {
        { dist: Long? ->
            val distance = dist ?: 0L
            (distance.toFloat().toDistance(unitType) + " " + unitType.toUnit())
        }
    }

    // Row order is fixed, and usageStats indices 0, 1 and 2 are tied to reel, crawler and camera.
    // "--" fills columns that a component has no reading for: the reel has no temperature or
    // pressures, and the camera has no odometer. The firmware version fills the status field.
    val data = listOf(
        ComponentData(
            stringResource(R.string.comp_reel),
            model.cableSn,
            "--",
            "--",
            "--",
            formatHours(usageStats[0]?.totalDurationMillis),
            formatDistance(usageStats[0]?.totalDistanceMm),
            cctvViewState.cableFirwareVersion,
        ),
        ComponentData(
            stringResource(R.string.comp_crawler),
            model.crawlerSn,
            (cctvViewState.crawlerTemperature / 1.0).toTemperature(temperatureUnit),
            cctvViewState.crawlerAirPressure1.toPressure(pressureUnit),
            cctvViewState.crawlerAirPressure2.toPressure(pressureUnit),
            formatHours(usageStats[1]?.totalDurationMillis),
            formatDistance(usageStats[1]?.totalDistanceMm),
            cctvViewState.crawlerFirwareVersion,
        ),
        ComponentData(
            stringResource(R.string.comp_camera),
            model.cameraSn,
            (cctvViewState.ptzTemperature / 1.0).toTemperature(temperatureUnit),
            cctvViewState.ptzAirPressure1.toPressure(pressureUnit),
            cctvViewState.ptzAirPressure2.toPressure(pressureUnit),
            formatHours(usageStats[2]?.totalDurationMillis),
            "--",
            cctvViewState.ptzFirwareVersion,
        ),
    )

    // The table has a fixed width, so the column weights split 1410dp rather than the screen
    // width.
    Column(
        modifier = Modifier
            .padding(top = 60.dp)
            .width(1410.dp),
    ) {

        Text(
            text = stringResource(R.string.system_components),
            modifier = Modifier.padding(start = 20.dp),
            color = DarkSlateGrey,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // --- Table card ---
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(DarkSlateGrey)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // These weights (0.8, 2.5, 0.8, 0.95, 0.95, 0.9, 0.9, 1.4) must match the label
                // and DataCell weights in the data rows, or the headers drift off their columns.
                Spacer(Modifier.weight(0.8f)) // component column (empty header)
                HeaderCell(stringResource(R.string.comp_serial_number), Modifier.weight(2.5f))
                HeaderCell(stringResource(R.string.comp_temp), Modifier.weight(0.8f))
                HeaderCell(stringResource(R.string.comp_pressure), Modifier.weight(0.95f))
                // The second pressure header reuses the pressure text with "2" appended.
                HeaderCell(stringResource(R.string.comp_pressure) + "2", Modifier.weight(0.95f))
                HeaderCell(stringResource(R.string.comp_total_hr), Modifier.weight(0.9f))
                HeaderCell(stringResource(R.string.comp_odometer), Modifier.weight(0.9f))
                // Any colon is removed from this resource text before it is used as a column
                // header.
                HeaderCell(stringResource(R.string.current_version).replace(":", ""), Modifier.weight(1.4f))
            }

            // Data rows
            data.forEachIndexed { idx, row ->
                if (idx > 0) DottedDivider()
                // The divider is drawn only before rows after the first, so it appears between
                // rows but never above the first or below the last.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Component label
                    Text(
                        row.name,
                        modifier = Modifier
                            .weight(0.8f)
                            .padding(start = 10.dp),
                        color = Color.Black,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The row index and row count are passed so that each cell can decide which of
                    // its corners to round.
                    DataCell(row.serialNumber, Modifier.weight(2.5f), idx, data.size)
                    DataCell(row.temp, Modifier.weight(0.8f), idx, data.size)
                    DataCell(row.pressure, Modifier.weight(0.95f), idx, data.size)
                    DataCell(row.pressure2, Modifier.weight(0.95f), idx, data.size)
                    DataCell(row.totalHr, Modifier.weight(0.9f), idx, data.size)
                    DataCell(row.odometer, Modifier.weight(0.9f), idx, data.size)
                    DataCell(row.status, Modifier.weight(1.4f), idx, data.size)
                }
            }
        }
    }
}

@Composable
private fun HeaderCell(text: String, modifier: Modifier) {
    Text(
        text,
        modifier = modifier.padding(start = 20.dp),
        color = Color(0xFF424242),
        fontSize = 24.sp,
        fontStyle = FontStyle.Italic,
    )
}

@Composable
private fun DataCell(text: String, modifier: Modifier, index: Int, size: Int) {
    // Round the top corners of the first row and the bottom corners of the last row
    val start = if (index == 0) 8.dp else 0.dp
    // With three rows, row 0 gets rounded top corners, row 2 gets rounded bottom corners, and row
    // 1 stays square. A single row would get all four corners rounded.
    val end = if (index == size - 1) 8.dp else 0.dp

    // The outer padding comes before clip and background, so it leaves 4dp gaps between
    // neighbouring cells. The inner padding comes after them, so it insets the text inside the
    // shaded area.
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .clip(
                RoundedCornerShape(
                    topStart = start,
                    topEnd = start,
                    bottomStart = end,
                    bottomEnd = end,
                ),
            )
            .background(Color(0xFFDBE1E5))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // maxLines is 1 and minFontSize is 14sp, for long serial numbers and version strings.
        AutoResizeText(
            text = text,
            style = TextStyle(
                color = Charcoal,
                fontSize = 24.sp,
            ),
            maxLines = 1,
            minFontSize = 14.sp,
        )

    }
}

@Composable
private fun DottedDivider() {
    // The canvas is 2dp tall. The line runs at a y of 0.8 pixels with a stroke of 2dp, and the
    // dash pattern of 2 on and 4 off is in pixels rather than dp.
    Canvas(Modifier.fillMaxWidth().height(2.dp)) {
        val dash = PathEffect.dashPathEffect(
            floatArrayOf(2f, 4f), 0f
        )
        drawLine(
            color = Charcoal,
            start = Offset(0f, 0.8f),
            end = Offset(size.width, 0.8f),
            strokeWidth = 2.dp.toPx(),
            pathEffect = dash,
        )
    }
}

/**
 * Holds only preformatted display strings, so all unit conversion happens before a row is built.
 * The status field carries the firmware version.
 */
private data class ComponentData(
    val name: String,
    val serialNumber: String,
    val temp: String,
    val pressure: String,
    val pressure2: String,
    val totalHr: String,
    val odometer: String,
    val status: String
)
