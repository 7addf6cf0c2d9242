package ai.numbereight.sdk

import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import android.content.Context
import android.content.pm.PackageManager

/**
 * These are library-level operations. Every start overload takes the ConsentOptions to use and
 * returns the APIToken that identifies the session.
 */
interface INumberEightStatic {
    fun stop()

    /**
     * Starts the NumberEight library.
     *
     * @param apiKey API Key provided to the NumberEight user at time of signup.
     * @param context Android app context.
     * @param consentOptions The consent options (`ConsentOptions` object) to
     * use for this and subsequent sessions.
     *
     * @param onStart Callback to invoke after the NumberEight library has successfully
     * started. This can be used to perform some subsequent actions using the NumberEight API.
     *
     * @return API token (ID) which can be used to identify the current NumberEight session.
     *
     * @throws PackageManager.NameNotFoundException Thrown if a required package is not found.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions): NumberEight.APIToken

    /**
     * This is the same as the three-argument start, with onStart invoked once the start has
     * succeeded.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions, onStart: NumberEight.OnStartListener): NumberEight.APIToken

    /**
     * Starts the NumberEight library.
     *
     * @param apiKey API Key provided to the NumberEight user at time of signup.
     * @param context Android app context.
     * @param consentOptions The consent options (`ConsentOptions` object) to
     * use for this and subsequent sessions.
     *
     * @param onAuthorizationChallenge An implementation of the `AuthorizationChallengeHandler`
     * interface. This callback will be invoked when the NumberEight library
     * challenges the current authorization token (i.e. when the current `apiToken` is
     * invalid (maybe because it has expired, etc).
     *
     * **Please note!** You must provide a non-null implementation of this
     * handler. Alternatively you may use the other `start(...` methods.
     *
     * You may use the `done` method in your implementation to call
     * `reload()` or `stop()` depending on how you want to handle
     * a failure to reauthorize with NumberEight.
     *
     * @param onStart Callback to invoke after the NumberEight library has successfully
     * started. This can be used to perform some subsequent actions using the NumberEight API.
     *
     * @return API token (ID) which can be used to identify the current NumberEight session.
     * @throws PackageManager.NameNotFoundException Thrown if a required package is not found.
     *
     * @see .start
     * @see .reload
     * @see .stop
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler): NumberEight.APIToken

    /**
     * This combines the challenge handler with an onStart listener. The handler must be non-null,
     * as with the four-argument form.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler,
            onStart: NumberEight.OnStartListener): NumberEight.APIToken

    /**
     * Reload the library and process any changes made to the ConsentOptions object.
     */
    fun reload()

    /**
     * Adds a listener to notify once the SDK start has finished executing.
     */
    fun addOnStartListener(listener: NumberEight.OnStartListener)

    /**
     * Adds a listener to supply data to the provided DataStream.
     */
    fun addDataProvider(provider: NumberEight.DataProvider)

    /**
     * Deletes all previously stored data about the user, and stops any existing subscriptions.
     */
    fun deleteUserData(context: Context)
}
