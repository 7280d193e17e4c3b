/*
 * Runs InspectionViewModel and SewerAiRepository end to end against a local HTTP server from the
 * sewerai package. That server accepts only the key "good-key" and records the inspections,
 * uploads and payouts it receives. Its base URL reaches the app through the sewerai.base.url
 * system property, which is set before networkModule is loaded into the dataKoin container. The
 * tests drive the model through key entry, account and project choice, and inspection creation.
 * They then compare what the server recorded with the local database and files. tearDown unloads
 * the module, stops the server and clears the property, in that order.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garnelio.robot.cctv.data.local.AppDatabase
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.repository.SewerAiRepository
import com.garnelio.robot.cctv.di.dataModule
import com.garnelio.robot.cctv.di.networkModule
import com.garnelio.robot.pipecrawler.R
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sewerai.SewerAiStandInServer

@RunWith(RobolectricTestRunner::class)
class InspectionSewerAiTest {

    /**
     * Started when the test instance is built, so each test method gets its own server; "good-key"
     * is the only key it accepts.
     */
    private val server = SewerAiStandInServer(setOf("good-key")).start()
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        // One account, acc1, with a single project, pro1, so the single() calls in
        // pickAccountAndProject find exactly one of each.
        server.addAccount("acc1", "Acme", "2026-01-01", mapOf("pro1" to "Main St"))
        System.setProperty("sewerai.base.url", server.baseUrl)
        koin = dataKoin().apply { loadModules(listOf(networkModule)) }
    }

    @After
    fun tearDown() {
        koin.unloadModules(listOf(networkModule))
        server.stop()
        System.clearProperty("sewerai.base.url")
    }

    /**
     * Allows 1000 rounds of 10 ms. On failure, the message includes the latest toast, which is
     * where the app shows errors.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; last toast: ${latestToastText()}")
    }

    // The app's toasts (utilcode ToastUtils) carry their text in a custom view.
    private fun latestToastText(): String? {
        // A depth-first search that returns the first TextView found; it gives null when there is
        // no toast or the toast has no TextView.
        fun find(v: View?): TextView? = when (v) {
            is TextView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(ShadowToast.getLatestToast()?.view)?.text?.toString()
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * The four constructor arguments are resolved by type from the container, in constructor
     * order.
     */
    private fun model() = InspectionViewModel(koin.get(), koin.get(), koin.get(), koin.get())

    /**
     * A snapshot: the first emission of the accounts flow, read on the test thread.
     */
    private fun storedAccounts() = runBlocking { koin.get<GarnelioDao>().getAllAccounts().first() }

    private fun pickAccountAndProject(model: InspectionViewModel) {
        model.onApiKeyInputChange("good-key")
        model.addApiKey()
        // Waits for both the cleared input and the stored account, since the model clears the
        // input on success and the DAO write lands separately.
        waitFor("the account stored") { model.viewState.apiKeyInput.isEmpty() && storedAccounts().isNotEmpty() }
        model.selectAccount(storedAccounts().single())
        waitFor("the projects listed") { model.viewState.projects.isNotEmpty() }
        // single() fails if the server listed more than one project for the account.
        model.selectProject(model.viewState.projects.single())
    }

    @Test
    fun wrongKeyShowsTheServersErrorAndAGoodKeyListsItsAccounts() {
        val model = model()
        model.onApiKeyInputChange("wrong-key")
        model.addApiKey()
        waitFor("the error toast") { latestToastText()?.contains("INVALID_API_KEY: API key not recognised") == true }
        // A rejected key stays in the input field, so it can be corrected.
        assertEquals("wrong-key", model.viewState.apiKeyInput)

        pickAccountAndProject(model)
        assertEquals(listOf("acc1" to "Acme"), storedAccounts().map { it.sid to it.name })
        assertEquals("pro1", model.viewState.proSid)
        assertEquals("", model.viewState.apiKeyInput)
    }

    @Test
    fun uploadCreatesTheInspectionSendsTheVideoThenItsPayout() {
        val dao = koin.get<GarnelioDao>()
        // 300,000 bytes whose values cycle through all 256 byte values, so the byte-for-byte
        // compare below catches any reordering or truncation.
        val video = File(RuntimeEnvironment.getApplication().filesDir, "vid_1.mp4").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val inspection = runBlocking {
            val id = dao.insertInspection(InspectionEntity(location = "MH1-MH2", city = "Springfield", pipeWidth = "300", pipeHeight = "300", pipeDia = "12\""))
            val mediaId = dao.insertMedia(MediaEntity(inspectionId = id, path = video.path, type = MediaType.VIDEO))
            // Links the frame payout values to both the video's media row and the inspection.
            dao.insertFramePayout(FramePayoutEntity(mediaId, id, floatArrayOf(0f, 12.5f, 30f), 3))
            dao.getInspectionById(id)!!
        }
        val model = model()
        pickAccountAndProject(model)

        // A numeric field that does not parse is refused before anything is sent.
        model.selectInspection(inspection.copy(pipeWidth = "30O"))
        model.createInspection()
        waitFor("the invalid width refused") { latestToastText() == string(R.string.invalid_pipe_width) }
        // The refused inspection never reached the server.
        assertTrue(server.inspections.isEmpty())

        model.selectInspection(inspection)
        model.createInspection()
        // Waits for the payouts, then for loading to end, so that every upload step has finished
        // before anything is checked.
        waitFor("the payout stored") { server.payouts.isNotEmpty() }
        waitFor("the upload finished") { !model.viewState.isLoading }
        val sid = server.inspections.keys.single()
        val header = server.inspections.getValue(sid)["header"].asJsonObject
        assertEquals("MH1-MH2", header["Location_Code"].asString)
        // The pipeDia text 12" must reach the header as the Size value 12.0.
        assertEquals(12.0, header["Size"].asDouble, 0.0)
        assertEquals("pro1", server.inspections.getValue(sid)["project_sid"].asString)
        assertArrayEquals(video.readBytes(), server.uploads.getValue(sid).getValue(video.name))
        // 0, 12.5 and 30 are exact in both float and double, so an exact list compare works.
        assertEquals(listOf(0.0, 12.5, 30.0), server.payouts.getValue(sid))
        // The server's inspection sid is saved back locally, keyed by the project sid.
        assertEquals(mapOf("pro1" to sid), runBlocking { dao.getInspectionById(inspection.id)!!.inspectionSidMap })

        // A new inspection made from the uploaded one gets its own record on the service.
        model.switchPage()
        // Makes a local copy of the selected inspection; the wait below detects it by the selected
        // id changing.
        model.saveCreateInspection()
        waitFor("the copy saved") { model.viewState.selectedInspection?.id != inspection.id }
        model.createInspection()
        // The copy must become a second inspection on the server, rather than reusing the sid
        // mapped for pro1.
        waitFor("the copy created") { server.inspections.size == 2 && !model.viewState.isLoading }
    }

    @Test
    fun multipartUploadReportsProgressAndTheServerJoinsTheParts() {
        // Goes to the repository directly, without the view model.
        val repository = koin.get<SewerAiRepository>()
        val created = runBlocking {
            repository.createInspections(
                com.garnelio.robot.cctv.data.model.CreateInspectionRequest(projectSid = "pro1", header = com.garnelio.robot.cctv.data.model.Header())
            ).getOrThrow()
        }
        // 500,000 bytes, larger than the first test's video, filled with a different pattern.
        val video = File(RuntimeEnvironment.getApplication().filesDir, "vid_2.mp4").apply { writeBytes(ByteArray(500_000) { (it * 7).toByte() }) }
        val progress = mutableListOf<Int>()
        // Collects every progress value the upload reports. The checks below need it to start at
        // 0, end at 100, and report at least one value in between.
        runBlocking { repository.uploadVideoMultipart(created.sid!!, video) { progress += it } }.getOrThrow()
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        assertTrue(progress.size > 2)
        // The server must have joined the uploaded parts into exactly the original file.
        assertArrayEquals(video.readBytes(), server.uploads.getValue(created.sid!!).getValue(video.name))
    }
}
