// Stand-in for the MultiLanguages library (com.github.getActivity, served only by JitPack): keeps the chosen app locale and applies it through Android's Configuration.
package com.hjq.language

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object MultiLanguages {
    private const val PREFS = "multi_languages"
    private const val KEY_LOCALE = "app_locale"

    @JvmStatic
    fun init(application: Application) = updateAppLanguage(application)

    @JvmStatic
    fun attach(context: Context): Context {
        val locale = getAppLanguage(context) ?: return context
        val config = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(config)
    }

    /**
     * Returns nothing and updates no Resources, whereas MultiLanguages also applies the new locale
     * to the resources and reports whether it changed. Call updateAppLanguage or attach
     * afterwards.
     */
    @JvmStatic
    fun setAppLanguage(context: Context, locale: Locale) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCALE, locale.toLanguageTag()).apply()
        Locale.setDefault(locale)
    }

    @JvmStatic
    fun updateAppLanguage(context: Context) = updateAppLanguage(context, context.resources)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun updateAppLanguage(context: Context, resources: Resources) {
        val locale = getAppLanguage(context) ?: return
        val config = Configuration(resources.configuration).apply { setLocale(locale) }
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun getAppLanguage(context: Context): Locale? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOCALE, null)
            ?.let { Locale.forLanguageTag(it) }
}
