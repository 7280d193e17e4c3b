package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import java.util.TimeZone
import org.junit.Test

/** The Localization tab from the main screen: its own JVM, as it leaves the process in another language and time zone. */
class LocalizationSheetTest : SettingsSheetHost() {
    @Test
    fun localizationSwitchesLanguageTimeZoneAndClock() {
        startHost(context)
        openSettings().use { scenario ->
            rule.onNodeWithText("(GMT", substring = true).performClick()
            idle()
            rule.onNodeWithText("Pacific/Honolulu", substring = true).performClick()
            waitFor("time zone") { TimeZone.getDefault().id == "Pacific/Honolulu" && config.currConfig.timeZoneName == "Pacific/Honolulu" }

            val hr24 = !config.currConfig.hr24
            toggleOf(R.string.time_24hr_clock).performClick()
            waitFor("clock") { config.currConfig.hr24 == hr24 }
            // The main screen's clock follows: a 12-hour clock ends in AM/PM.
            waitFor("main clock") { (shown(" AM", true) || shown(" PM", true)) != hr24 }

            rule.onNodeWithText("English").performClick()
            idle()
            rule.onNodeWithText("French").performClick()
            waitFor("language saved") { config.currConfig.language == "fr" }
            waitFor("UI in French") {
                var lang = ""
                scenario.onActivity { lang = it.resources.configuration.locales[0].language }
                lang == "fr"
            }
            // The sheet is rebuilt in French (values-fr), and English comes back with English.
            waitShown("Langue et région")
            check(!shown("Localization")) { "English tab label still shown in French" }
            rule.onNodeWithText("Français").performClick()
            idle()
            rule.onNodeWithText("Anglais").performClick()
            waitFor("language back") { config.currConfig.language == "en" }
            waitShown("Localization")
        }
    }
}
