package nl.lorritec

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** Per-app language, independent of the system language (handled by AppCompat). */
object Lang {
    /**
     * Language tags paired with each language's own name.
     */
    val SUPPORTED = listOf(
        "en" to "English",
        "nl" to "Nederlands",
        "de" to "Deutsch",
        "fr" to "Fran\u00e7ais",
        "es" to "Espa\u00f1ol",
        "it" to "Italiano",
        "tr" to "T\u00fcrk\u00e7e",
        "ru" to "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
        "hy" to "\u0540\u0561\u0575\u0565\u0580\u0565\u0576",
        "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
    )

    /** Returns the supported tag matching the app locale, or the system locale if none is set; "en" otherwise. */
    fun current(ctx: Context): String {
        // An app-chosen locale takes precedence. An empty list means none is set, so the first
        // system locale is used.
        val sys = AppCompatDelegate.getApplicationLocales().let {
            if (it.isEmpty) ctx.resources.configuration.locales[0] else it[0]
        }
        val tag = sys?.language
        // Only the language part is compared, so "nl-BE" gives "nl". Any unsupported language
        // gives "en".
        return SUPPORTED.map { it.first }.firstOrNull { it == tag } ?: "en"
    }

    fun set(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
