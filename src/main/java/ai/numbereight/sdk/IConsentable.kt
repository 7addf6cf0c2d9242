package ai.numbereight.sdk

import ai.numbereight.sdk.types.ConsentOptionsProperty

/**
 * ConsentOptions.hasRequiredConsent checks each property listed here; an empty list counts as
 * consented.
 */
interface IConsentable {
    /**
     * List of required NumberEight consent properties.
     * @return A list of <tt>ConsentOptionsProperty</tt>, which represents the required consent properties.
     */
    val requiredConsentOptions: List<ConsentOptionsProperty>
}
