package org.renrozo.lectures.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** The UI languages Strings ships, each with its stored code and the label the picker shows. */
enum class AppLang(val code: String, val label: String) {
    EN("en", "English"),
    RU("ru", "Русский"),
    DE("de", "Deutsch"),
    FR("fr", "Français"),
    ES("es", "Español");

    companion object {
        /** The language stored under [code], or null for an unknown code. */
        fun from(code: String): AppLang? = entries.firstOrNull { it.code == code.lowercase() }

        /** The system locale's language when Strings has it, else English. */
        fun fromSystem(): AppLang = from(Locale.getDefault().language) ?: EN
    }
}

/** The UI language AppRoot provides to every screen. */
val localAppLang = staticCompositionLocalOf { AppLang.EN }

/** [key] in the current UI language, with each {name} filled from [args]. */
@Composable
fun tr(key: String, vararg args: Pair<String, String>): String =
    args.fold(Strings.get(key, localAppLang.current)) { text, (name, value) -> text.replace("{$name}", value) }
