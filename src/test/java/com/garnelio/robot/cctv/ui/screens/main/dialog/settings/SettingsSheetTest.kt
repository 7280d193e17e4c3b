/*
 * Checks each settings tab end to end: every test starts the host, fakes the system services it
 * needs through Robolectric shadows, opens the sheet on one tab through SettingsSheetHost, and
 * then waits on the effect in the shadows, the DAO, the config or the SDK singleton. System side
 * effects are played by hand: network callbacks are answered, Bluetooth broadcasts sent, files
 * written to storage before launch. Tests that need the device call onCrawlerNetwork before or
 * during the sheet, and takeControl on the main screen when they send commands.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Parcel
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.utils.PairDeviceReceiver
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.BuildConfig
import com.garnelio.robot.cctv.data.local.apkNamed
import com.blankj.utilcode.util.ConvertUtils
import com.garnelio.robot.pipecrawler.startHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** The settings sheet's jobs, from the main screen's settings button through MainActivity. */
class SettingsSheetTest : SettingsSheetHost() {
    @Test
    fun connectionsListJoinWithPasswordAndDisconnectWifi() {
        startHost(context)
        val wifi = context.getSystemService(WifiManager::class.java)
        // Only dSender-7 should be listed; HomeNet, though stronger at -40, must stay out.
        shadowOf(wifi).setScanResults(listOf(
            ScanResult().apply { SSID = "dSender-7"; BSSID = "02:00:00:00:00:07"; level = -50; capabilities = "[WPA2-PSK]" },
            ScanResult().apply { SSID = "HomeNet"; BSSID = "02:00:00:00:00:08"; level = -40; capabilities = "" },
        ))
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        openSettings(R.string.connections).use {
            waitShown("dSender-7", true)
            assertFalse(shown("HomeNet", true))
            // Snapshots the callbacks already registered, so the set difference below isolates the
            // join requests made by the sheet.
            val others = cm.networkCallbacks.toSet()
            rule.onNodeWithText(str(R.string.connect)).performClick()
            waitFor("join request") { (cm.networkCallbacks - others).isNotEmpty() }
            (cm.networkCallbacks - others).single().onUnavailable()
            waitShown(str(R.string.enter_wifi_password))

            rule.onNode(hasSetTextAction()).performTextInput("pass-1234")
            rule.onNodeWithText(str(R.string.sure)).performClick()
            // single() just below needs exactly one new callback, so the refused request must be
            // gone by then.
            waitFor("second join request") { (cm.networkCallbacks - others).isNotEmpty() }
            val join = (cm.networkCallbacks - others).single()
            // Network id 101 is arbitrary; answering onAvailable is what marks the join as done.
            join.onAvailable(ShadowNetwork.newInstance(101))
            waitShown(str(R.string.connected))
            val dao = GlobalContext.get().get<GarnelioDao>()
            // The password is read back through the DAO's flow, polled until the saved config for
            // dSender-7 carries it.
            waitFor("network kept") { runBlocking { dao.getWifiConfig("dSender-7").first() }?.password == "pass-1234" }

            rule.onNodeWithText(str(R.string.connected)).performClick()
            // Tapping the connected label disconnects, seen as the join request leaving the
            // callbacks.
            waitFor("request released") { join !in cm.networkCallbacks }
        }
    }

    @Test
    fun connectionsFindPairConnectAndDisconnectGamepad() {
        startHost(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // An empty Wi-Fi list keeps connect buttons off the Wi-Fi rows, so the single connect node
        // below is the pad's.
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Backs the profile proxy: a device counts as connected exactly while it is in this list.
        val hid = mutableListOf<BluetoothDevice>()
        shadowOf(adapter).setProfileProxy(4, object : BluetoothProfile {
            override fun getConnectedDevices() = hid.toList()
            override fun getDevicesMatchingConnectionStates(states: IntArray) = hid.toList()
            override fun getConnectionState(device: BluetoothDevice) =
                if (device in hid) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
            override fun getAdapter() = adapter
            override fun onServiceConnected(service: android.os.IBinder?) {}
            override fun onServiceDisconnected() {}
        })
        val pad = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The parcel is rewound to 0 after the write so createFromParcel reads that int back; the
        // parcel is recycled once the class is built.
        val gamepadClass = Parcel.obtain().run {
            writeInt(BluetoothClass.Device.Major.PERIPHERAL or 0x08); setDataPosition(0)
            BluetoothClass.CREATOR.createFromParcel(this).also { recycle() }
        }
        // setCreatedBond(true) makes the pad's createBond report success.
        shadowOf(pad).apply { setName("Pad-X"); setBluetoothClass(gamepadClass); setCreatedBond(true) }

        openSettings(R.string.connections).use {
            waitShown(str(R.string.available_devices), true)
            // EXTRA_RSSI is read as a short, hence the conversion.
            context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pad).putExtra(BluetoothDevice.EXTRA_RSSI, (-50).toShort()))
            waitShown("Pad-X", true)

            rule.onNodeWithText(str(R.string.connect)).performClick()
            waitShown(str(R.string.connecting_to) + " Pad-X")
            // The bond broadcast is sent only once a PairDeviceReceiver is registered; sent
            // earlier, nothing would receive it.
            waitFor("bond asked") { shadowOf(context).registeredReceivers.any { it.broadcastReceiver is PairDeviceReceiver } }
            // The pad's bond state is set to match the broadcast, so a query made on receipt reads
            // bonded too.
            shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED)
            context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
            waitFor("classic link") { !shown(str(R.string.connecting_to), true) }
            // The socket the shadow hands out is read back from its static field to check that the
            // classic link opened it.
            val socket = ReflectionHelpers.getStaticField<BluetoothSocket>(ShadowBluetoothDevice::class.java, "bluetoothSocket")
            assertTrue(socket.isConnected)

            // Added before the broadcast so the proxy reports the pad connected when the sheet
            // asks.
            hid += pad
            context.sendBroadcast(Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pad).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
            waitShown(str(R.string.connected))

            rule.onNodeWithText(str(R.string.connected)).performClick()
            // The same socket is closed when the connected label is tapped.
            waitFor("link closed") { !socket.isConnected }
        }
    }

    @Test
    fun preferencesApplyAutoBrightnessAndSaveSwitches() {
        startHost(context)
        openSettings(R.string.preferences).use {
            val resolver = context.contentResolver
            // Forced to manual first, so the toggle has a change to make.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            toggleOf(R.string.auto_brightness).performClick()
            waitFor("auto brightness") {
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            }
            // A snapshot before the clicks; each switch must end opposite to it.
            val before = config.currConfig
            // The rows may sit below the visible part of the sheet, so each is scrolled to first;
            // the 200 ms idles let each save start before the next click.
            toggleOf(R.string.ptz_speed_match_switch).performScrollTo().performClick()
            idle(200)
            toggleOf(R.string.external_display_overlay).performScrollTo().performClick()
            idle(200)
            waitFor("switches saved") {
                config.currConfig.ptzSpeedMatchEnabled != before.ptzSpeedMatchEnabled &&
                    config.currConfig.externalDisplayOverlay != before.externalDisplayOverlay
            }
        }
    }

    @Test
    fun calibrationReachesTheDeviceAndShowsItsReading() {
        startHost(context)
        // The network is set before launch and takeControl runs as onMain, so calibration commands
        // go to a linked crawler under this pad's control.
        onCrawlerNetwork()
        openSettings(R.string.preferences, onMain = ::takeControl).use {
            rule.onNodeWithText(str(R.string.calibration)).performScrollTo().performClick()
            idle()
            // A non-zero pitch, so zeroing is visible as the value reaching 0.
            sdk.device.ptzPitchAngle = 12f
            rule.onNodeWithText(str(R.string.pitchZeroCalibration)).performClick()
            waitFor("pitch zeroed") { sdk.device.ptzPitchAngle == 0f }

            // 37 goes into the panel's only text field; the same number must reach the drum, the
            // view state and the on-screen reading.
            rule.onNode(hasSetTextAction()).performTextInput("37")
            rule.onNodeWithText(str(R.string.cable_torque_calibration)).performClick()
            waitFor("torque on the drum") { sdk.drum.DrumTorqueCalibrationNum == 37 }
            waitFor("reading shown") { events.viewState.drumTorqueCaliNum == 37 }
            assertTrue(shown(str(R.string.current_cable_torque) + " 37", true))
            rule.onNodeWithText("✕").performClick()
            waitFor("calibration closed") { !shown(str(R.string.cable_torque_calibration)) }
        }
    }

    @Test
    fun firmwareBinListedAndUpgradeFailsUnlinkedThenSucceeds() {
        startHost(context)
        // 100 zero bytes under Update/ on external storage; the file name is what the firmware
        // list shows.
        File(Environment.getExternalStorageDirectory(), "Update/PTZ-C20-1.0.8-upgrade.bin")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        openSettings(R.string.maintenance).use {
            // onLast takes the later of the nodes labelled device_firmware.
            rule.onAllNodesWithText(str(R.string.device_firmware)).onLast().performClick()
            waitShown("PTZ-C20-1.0.8-upgrade.bin")
            rule.onNodeWithText("PTZ-C20-1.0.8-upgrade.bin").performClick()
            idle()
            rule.onNodeWithText(str(R.string.fw_upgrade)).performClick()
            // With no crawler linked yet, the upgrade stops at this message.
            waitShown("设备未连接")

            // Linking only now turns the same tap, repeated, into a finished upgrade.
            onCrawlerNetwork()
            waitFor("crawler linked") { events.viewState.crawlerConnected }
            rule.onNodeWithText(str(R.string.fw_upgrade)).performClick()
            waitShown("升级完成")
        }
    }

    @Test
    fun maintenanceFindsAnUpdateOnStorageClearsTheCacheAndResets() {
        startHost(context)
        // 2048 bytes in the cache, which the cache-size line must show before clearing and 0
        // after.
        File(context.cacheDir, "frames.tmp").writeBytes(ByteArray(2048))
        // The storage root is the external files path cut before "/Android", where the APK is
        // written.
        val storage = File(context.getExternalFilesDir(null)!!.path.substringBefore("/Android"))
        apkNamed(storage, "newer.apk", "1.0.9-Beta.1")
        openSettings(R.string.maintenance).use {
            // The expected texts are built with the app's own strings and ConvertUtils formatting,
            // so they follow the app's resources and units.
            waitShown(str(R.string.current_version) + " " + BuildConfig.VERSION_NAME, true)
            waitShown(str(R.string.latest_version) + " 1.0.9-Beta.1")
            rule.onNodeWithText(str(R.string.install_update)).performClick()
            // Installing is seen as an ACTION_VIEW activity start.
            assertEquals(Intent.ACTION_VIEW, shadowOf(context as Application).nextStartedActivity?.action)

            waitShown(str(R.string.cache_size) + " " + ConvertUtils.byte2FitMemorySize(2048))
            rule.onNodeWithText(str(R.string.clear_cache)).performClick()
            waitShown(str(R.string.cache_size) + " " + ConvertUtils.byte2FitMemorySize(0))
            assertTrue(context.cacheDir.listFiles()!!.isEmpty())

            // onLast picks the button over the other node with this text; it is scrolled into view
            // first.
            rule.onAllNodesWithText(str(R.string.factory_reset)).onLast().performScrollTo().performClick()
            waitShown(str(R.string.factory_reset_confirm))
            // onLast is the confirm dialog's yes, laid out after any other yes on screen.
            rule.onAllNodesWithText(str(R.string.yes)).onLast().performClick()
            assertTrue(shadowOf(context.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
        }
    }

    @Test
    fun componentsShowThePressureInTheUnitChosenInLocalization() {
        startHost(context)
        openSettings(R.string.localization).use {
            // Expects psi shown at the start; the round trip psi to bar and back leaves the unit
            // as it found it.
            for ((from, to) in listOf("psi" to "bar", "bar" to "psi")) {
                rule.onNodeWithText(from).performClick()
                idle()
                // onLast picks the menu entry over any other node showing the same unit.
                rule.onAllNodesWithText(to).onLast().performClick()
                rule.onAllNodesWithText(str(R.string.components)).onFirst().performClick()
                // The leading space matches a unit written after a number, not the unit's own menu
                // label.
                waitShown(" $to", substring = true)
                check(!shown(" $from", substring = true)) { "pressure still in $from" }
                // Back to Localization so the next round finds the unit selector.
                rule.onAllNodesWithText(str(R.string.localization)).onFirst().performClick()
                idle(500)
            }
        }
    }

    @Test
    fun componentsShowTheLinkedCrawlersSerialAndUsageTotals() {
        startHost(context)
        onCrawlerNetwork()
        // The expected texts match 7,200,000 read as milliseconds (7,200,000 / 3,600,000 = 2.0 hr)
        // and 1,500,000 as millimetres (1,500,000 / 1,000 = 1500.0 m), stored under the serial the
        // Components tab should show for the linked crawler.
        runBlocking { GlobalContext.get().get<GarnelioDao>().updateUsage("SIM-CRAWLER", 1, 7_200_000, 1_500_000) }
        openSettings(R.string.components).use {
            waitShown("SIM-CRAWLER")
            waitShown("2.0 hr")
            waitShown("1500.0 m")
        }
    }
}
