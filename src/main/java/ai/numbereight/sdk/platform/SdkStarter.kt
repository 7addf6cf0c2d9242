/*
 * Starts the SDK. startDaemon records version info and the current context, stores the API key and
 * consent, and may begin diagnostic logging. It then creates or reuses the InferenceDaemon and
 * starts it on the background handler once the API key passes its check. Waiting start listeners
 * are answered with success or failure and are cleared only after a success. A consent change
 * reloads the SDK through consentListener, and startLogging and stopLogging switch the file-backed
 * log buffer and uploads on and off.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.LogBuffer
import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty

import android.content.Context
import android.os.Build

import java.io.File
import java.security.InvalidKeyException

private val consentListener = object : NumberEight.OnConsentChangeListener {
    // Reloading on each consent change lets the new options take effect.
    override fun consentChanged(consentOptions: ConsentOptions) {
        NumberEight.reload()
    }
}

private fun populateVersionInfo(context: Context) {
    val appName = context.applicationInfo.packageName
    val packageInfo = context.packageManager.getPackageInfo(appName, 0)
    // versionName can be null, and then an empty string is stored.
    val appVersion = packageInfo.versionName ?: ""
    // Only the lower 32 bits of the long version code are kept
    val appBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        (packageInfo.longVersionCode and 0xffffffff).toString() else
        packageInfo.versionCode.toString()
    VersionService.INSTANCE.platformVersion = Build.VERSION.RELEASE
    VersionService.INSTANCE.sdkVersion = "2.6.6"
    VersionService.INSTANCE.appName = appName
    VersionService.INSTANCE.appVersion = appVersion
    VersionService.INSTANCE.appBuild = appBuild
}

internal fun NumberEight.Companion.startLogging(context: Context) {
    // An existing buffer is left in place, so repeated starts don't replace it. Logging needs both
    // storage and diagnostics consent.
    if (Log.buffer == null) {
        if (ConsentService.consent.hasConsent(ConsentOptionsProperty.ALLOW_STORAGE) && ConsentService.consent.hasConsent(ConsentOptionsProperty.ALLOW_USE_FOR_DIAGNOSTICS)) {
            val file = File(context.filesDir, "numbereight/logs.txt")
            Log.buffer = LogBuffer(file)
            Log.appId = context.packageName
            Log.deviceId = getDeviceId(context)
            Log.uploadsEnabled = true
        }
    }
}

/**
 * Clearing the buffer lets a later startLogging call create a new one.
 */
internal fun NumberEight.Companion.stopLogging() {
    Log.buffer = null
    Log.uploadsEnabled = false
}

internal fun NumberEight.Companion.startDaemon(
    apiKey: String,
    contextArg: Context,
    providedConsent: ConsentOptions,
    onAuthorizationChallenge: AuthorizationChallengeHandler,
) : NumberEight.APIToken {

    // Use the application context
    val context: Context = contextArg.applicationContext

    // Store version info
    populateVersionInfo(context)

    // Set the current context
    currentContext = { context }

    // Initialise services
    AuthService.setApiKey(apiKey)
    // The consent given to this call replaces whatever was stored before.
    ConsentService.consent = providedConsent

    // Add listener for consent changes
    ConsentService.addListener(consentListener)

    // If consented, start logging
    startLogging(context)

    // If the SDK has already started up, answer pending start listeners and return the token.
    if (isStarted && daemon != null) {
        // When the SDK is already running, waiting listeners are answered at once, with no new key
        // check.
        synchronized(lock) {
            for (listener in startListeners)
                listener.onSuccess()

            startListeners.clear()
        }
        return NumberEight.APIToken(
            apiKey,
            context,
            consentOptions,
            BackgroundLooper.daemon().handler,
            daemon!!.servicesFactory
        )
    }

    // The default listener is added only when no caller listener is waiting, so a start outcome is
    // still logged.
    if (startListeners.isEmpty()) {
        startListeners.add(object : NumberEight.OnStartListener {
            override fun onFailure(ex: Exception) {
                if (ex is ConsentException) {
                    Log.w("NumberEight", ex.message.toString())
                } else {
                    Log.e("NumberEight", "NumberEight failed to start.", ex)
                }
            }

            override fun onSuccess() {
                Log.i("NumberEight", "NumberEight started successfully.")
            }
        })
    }

    // Instantiate the daemon, or reuse the existing one.
    val daemonRef = synchronized(lock) {
        // A daemon is created only if none exists. Later calls reuse it along with its original
        // engine, key and challenge handler.
        if (daemon == null) {
            InferenceDaemon(context, engine, apiKey, onAuthorizationChallenge)
        } else {
            daemon!!
        }
    }

    val handler = BackgroundLooper.daemon().handler

    // Save the instances
    daemon = daemonRef

    // Without the required consent, listeners get a ConsentException but are not cleared. The
    // token is still returned.
    if (!consentOptions.hasRequiredConsent(this)) {
        // We do not have the appropriate consents
        for (listener in startListeners)
            listener.onFailure(
                ConsentException("NumberEight does not have the appropriate consent required to run.")
            )

        return NumberEight.APIToken(apiKey, context, consentOptions, handler, daemonRef.servicesFactory)
    }

    // The key check and the daemon start both run on the background handler, so startDaemon
    // returns before either finishes.
    handler.post {
        AuthService.checkApiKey(apiKey) { success, reason ->
            try {
                if (success) {
                    if (!isStarted) {
                        synchronized(lock) {
                            starting = true
                        }

                        // The daemon start runs as a separate posted task, not inside the
                        // key-check callback.
                        handler.post {
                            try {
                                daemonRef.start()

                                synchronized(lock) {
                                    started = true

                                    for (listener in startListeners)
                                        listener.onSuccess()

                                    startListeners.clear()
                                }
                            } catch (ex: Exception) {
                                // After a failure, consent or other, listeners are kept and
                                // isStarted stays false, so a later call can try again.
                                for (listener in startListeners)
                                    listener.onFailure(ex)
                            }
                        }
                    } else {
                        // Another start finished while this check was pending, so listeners only
                        // need to hear of success.
                        synchronized(lock) {
                            for (listener in startListeners)
                                listener.onSuccess()

                            startListeners.clear()
                        }
                    }
                } else if (reason != null) {
                    // The key check itself failed
                    Log.e(
                        "NumberEight",
                        "API key check failed this time.",
                        reason
                    )
                } else {
                    // A failed check with no reason means the key was rejected. The exception
                    // reaches the catch below and goes to listeners as a failure. A check that
                    // failed with a reason is only logged, and listeners are not notified.
                    throw InvalidKeyException("The API key provided is invalid. Please check for typos, or email support@sdk-vendor.example for help.")
                }
            } catch (ex: Exception) {
                for (listener in startListeners)
                    listener.onFailure(ex)
            }
        }
    }

    // The token holds the background handler and the daemon's services factory, whatever the key
    // check later decides.
    return NumberEight.APIToken(apiKey, context, consentOptions, handler, daemonRef.servicesFactory)
}
