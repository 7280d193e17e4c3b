package com.garnelio.robot.pipecrawler.base

import androidx.test.core.app.ApplicationProvider
import com.hjq.language.LocaleContract
import com.hjq.language.MultiLanguages
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language step BaseActivity takes on a config change: the app and every window attached later use the new locale. */
@RunWith(RobolectricTestRunner::class)
class GarnelioAppLanguageTest {
    @Test
    fun switchLanguageAppliesTheLocaleToTheAppAndToLaterWindows() {
        val app = ApplicationProvider.getApplicationContext<GarnelioApp>()
        GarnelioApp.getInstance().switchLanguage(LocaleContract.getRussiaLocale())
        assertEquals("ru", app.resources.configuration.locales[0].language)
        assertEquals("ru", MultiLanguages.attach(app.baseContext).resources.configuration.locales[0].language)
    }
}
