// Stand-in for the MultiLanguages library's locale constants (com.github.getActivity, served only by JitPack).
package com.hjq.language

import java.util.Locale

object LocaleContract {
    @JvmStatic fun getEnglishLocale(): Locale = Locale.ENGLISH
    @JvmStatic fun getSimplifiedChineseLocale(): Locale = Locale.SIMPLIFIED_CHINESE
    @JvmStatic fun getTraditionalChineseLocale(): Locale = Locale.TRADITIONAL_CHINESE
    @JvmStatic fun getRussiaLocale(): Locale = Locale("ru")
}
