/*
 * Tests the two update scanners. The APK scanner looks in the given directories for a newer build
 * of this app. The firmware scanner walks external storage for bin files and reports each file's
 * module and version. apkNamed makes test APKs by copying the binary manifest from this app's
 * resource APK and patching its version name in place.
 */
package com.garnelio.robot.cctv.data.local

import android.os.Environment
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** This app's APK with its version name replaced (same length, UTF-16 string pool). */
internal fun apkNamed(dir: File, fileName: String, versionName: String): File {
    // Robolectric's test config names the packaged resource APK, whose manifest carries this app's
    // version name.
    val props = Properties().apply {
        UpdateScannersTest::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties").use { load(it) }
    }
    val manifest = ZipFile(props.getProperty("android_resource_apk")).use { zip ->
        zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes()
    }
    // Strings in the binary manifest are stored as UTF-16LE, so the current version name is
    // encoded the same way; first throws if it is not found.
    val from = "1.0.8-Beta.1".toByteArray(Charsets.UTF_16LE)
    val at = (0..manifest.size - from.size).first { i -> from.indices.all { manifest[i + it] == from[it] } }
    // The bytes are overwritten in place and no length field changes, so the new name must have as
    // many characters as the old one.
    versionName.toByteArray(Charsets.UTF_16LE).copyInto(manifest, at)
    // The written APK holds the patched manifest as its only entry.
    return File(dir, fileName).also { apk ->
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(manifest)
            zip.closeEntry()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateScannersTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = closeDataKoin()

    @Test
    fun newerApkOfThisAppIsFound() = runBlocking {
        val volume = folder.newFolder("usb")
        apkNamed(volume, "same.apk", "1.0.8-Beta.1")
        val newer = apkNamed(volume, "newer.apk", "1.0.9-Beta.1")
        // A text file with an .apk name must be skipped, not fail the scan.
        File(volume, "notes.apk").writeText("not an apk")

        val scanner = dataKoin().get<ApkUpdateScanner>()
        val update = scanner.scan(listOf(volume.path))!!
        assertEquals(newer.absolutePath to "1.0.9-Beta.1", update.filePath to update.versionName)
        // Once the newer file is gone nothing is returned: an APK with the installed version and
        // the unreadable file are not updates.
        newer.delete()
        assertNull(scanner.scan(listOf(volume.path)))
    }

    @Test
    fun firmwareUpgradeBinsAreFoundWithModuleAndVersion() = runBlocking {
        val root = Environment.getExternalStorageDirectory()
        // Each file is a single byte, so module and version must come from the name alone.
        fun bin(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        bin("Update/PTZ-C20-1.0.8-upgrade.bin")
        bin("firmware/crawler/CRC-2.1.0-upgrade.bin")
        bin("a/b/DRUM-3.0-upgrade.bin")
        bin("a/b/c/d/CABLE-9.9-upgrade.bin")
        bin("Download/PTZ-1.0.8.bin")
        bin("LIGHT-1.0-upgrade.bin")

        val found = FirmwareBinScanner.scan().map { Triple(it.fileName, it.module, it.version) }
        // The expected list leaves out the file four levels deep, the one without the upgrade
        // suffix and the one at the storage root; PTZ-C20 maps to PTZ and DRUM maps to CABLE.
        assertEquals(
            listOf(
                Triple("CRC-2.1.0-upgrade.bin", FirmwareModule.CRAWLER, "2.1.0"),
                Triple("PTZ-C20-1.0.8-upgrade.bin", FirmwareModule.PTZ, "1.0.8"),
                Triple("DRUM-3.0-upgrade.bin", FirmwareModule.CABLE, "3.0"),
            ),
            found
        )
    }
}
