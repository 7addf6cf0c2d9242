package ai.numbereight.sdk

/**
 * This holds the consent options the SDK uses and notifies listeners when those options change.
 */
interface IConsentManagement {
    /**
     * The consent options which the SDK should use for data processing.
     */
    var consentOptions: ConsentOptions

    /**
     * Add a listener with the event to invoke when consent options change.
     */
    fun addOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)

    /**
     * Remove the given OnConsentChangeListener.
     */
    fun removeOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)
}
