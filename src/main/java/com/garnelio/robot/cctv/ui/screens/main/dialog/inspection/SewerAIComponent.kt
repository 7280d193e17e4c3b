/*
 * Builds an inspection step where the user picks an account and one of its projects, shown side by
 * side, with cancel and upload buttons below them. SewerAiContent collects the view model's
 * accounts flow. It hands that list, the view model's state and its methods, as callbacks, to a
 * stateless layout, so every composable below it gets only plain values and lambdas. The API key
 * text can come from typing, a long-press paste or a QR scan, and all three reach the view model
 * through the same onApiKeyChange callback. Rows are highlighted by comparing their sid with the
 * selected account and project sids held in the state. A blank placeholder is drawn while there is
 * no view model or the accounts flow has no value.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import com.garnelio.robot.cctv.data.model.Account
import com.garnelio.robot.cctv.data.model.CreatedBy
import com.garnelio.robot.cctv.data.model.LacpProjectSpec
import com.garnelio.robot.cctv.data.model.MacpProjectSpec
import com.garnelio.robot.cctv.data.model.PacpProjectSpec
import com.garnelio.robot.cctv.data.model.ProjectResult
import com.garnelio.robot.cctv.ui.components.QrScannerDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionState
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey

/**
 * Public entry point; it forwards both arguments unchanged to SewerAiContent, so a null model also
 * ends in the placeholder.
 */
@Composable
fun SewerAIComponent(modifier: Modifier = Modifier,
                     model: InspectionViewModel? = null) {
    SewerAiContent(modifier, model)
    }

/**
 * Connects the view model to the stateless layout by collecting accounts with lifecycle awareness
 * and passing method references as callbacks, so the view model's methods receive every user
 * action.
 */
@Composable
fun SewerAiContent(modifier: Modifier = Modifier,
                   model: InspectionViewModel? = null) {
    // The Elvis branch runs only when the model is null or the collected accounts value is null,
    // because let returns Unit, which is non-null, once it runs.
    model?.accounts?.collectAsStateWithLifecycle()?.value
        ?.let { list ->
            SewerAiStatelessContent(
                modifier = modifier,
                accounts = list,
                state = model.viewState,
                onApiKeyChange = model::onApiKeyInputChange,
                onAddApiKey = { model.addApiKey() },
                onSelectAccount = model::selectAccount,
                onRemoveAccount = model::removeAccount,
                onSelectProject = model::selectProject,
                onBack = model::backToDetail,
                onUpload = model::createInspection,
            )
        }
        ?: run {
            Placeholder(modifier)
        }
}

/**
 * Stateless layout that reads only its parameters, which lets the preview drive it with a
 * hand-built InspectionState and no-op callbacks.
 */
@Composable
private fun SewerAiStatelessContent(modifier: Modifier = Modifier,
                                    accounts: List<AccountEntity>,
                                    state: InspectionState,
                                    onApiKeyChange: (String) -> Unit,
                                    onAddApiKey: () -> Unit,
                                    onSelectAccount: (AccountEntity) -> Unit,
                                    onRemoveAccount: (AccountEntity) -> Unit,
                                    onSelectProject: (project: ProjectResult) -> Unit = {},
                                    onBack:() -> Unit = {},
                                    onUpload:() -> Unit = {}) {
    // The caller's modifier is applied to the upper row, not to this column, so the button row
    // below always spans the full width.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier
                .fillMaxWidth()
                .height(840.dp)
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            AccountsColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DarkSlateGrey),
                apiKeyInput = state.apiKeyInput,
                onApiKeyChange = onApiKeyChange,
                onAddApiKey = onAddApiKey,
                accounts = accounts,
                selectedSid = state.selectedAccountSid,
                isLoading = state.isAccountsLoading,
                onSelect = onSelectAccount,
                onRemove = onRemoveAccount
            )

            // hasSelection is true whenever any account sid is selected, which lets ProjectsColumn
            // tell "no account chosen" apart from "account has no projects".
            ProjectsColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DarkSlateGrey),
                projects = state.projects,
                isLoading = state.isProjectsLoading,
                hasSelection = state.selectedAccountSid != null,
                selectedProSid = state.proSid,
                onSelectProject = onSelectProject
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            ActionButton(
                modifier = Modifier.size(140.dp, 50.dp),
                text = stringResource(R.string.cancel),
                false,
                onClick = onBack)
            ActionButton(
                modifier = Modifier.size(140.dp, 50.dp),
                text = stringResource(R.string.upload),
                false,
                onClick = onUpload)
        }
    }

}

/**
 * Drawn in place of the real content while no accounts list is available, filling the space with
 * the panel colour so the layout does not collapse.
 */
@Composable
private fun Placeholder(modifier: Modifier) {
    Box(modifier = modifier
        .fillMaxSize()
        .background(DarkSlateGrey))
}

/**
 * Shows the key entry row, an optional QR scanner dialog and the stored accounts, and reports
 * every change through its callbacks instead of holding account data itself.
 */
@Composable
private fun AccountsColumn(
    modifier: Modifier,
    apiKeyInput: String,
    onApiKeyChange: (String) -> Unit,
    onAddApiKey: () -> Unit,
    accounts: List<AccountEntity>,
    selectedSid: String?,
    isLoading: Boolean,
    onSelect: (AccountEntity) -> Unit,
    onRemove: (AccountEntity) -> Unit
) {
    // Dialog visibility is local UI state, remembered only while this composable stays in
    // composition, so leaving the screen resets it to hidden.
    var scannerVisible by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val viewConfig = LocalViewConfiguration.current
    // Passed as the pointerInput key, so the gesture block restarts with the new value if the
    // long-press timeout in the view configuration changes.
    val longPressTimeoutMs = viewConfig.longPressTimeoutMillis

    Column(modifier = modifier.padding(12.dp)) {
        Text(
            text = "Accounts",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // API key input row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = apiKeyInput,
                onValueChange = onApiKeyChange,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(BlueGrey)
                    .pointerInput(longPressTimeoutMs) {
                        // A long press pastes the clipboard text into the key field
                        awaitEachGesture {
                            // requireUnconsumed = false lets this detector see the touch even when
                            // the text field has already consumed the down event for cursor
                            // placement.
                            awaitFirstDown(requireUnconsumed = false)
                            var released = false
                            // Any release or cancel within the timeout marks the gesture as a tap.
                            // For example, with a 400 ms timeout, lifting at 150 ms sets released,
                            // but holding past 400 ms leaves it false and triggers the paste.
                            withTimeoutOrNull(longPressTimeoutMs) {
                                waitForUpOrCancellation()
                                // This is set even when waitForUpOrCancellation returns null on
                                // cancellation, so a cancelled gesture never pastes.
                                released = true
                            }
                            if (!released) {
                                // The clipboard text replaces the whole input rather than being
                                // inserted at the cursor, and nothing happens when the clipboard
                                // holds no text.
                                clipboardManager.getText()?.text?.let { onApiKeyChange(it) }
                            }
                        }
                    }
                    .padding(horizontal = 10.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn only while the input is empty, and inner() follows it
                        // so the field's text and cursor render above the hint.
                        if (apiKeyInput.isEmpty()) {
                            Text(
                                text = "Input API_KEY",
                                color = Color.LightGray,
                                fontSize = 18.sp
                            )
                        }
                        inner()
                    }
                }
            )

            // Opening the scanner is blocked while isLoading is true, so a scanned key cannot
            // change the input during an add.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(48.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(BlueGrey)
                    .clickable(enabled = !isLoading) { scannerVisible = true },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.qr_scan_icon),
                    contentDescription = "Scan QR",
                    modifier = Modifier.size(24.dp)
                )
            }

            // While loading, the Add box ignores clicks and shows a spinner instead of its label,
            // which prevents repeated addApiKey calls during one request.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(72.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF4C807E))
                    .clickable(enabled = !isLoading, onClick = onAddApiKey),
                contentAlignment = Alignment.Center
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "Add",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                }
            }
        }

        // The dialog exists only while scannerVisible is true. Both a result and a dismissal clear
        // the flag, so each scan opens a fresh dialog.
        if (scannerVisible) {
            QrScannerDialog(
                onResult = { rawValue ->
                    onApiKeyChange(rawValue.trim())
                    scannerVisible = false
                },
                onDismiss = { scannerVisible = false }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // An empty list shows a centred hint, and the LazyColumn is not composed in that case.
        if (accounts.isEmpty()) {
            EmptyHint("No accounts yet")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keying items by sid keeps each row's state tied to its account when the list
                // changes; two accounts with the same sid would make LazyColumn throw on the
                // duplicate key.
                items(
                    accounts,
                    key = { it.sid }
                ) { entity ->
                    AccountRow(
                        entity = entity,
                        selected = entity.sid == selectedSid,
                        onClick = { onSelect(entity) },
                        onLongRemove = { onRemove(entity) }
                    )
                }
            }
        }
    }
}

/**
 * Renders one account as a selectable row, with a separate close box that reports removal.
 */
@Composable
internal fun AccountRow(
    entity: AccountEntity,
    selected: Boolean,
    onClick: () -> Unit,
    onLongRemove: () -> Unit
) {
    // This is the same teal used by the Add button; a selected row also gets a 2 dp white border,
    // and an unselected row gets a zero-width transparent one.
    val background = if (selected) Color(0xFF4C807E) else BlueGrey
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .border(
                width = if (selected) 2.dp else 0.dp,
                color = if (selected) Color.White else Color.Transparent,
                shape = RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank name falls back to the sid, and a non-null permission is appended after a colon.
        // For example, name "", sid "acc1" and permission "admin" display as "acc1:admin", while a
        // null permission shows just "acc1".
        val label = if (entity.name.isBlank()) entity.sid else entity.name
        val suffix = entity.permission?.let { ":$it" } ?: ""
        Text(
            text = "$label$suffix",
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // This box has its own clickable nested inside the row's clickable, so a tap on it calls
        // onLongRemove and does not also select the row.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0x33000000))
                .clickable(onClick = onLongRemove),
            contentAlignment = Alignment.Center
        ) {
            // The icon fills the whole 28 dp box, so the TopEnd alignment has no visible effect on
            // its position.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "close",
                modifier = Modifier
                        .fillMaxSize()
                        .align(Alignment.TopEnd),
                tint = Color.White
            )
        }
    }
}

/**
 * Shows the selected account's projects, or a spinner or hint depending on state, and reports taps
 * through onSelectProject.
 */
@Composable
private fun ProjectsColumn(
    modifier: Modifier,
    projects: List<ProjectResult>,
    isLoading: Boolean,
    hasSelection: Boolean,
    selectedProSid: String?,
    onSelectProject: (ProjectResult) -> Unit
) {
    Column(modifier = modifier.padding(12.dp)) {
        Text(
            text = "Projects",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // Order decides what appears: loading wins over everything, then a missing account
        // selection, then an empty list. For example, isLoading true with no account selected
        // still shows the spinner.
        when {
            isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            !hasSelection -> {
                EmptyHint("Select an account to load projects")
            }
            projects.isEmpty() -> {
                EmptyHint("No projects")
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // As with accounts, project sids must be unique within the list, because they
                    // serve as LazyColumn keys.
                    items(
                        projects,
                        key = { it.sid }
                    ) { item ->
                        ProjectRow(
                            result = item,
                            selected = item.sid == selectedProSid,
                            onClick = { onSelectProject(item) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one project as a selectable row using the same colours and border rule as AccountRow,
 * but without a remove control.
 */
@Composable
internal fun ProjectRow(
    result: ProjectResult,
    selected: Boolean,
    onClick: () -> Unit
) {
    val background = if (selected) Color(0xFF4C807E) else BlueGrey
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .border(
                width = if (selected) 2.dp else 0.dp,
                color = if (selected) Color.White else Color.Transparent,
                shape = RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ifBlank falls back to the sid when the name is empty or only whitespace. The label joins
        // name and created with a full-width colon, giving "Test Project：" followed by the created
        // value.
        val primary = result.name.ifBlank { result.sid }
        val detail = result.created
        Text(
            text = "$primary：$detail",
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Centres a single white message across all remaining space and is shared by both columns for
 * their empty or unselected states.
 */
@Composable
private fun EmptyHint(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp
        )
    }
}

/**
 * The preview builds one ProjectResult and two accounts. Only selectedAccountSid and projects are
 * set on InspectionState, so "acc1" is highlighted and every other field keeps its default.
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
fun SewerAiPreview() {
    val account = ProjectResult(
        account = Account("Test Account", "acc1"),
        created = "2024-01-01",
        created_by = CreatedBy("test@example.com", "user1"),
        goal_state = "active",
        inspection_type = 1,
        lacp_project_spec = LacpProjectSpec("LACP", "lacp1"),
        macp_project_spec = MacpProjectSpec("MACP", "macp1"),
        name = "Test Project",
        pacp_project_spec = PacpProjectSpec("PACP", "pacp1"),
        permission = "admin",
        sid = "pro1",
        status = "active"
    )
    // The stateless layout is used directly here because SewerAiContent would show only the
    // placeholder without a view model.
    PipeCrawlerTheme {
        SewerAiStatelessContent(
            accounts = listOf(
                AccountEntity(
                    sid = "acc1",
                    name = "Test Account 1",
                    apiKey = "key1"
                ),
                AccountEntity(
                    sid = "acc2",
                    name = "Test Account 2",
                    apiKey = "key2"
                )
            ),
            state = InspectionState(
                selectedAccountSid = "acc1",
                projects = listOf(account)
            ),
            onApiKeyChange = {},
            onAddApiKey = {},
            onSelectAccount = {},
            onRemoveAccount = {},
        )
    }
}
