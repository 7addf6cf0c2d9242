/*
 * Exposes consent options held in native code and passes native consent changes on to Kotlin
 * listeners. Each read or write of consent goes to native code.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.annotations.NativeHandle
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

/**
 * The ConsentService C facade bridges between the C service API and the methods
 * provided by the Android SDK.
 */
@Suppress("unused")
object ConsentService
{
	private val listeners = mutableSetOf<NumberEight.OnConsentChangeListener>()

	var consent: ConsentOptions
		get() = getNative()
		set(value) = setNative(value)

	@JvmStatic
	@JvmName("getIABVendorId")
	external fun getIABVendorId(): Int
	private external fun getNative(): ConsentOptions
	private external fun register()
	private external fun setNative(consent: ConsentOptions)

	fun registerConsent() {
		register()
	}

	@JvmStatic
	fun addListener(listener: NumberEight.OnConsentChangeListener)
	{
		// Listeners form a set, so adding the same one twice still notifies it once.
		listeners.add(listener)
	}

	@JvmStatic
	fun removeListener(listener: NumberEight.OnConsentChangeListener)
	{
		listeners.remove(listener)
	}

	@Suppress("unused") // Called from native code
	@JvmStatic @NativeHandle
	fun onConsentChange(consent: ConsentOptions)
	{
		// Iterates over a copy, so a listener can add or remove listeners during a notification
		// without a ConcurrentModificationException.
		listeners.toSet().forEach {
			it.consentChanged(consent)
		}
	}
}
