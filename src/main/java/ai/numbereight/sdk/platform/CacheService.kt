/*
 * Backs a native key-value cache with Android SharedPreferences. Native code owns the public get,
 * set, observe, remove and clear calls, and it calls back into the private Impl methods. Those
 * methods fetch the current context and route to one PreferencesStore per Visibility. Each store
 * is created on first use and kept, so the first context seen binds its preferences file. Changes
 * to observed keys are sent back to native code through emitStorageChange.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.annotations.NativeHandle
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.JvmStatic

object CacheService
{
    interface ObserverCallback
    {
        fun onChange(newValue: String?)
    }

    // Handle returned by observe. cancel passes uuid to the native cancelImpl, and finalize calls
    // cancel when the object is garbage collected.
    class Observer
    {
        private var uuid: String = ""

        @Suppress("unused")
        protected fun finalize()
        {
            cancel()
        }

        fun cancel()
        {
            cancelImpl(uuid)
        }

        private external fun cancelImpl(uuid: String)
    }

    enum class Visibility
    {
        PRIVATE,
        SHARED,
    }

    @Suppress("unused")
    private external fun register()

    external fun clear()
    external fun get(key: String, visibility: Visibility): String?
    external fun observe(key: String, visibility: Visibility, callback: ObserverCallback): Observer
    external fun remove(key: String, visibility: Visibility)
    external fun set(key: String, value: String, visibility: Visibility)

    private external fun emitStorageChange(key: String, value: String?, visibility: Visibility)

    // Wraps one SharedPreferences file for one Visibility and tracks which of its keys are
    // observed.
    private class PreferencesStore(val visibility: Visibility, private val preferences: SharedPreferences) {
        // Kept as a field because SharedPreferences holds its listeners only weakly. Storing it
        // here keeps it reachable for as long as the store stays in stores.
        private val changeListener = object: SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
                // observedKeys is declared after this object but is only read when a change
                // arrives. Null keys and unobserved keys are ignored. The value is read as getValue
                // reads it, since the shared file may hold values of any type.
                if (key != null && observedKeys.contains(key)) {
                    val newValue: String? = getValue(key)
                    emitStorageChange(key, newValue, this@PreferencesStore.visibility)
                }
            }
        }
        private val observedKeys = mutableSetOf<String>()

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getValue already sees the new value.
        fun putValue(key: String, value: String) {
            preferences.edit().putString(key, value).apply()
        }

        // The listener is registered only when the first key is added. Keys form a set, so one
        // stopObserving ends a key that was observed twice.
        fun observeKey(key: String) {
            if (observedKeys.isEmpty()) {
                preferences.registerOnSharedPreferenceChangeListener(changeListener)
            }

            observedKeys.add(key)
        }

        // Turns any stored type into text. Booleans become "1" or "0", other values use toString
        // (an Int 42 gives "42"), and a missing key gives null.
        fun getValue(key: String): String? {
            val value = preferences.all[key]
            return when (value) {
                null -> null
                is Boolean -> if (value == true) { "1" } else { "0" }
                else -> value.toString()
            }
        }

        // Unregisters the listener once no keys remain, so a store with nothing observed gets no
        // change callbacks.
        fun stopObserving(key: String) {
            observedKeys.remove(key)
            if (observedKeys.isEmpty()) {
                preferences.unregisterOnSharedPreferenceChangeListener(changeListener)
            }
        }

        fun removeKey(key: String) {
            preferences.edit().remove(key).apply()
        }

        fun clear() {
            preferences.edit().clear().apply()
        }
    }

    // Holds one store per Visibility. getStore fills it lazily, and entries are never removed.
    private val stores = mutableMapOf<Visibility, PreferencesStore>()

    private fun getStore(context: Context, visibility: Visibility): PreferencesStore {
        // PRIVATE uses a fixed file name. SHARED uses packageName_preferences, the name of
        // Android's default SharedPreferences, so it reads and writes the app's default
        // preferences.
        val preferenceName = when (visibility) {
            Visibility.PRIVATE -> "ai.numbereight.sdk"
            Visibility.SHARED -> context.packageName + "_preferences"
        }

        // A cached store is returned even when a different context is passed.
        return stores[visibility] ?: run {
            val prefs: SharedPreferences = when (visibility) {
                Visibility.PRIVATE -> context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                Visibility.SHARED -> context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            }

            val store = PreferencesStore(visibility, prefs)
            stores[visibility] = store
            store
        }
    }

    private fun storeValue(context: Context, key: String, value: String, visibility: Visibility)
            = getStore(context, visibility).putValue(key, value)

    private fun readValue(context: Context, key: String, visibility: Visibility): String?
            = getStore(context, visibility).getValue(key)

    private fun observeKey(context: Context, key: String, visibility: Visibility)
            = getStore(context, visibility).observeKey(key)

    private fun removeKey(context: Context, key: String, visibility: Visibility)
            = getStore(context, visibility).removeKey(key)

    private fun unobserveKey(context: Context, key: String, visibility: Visibility)
            = getStore(context, visibility).stopObserving(key)

    // Clears only the PRIVATE store and leaves SHARED data in place.
    @SuppressLint("ApplySharedPref")
    private fun clearStorage(context: Context)
            = getStore(context, Visibility.PRIVATE).clear()

    fun registerCache()
    {
        register()
    }

    // Every Impl method throws IllegalStateException when there is no current context, except
    // getImpl, which logs and returns null.
    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun setImpl(key: String, value: String, visibility: Visibility)
    {
        val context = NumberEight.currentContext() ?: throw IllegalStateException("Can't set cache data: no context.")
        storeValue(context, key, value, visibility)
    }

    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun getImpl(key: String, visibility: Visibility): String?
    {
        val context = NumberEight.currentContext() ?: run {
            Log.e("CacheService", "Can't get cache data: no context.")
            return null
        }

        return readValue(context, key, visibility)
    }

    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun observeImpl(key: String, visibility: Visibility)
    {
        val context = NumberEight.currentContext() ?: throw IllegalStateException("Can't observe cache: no context.")
        observeKey(context, key, visibility)
    }

    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun unobserveImpl(key: String, visibility: Visibility)
    {
        val context = NumberEight.currentContext() ?: throw IllegalStateException("Can't unobserve cache: no context.")
        unobserveKey(context, key, visibility)
    }

    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun removeImpl(key: String, visibility: Visibility)
    {
        val context = NumberEight.currentContext() ?: throw IllegalStateException("Can't remove cache data: no context.")
        removeKey(context, key, visibility)
    }

    @Suppress("unused") // Called from native code
    @JvmStatic @NativeHandle
    private fun clearImpl()
    {
        val context = NumberEight.currentContext() ?: throw IllegalStateException("Can't clear cache data: no context.")
        clearStorage(context)
    }

    /** @suppress */
    fun getValue(context: Context, key: String, visibility: Visibility = Visibility.PRIVATE): String?
            = readValue(context, key, visibility)

    /** @suppress */
    fun setValue(context: Context, key: String, value: String, visibility: Visibility = Visibility.PRIVATE)
            = storeValue(context, key, value, visibility)
}
