package ai.numbereight.sdk

import ai.numbereight.sdk.common.TcStringDecoder
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty
import java.lang.reflect.InvocationTargetException
import kotlin.ReplaceWith

/**
 * Object declaring a user's consent options.
 */
class ConsentOptions : Cloneable {
    /**
     * Starts at 0 and no Kotlin code here reads or writes it, so only the external methods can
     * change it.
     */
    @NativeHandle
    private var mHandle: Long = 0

    // The consent string this object was created from, if any
    private var consentString: String? = null

    /**
     * Every instance, including those built by withConsentString, starts from the state
     * create(null) gives and is then overwritten.
     */
    init {
        create()
    }

    private external fun create(consentString: String? = null)

    private external fun destroy()

    /**
     * Native memory is released only when the collector finalizes this object, because nothing
     * else calls destroy().
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * @param property The 'consent option' property to check.
     * @return whether this user has consented to allow the property.
     *
     * @see .hasConsent
     */
    operator fun get(property: ConsentOptionsProperty): Boolean {
        return hasConsent(property)
    }

    /**
     * @param property The 'consent option' property to check.
     * @return whether this user has consented to allow the property.
     *
     * @see .set
     */
    fun hasConsent(property: ConsentOptionsProperty): Boolean {
        // Native state is keyed by enum ordinal, so reordering or inserting ConsentOptionsProperty
        // entries changes which stored flag each property reads.
        return getNative(property.ordinal)
    }

    private external fun getNative(key: Int): Boolean


    /**
     * Checks whether this object has consent for all required options.
     * @param consentable The object implementing IConsentable to check against.
     * @return true if the required consent options are allowed in this object, false otherwise.
     */
    fun hasRequiredConsent(consentable: IConsentable): Boolean {
        // Every required property is queried, because hasConsent runs before the && test. An empty
        // list gives true, and [A=true, B=false] gives false.
        return consentable.requiredConsentOptions.fold(true) { hasAll, required ->
            hasConsent(required) && hasAll
        }
    }

    /**
     * @param property The 'consent option' property to set.
     * @param value Whether the user has consented to allow the property.
     *
     * @see .get
     */
    operator fun set(property: ConsentOptionsProperty, value: Boolean) {
        return setConsent(property, value)
    }

    /**
     * @param property The 'consent option' property to set.
     * @param value Whether the user has consented to allow the property.
     *
     * @see .hasConsent
     */
    fun setConsent(property: ConsentOptionsProperty, value: Boolean) {
        setNative(property.ordinal, value)
    }

    private external fun setNative(key: Int, value: Boolean)


    /**
     * Clone method to induce a copy of the ConsentOptions object.
     *
     * @return a new ConsentOptions object with the same consent type for each property.
     */
    public override external fun clone(): ConsentOptions

    /**
     * Serialize this ConsentOptions object as a string.
     *
     * @return The consent object serialized as a string.
     */
    external fun serialize(): String

    /**
     * Equality is native and must stay consistent with hashCode, so that equal objects hash alike.
     */
    override external fun equals(other: Any?): Boolean

    override external fun hashCode(): Int

    companion object {
        private val vendorId = NumberEight.IABVendorId

        /**
         * The companion initializes before any instance exists, so this load runs before create()
         * in the instance init. Property initializers above it run first, in textual order.
         */
        init {
            NumberEight.load()
        }

        @JvmStatic
        external fun withConsentToAll(): ConsentOptions


        @JvmStatic
        @Deprecated("Use NumberEight.IABVendorId", ReplaceWith("NumberEight.IABVendorId", "ai.numbereight.sdk.NumberEight"))
        val VENDOR_ID: Int
            get() = vendorId

        @JvmStatic
        external fun withConsentToNone(): ConsentOptions

        /**
         * Generate a ConsentOptions object using the default constructor.
         *
         * @see .VENDOR_ID
         * @return The new ConsentOptions instance.
         */
        @JvmStatic
        fun withDefault(): ConsentOptions {
            return ConsentOptions()
        }

        /**
         * Generate a ConsentOptions object with the provided IAB consent string, and NumberEight vendor id.
         *
         * @see .VENDOR_ID
         *
         * @return a new ConsentOptions instance containing information derived from the given consent string.
         * @throws ConsentException if the consent string cannot be used.
         */
        @JvmStatic
        fun withConsentString(consentString: String): ConsentOptions {
            try {
                // If decoding fails below, this object is dropped and its native memory waits for
                // finalization.
                val consentOptions = ConsentOptions()
                try {
                    // The decoder is called by reflection, so its own exception is unwrapped here.
                    val tcString = try {
                        TcStringDecoder.decodeTcString(consentString)
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    }
                    // Only version 2 strings are accepted, and any other version fails before a
                    // property is set.
                    if (tcString.version != 2) {
                        throw ConsentException("NumberEight only supports TCFv2 in this release")
                    }

                    val purposeConsents = tcString.purposesConsent
                    val purposeLIs = tcString.purposesLITransparency
                    // contains on this combined collection is true when a purpose has either
                    // consent or legitimate interest.
                    val consentedPurposes = purposeConsents + purposeLIs
                    val vendorConsents = tcString.vendorConsent


                    // Processing needs the vendor ID in either the vendor consent set or the
                    // vendor legitimate-interest set.
                    consentOptions[ConsentOptionsProperty.ALLOW_PROCESSING] = vendorConsents.contains(VENDOR_ID) || tcString.vendorLegitimateInterest.contains(VENDOR_ID)
                    // Storage and improvement accept consent only. Reporting accepts legitimate
                    // interest only, so consent to purpose 9 alone leaves it false.
                    consentOptions[ConsentOptionsProperty.ALLOW_STORAGE] = purposeConsents.contains(1)

                    consentOptions[ConsentOptionsProperty.ALLOW_USE_FOR_AD_PROFILES] = consentedPurposes.contains(3)
                    consentOptions[ConsentOptionsProperty.ALLOW_USE_FOR_PERSONALISED_CONTENT] = consentedPurposes.contains(5)
                    // For example, consent {1, 9} with legitimate interest {5} gives storage true,
                    // personalised content true, ad profiles false and reporting false.
                    consentOptions[ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING] = purposeLIs.contains(9)
                    consentOptions[ConsentOptionsProperty.ALLOW_USE_FOR_IMPROVEMENT] = purposeConsents.contains(10)

                    consentOptions[ConsentOptionsProperty.ALLOW_PRECISE_GEOLOCATION] = tcString.specialFeatureOptIns.contains(1)

                    // This is set only after every property is written, so a failed decode never
                    // stores the string.
                    consentOptions.consentString = consentString
                    return consentOptions
                } catch (ex: IllegalArgumentException) {
                    // IllegalArgumentException propagates unwrapped. Any other exception, which
                    // can include the ConsentException from the version check, is rewrapped
                    // keeping only its message and cause.
                    throw ex
                } catch (e: Exception) {
                    throw ConsentException(e.message, e.cause)
                }
            } catch (iae: IllegalArgumentException) {
                throw iae
            }
        }
    }

}
