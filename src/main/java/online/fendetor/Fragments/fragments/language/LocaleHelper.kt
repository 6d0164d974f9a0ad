package online.fendetor.Fragments.fragments.language

import android.content.Context
import android.content.res.Configuration

import androidx.core.os.ConfigurationCompat

import java.util.Locale

/**
 * Switches the app's language: the default locale (which the startup request sends) and the
 * context's resources configuration.
 */
object LocaleHelper {

    /**
     * Only the language code of the first configured locale, so country and variant are dropped.
     */
    fun getLanguage(context: Context): String = ConfigurationCompat.getLocales(context.resources.configuration)[0].language

    /**
     * Changes the given context in place and returns that same context, not a new one. The default
     * locale is set as well, for code that reads Locale.getDefault.
     */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context
    }
}
