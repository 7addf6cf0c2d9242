/*
 * Publishes whether the device is locked by reading the keyguard and power services whenever the
 * screen turns on or off or the user unlocks. A broadcast receiver does the work, and onStart both
 * registers it and calls it directly once, so the current state is published immediately instead
 * of waiting for the next broadcast. The factory always returns exactly one sensor.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NELockStatus
import ai.numbereight.sdk.types.event.Event

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.PowerManager

/**
 * Screen Lock Sensor
 *
 * Indicate whether the screen is locked or not
 *
 * Publishes: [NELockStatus]
 *
 * @see IDaemonInitializable
 */
internal class ScreenLockSensor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler
) : Sensor(engine, platformServices, "lock_status") {

    companion object Factory: IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty> = emptyList()
        override val requiredPermissions: List<String> = emptyList()

        override fun init(params: IDaemonInitializable.Params): List<ScreenLockSensor> {
            val sensors = mutableListOf<ScreenLockSensor>()

            val sensor = ScreenLockSensor(params.engine, params.platformServices, params.context, params.handler)
            sensor.init()
            sensors.add(sensor)

            return sensors
        }
    }

    private var started = false

    /**
     * Listen for all screen on, off, && user present events
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The intent is never inspected, so every received action recomputes the state from
        // scratch; if either system service is unavailable nothing is published.
        override fun onReceive(ctx: Context, intent: Intent) {
            val keyguard = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            val power = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager?

            if (keyguard != null && power != null) {
                // The device is Unlocked only when the keyguard is not locking it and the screen
                // is interactive; for example an unlocked keyguard with the screen off still gives
                // Locked. The checks used depend on the API level: API 22 and up uses
                // isDeviceLocked, API 20 and 21 use inKeyguardRestrictedInputMode with
                // isInteractive, and older versions use isScreenOn.
                val stateValue = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 -> {
                        if (!keyguard.isDeviceLocked && power.isInteractive) NELockStatus.State.Unlocked else NELockStatus.State.Locked
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH -> {
                        if (!keyguard.inKeyguardRestrictedInputMode() && power.isInteractive) NELockStatus.State.Unlocked else NELockStatus.State.Locked
                    }
                    else -> {
                        if (!keyguard.inKeyguardRestrictedInputMode() && power.isScreenOn) NELockStatus.State.Unlocked else NELockStatus.State.Locked
                    }
                }
                val lockStatus = NELockStatus(stateValue)

                try {
                    publish(Event("ScreenLock", lockStatus))
                } catch (e: ChannelClosed) {
                    close()
                }
            }
        }
    }

    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)

        // Registration is guarded so repeated onStart calls do not register the receiver twice.
        if (!started) {
            context.registerReceiver(screenReceiver, filter, null, this.handler)
            started = true
        }

        // Runs on every onStart, even when already started, so each start publishes a fresh lock
        // state.
        screenReceiver.onReceive(context, Intent(Intent.ACTION_USER_PRESENT))
    }

    override fun onStop() {
        // Unregistering only while started avoids the exception unregisterReceiver throws for a
        // receiver that is not registered.
        if (started) {
            context.unregisterReceiver(screenReceiver)
            started = false
        }
    }
}
