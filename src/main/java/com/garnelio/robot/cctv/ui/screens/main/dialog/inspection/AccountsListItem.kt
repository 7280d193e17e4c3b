/*
 * Renders the account at index as an AccountRow, selected when its sid equals selectedSid, with
 * click selecting and long press removing that same entity.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnelio.robot.cctv.data.local.entity.AccountEntity

@Composable
internal fun LazyItemScope.AccountsListItem(
    index: Int,
    items: List<AccountEntity>,
    selectedSid: String,
    onSelect: (AccountEntity) -> Unit,
    onRemove: (AccountEntity) -> Unit
) {
    // Throws if index is outside items.
    val item = items[index]
    AccountRow(
        entity = item,
        selected = item.sid == selectedSid,
        onClick = { onSelect(item) },
        onLongRemove = { onRemove(item) }
    )
}
