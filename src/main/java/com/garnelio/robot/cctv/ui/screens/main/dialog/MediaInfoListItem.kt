/*
 * Renders one clickable row for each directory entry, where an entry pairs a path with its media.
 * The index picks the pair from items. The row is highlighted when its path equals
 * mediaState.dirSelect, and a click hands the whole pair to onSelectDir. Only the last path
 * segment is shown as the label.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.data.model.MediaData
import com.garnelio.robot.pipecrawler.ui.theme.DeepSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.LightBlueGrey
import java.io.File

internal class MediaInfoListItem(
    private val items: List<Pair<String, List<MediaData>>>,
    private val mediaState: MediaState,
    private val onSelectDir: (Pair<String, List<MediaData>>) -> Unit
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. The pair at that index supplies both the label and the
        // click payload.
        val pair = items[index]
        // The full path string is compared, so directories that share a final name stay distinct.
        // For example, /a/logs and /b/logs both show logs, but only the one matching dirSelect is
        // highlighted.
        val selected = pair.first == mediaState.dirSelect
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(85.dp)
                .background(
                    color = if (selected) LightBlueGrey else DeepSlateGrey,
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable { onSelectDir(pair) },
            contentAlignment = Alignment.CenterStart
        ) {
            // File(...).name keeps only the last segment, so a path such as /x/y/z is shown as z.
            Text(
                text = File(pair.first).name,
                modifier = Modifier.padding(start = 25.dp),
                color = if (selected) Color.Black else Color.White,
                fontSize = 26.sp
            )
        }
    }
}
