package locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The language of a context's configuration, and a context switched to another language. */
object LocaleHelper {
    fun isLanguage(context: Context, language: String): Boolean =
        context.resources.configuration.locales[0].language == language

    fun setLanguage(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
