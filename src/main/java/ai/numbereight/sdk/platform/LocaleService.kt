/*
 * Reads the device's country and language codes, using the first preferred locale from API 24 and
 * the single legacy locale before that. The private Impl variants get a context from NumberEight
 * themselves and are marked NativeHandle; initialize only calls the native register.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.annotations.NativeHandle

import android.content.Context
import android.os.Build

/**
 * LocaleService provides a user's locale settings to native code.
 */
object LocaleService {

    private external fun register()

    /**
     * Registers the service with native code.
     */
    fun initialize() {
        register()
    }

    /**
     * Gets the user country code.
     */
    @JvmStatic
    fun getCountry(context: Context): String {
        // From API 24 the configuration holds a ranked locale list and index 0 is the primary one;
        // older releases expose only the single locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].country
        } else {
            context.resources.configuration.locale.country
        }
    }

    /**
     * Gets the user language code.
     */
    @JvmStatic
    fun getLanguage(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].language
        } else {
            context.resources.configuration.locale.language
        }
    }

    @JvmStatic
    @NativeHandle
    private fun getCountryCodeImpl(): String? {
        // With no current context, this logs and returns null instead of throwing, so the caller
        // must handle a missing code.
        val context = NumberEight.currentContext() ?: run {
            Log.e("LocaleService", "Can't get user country code: no context.")
            return null
        }
        return getCountry(context)
    }

    @JvmStatic
    @NativeHandle
    private fun getLanguageCodeImpl(): String? {
        val context = NumberEight.currentContext() ?: run {
            Log.e("LocaleService", "Can't get user language: no context.")
            return null
        }
        return getLanguage(context)
    }

}
