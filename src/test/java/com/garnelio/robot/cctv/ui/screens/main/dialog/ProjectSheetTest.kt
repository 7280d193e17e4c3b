/*
 * Drives the project sheet end to end in MainActivity under Robolectric: record with no active
 * inspection, then create, open, make active and delete an inspection, then edit an existing
 * inspection's header and date. Each step finds Compose nodes by their localized string resources,
 * clicks or types, and runs the main looper so the effects land before the next step. Stored
 * results are read back through GarnelioDao from Koin's global context. Every test starts with
 * launchMain, which starts the host, turns the bottom bar's labels on and taps yes before handing
 * back the scenario.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Native graphics renders Compose for real, and the qualifier gives every test in the class the
 * same large mdpi screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class ProjectSheetTest {
    /**
     * The empty rule launches no activity itself; each test launches MainActivity, and the rule
     * then finds the Compose content inside it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls up to 1500 rounds, running the main looper each round and checking the merged tree for
     * a node whose text equals this string exactly, with a 10 ms sleep between rounds; fails with
     * an AssertionError if none appears.
     */
    private fun waitForText(text: String) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for \"$text\"")
    }

    /**
     * When several nodes share the label, the first in tree order is clicked. The looper is run
     * afterwards so the click's effects are processed before the caller goes on.
     */
    private fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The app's toasts (utilcode ToastUtils) carry their text in a custom view.
    private fun waitForToast(text: String) {
        // Depth-first search that returns the first TextView under the toast's view, or null when
        // the toast has no view.
        fun find(v: View?): TextView? = when (v) {
            is TextView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the latest toast is read, so a toast replaced by a newer one no longer counts.
            if (find(ShadowToast.getLatestToast()?.view)?.text?.toString() == text) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for the toast \"$text\"")
    }

    /** Types into the [index]th form field whose hint is [hint]. */
    private fun type(hint: String, index: Int, text: String) {
        // The hint is a descendant of the editable node, so the unmerged tree is searched. The
        // index picks among fields that currently show the same hint.
        rule.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(hint)), useUnmergedTree = true)[index]
            .performTextInput(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts MainActivity with the bottom bar's labels shown and past the off-network warning. */
    private fun launchMain(): ActivityScenario<MainActivity> {
        startHost(context)
        // setAndWait finishes before the launch, so the activity starts with the labelled bottom
        // bar.
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(isDescription = true) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click(context.getString(R.string.yes))
        return scenario
    }

    /**
     * Record with no active inspection must show a prompt, and confirming it must replace the
     * prompt with the project sheet, recognised by its create button.
     */
    @Test
    fun recordWithNoActiveInspectionAsksAndOpensTheProjectSheet() {
        launchMain().use {
            click(context.getString(R.string.help_record))
            waitForText(context.getString(R.string.no_inspection_selected))
            click(context.getString(R.string.sure))
            waitForText(context.getString(R.string.create_new_inspection))
            rule.onNodeWithText(context.getString(R.string.no_inspection_selected)).assertDoesNotExist()
        }
    }

    /**
     * Walks one inspection through the sheet. A form with the height left empty is refused with a
     * toast and stores nothing. Once the height is filled the inspection is stored, listed under
     * its date, made active and finally deleted after confirmation.
     */
    @Test
    fun createListMakeActiveAndDeleteAnInspection() {
        launchMain().use { scenario ->
            // The bottom bar's Projects button is disabled; its route is the sheet's own entry.
            scenario.onActivity { it.scope.get<Navigator>().navigate(RouteProjectSheet()) }
            click(context.getString(R.string.create_new_inspection))
            waitForText(context.getString(R.string.enter_location))
            type(context.getString(R.string.enter_location), 0, "MH1-MH2")
            type(context.getString(R.string.enter_city), 0, "Springfield")
            // Empty fields with the value hint: pressure, width, height, diameter, length (a filled one
            // drops its hint).
            type(context.getString(R.string.enter_value), 1, "300")
            val dao = GlobalContext.get().get<GarnelioDao>()
            // Each call runs the query again and takes its first emission, so later calls see
            // inserts and deletions.
            val stored = { runBlocking { dao.getInspectionsGroupedByFullDate(true, "").first() } }

            // The height is required: the form stays and nothing is stored.
            click(context.getString(R.string.done))
            waitForToast(context.getString(R.string.height_cannot_be_empty))
            assertTrue(stored().isEmpty())

            // With the width filled it no longer carries the hint, leaving pressure, height,
            // diameter and length; index 1 is now the height, which the stored pipeHeight of 250
            // confirms.
            type(context.getString(R.string.enter_value), 1, "250")
            click(context.getString(R.string.done))
            waitForText(context.getString(R.string.location_val, "MH1-MH2"))
            // entries.single requires exactly one date group. Its key is the label the list shows,
            // which is clicked next.
            val (date, rows) = stored().entries.single()
            assertEquals(listOf("MH1-MH2" to "250"), rows.map { it.location to it.pipeHeight })

            // Listed under its date: the group opens onto its location.
            click(date)
            waitForText("MH1-MH2")

            click(context.getString(R.string.close_inspection))
            waitForToast(context.getString(R.string.make_active_success))
            // The row made active must be the one the DAO's active-inspection flow reports,
            // compared by id.
            assertEquals(rows.single().id, runBlocking { dao.getActiveInspectionFlow().first() }?.id)

            click(context.getString(R.string.delete_inspection))
            waitForText(context.getString(R.string.whether_delete_inspection))
            click(context.getString(R.string.sure))
            waitForToast(context.getString(R.string.delete_success))
            assertTrue(stored().isEmpty())
        }
    }

    /**
     * Edits a stored inspection through the sheet. The location gains a suffix and the date
     * becomes day 15 of the current month at midnight, while the row keeps its id, ends up active
     * and keeps its media.
     */
    @Test
    fun openAnInspectionFromTheListAndEditItsHeaderAndDate() {
        // West of UTC: the picker's UTC midnight is the previous evening here, and the picked day must stay.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        launchMain().use { scenario ->
            val dao = GlobalContext.get().get<GarnelioDao>()
            val id = runBlocking {
                // Inserted inactive; the final assertion expects it to be active after being
                // opened and saved through the sheet.
                dao.insertInspection(InspectionEntity(location = "MH1-MH2", city = "Springfield", pipeWidth = "300", pipeHeight = "250", isActive = false))
            }
            runBlocking { dao.insertMedia(MediaEntity(inspectionId = id, path = "/sdcard/pic_001.jpg", type = MediaType.IMAGE)) }
            val stored = { runBlocking { dao.getInspectionsGroupedByFullDate(true, "").first() } }
            scenario.onActivity { it.scope.get<Navigator>().navigate(RouteProjectSheet()) }
            click(stored().keys.single())
            click("MH1-MH2")
            waitForText(context.getString(R.string.location_val, "MH1-MH2"))

            click(context.getString(R.string.edit_header_data))
            waitForText("Springfield")
            // The expected location shows the typed suffix landing after the existing text.
            rule.onNode(hasSetTextAction() and hasText("MH1-MH2")).performTextInput("-B")
            click(context.getString(R.string.date))
            waitForText(context.getString(R.string.next_time))
            // Clicks the first clickable node whose text contains day 15 between a space and a
            // comma, taken as that day in the picker's shown month.
            rule.onAllNodes(hasText(" 15, ", substring = true) and hasClickAction())[0].performClick()
            click(context.getString(R.string.next_time))
            waitForText(context.getString(R.string.select_time))
            val timeDialog = hasAnyDescendant(hasText(context.getString(R.string.select_time)))
            // The done label also exists on the form behind the dialog, so the match is limited to
            // the done node inside the node that holds the select_time text.
            rule.onNode(hasText(context.getString(R.string.done)) and hasAnyAncestor(timeDialog)).performClick()
            // The day and time are literal in the pattern, so only the year and month come from
            // the clock; the form must show this text before done is pressed.
            val picked = SimpleDateFormat("yyyy-MM-15 00:00:00", Locale.US).format(System.currentTimeMillis())
            waitForText(picked)
            click(context.getString(R.string.done))
            waitForText(context.getString(R.string.location_val, "MH1-MH2-B"))

            // The double single() requires one date group holding one row, so the edit did not
            // create a second inspection.
            val row = stored().values.single().single()
            assertEquals(listOf(id, "MH1-MH2-B", picked, true), listOf(row.id, row.location, row.creatTime, row.isActive))
            // Edited in place: its media stays.
            assertEquals(listOf("/sdcard/pic_001.jpg"), runBlocking { dao.getInspectionWithMediaById(id)!!.mediaList.map { it.path } })
        }
    }
}
