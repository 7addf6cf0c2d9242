package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

/**
 * Sensor data provider for significant motion of the device. SignificantMotionTriggerSensor
 * publishes significant motion when this one does not.
 */
class MotionSensor internal constructor(
		engine: Engine,
		platformServices: PlatformServicesBox,
		context: Context
) : Closeable {

	/**
	 * Initializer that creates this sensor; needs no consent or permission, like
	 * SignificantMotionTriggerSensor.
	 */
	companion object : IDaemonInitializable {
		override val requiredConsentOptions: List<ConsentOptionsProperty>
			get() = listOf()
		override val requiredPermissions: List<String>
			get() = listOf()
		override fun init(params: IDaemonInitializable.Params) = listOf(
				MotionSensor(params.engine, params.platformServices, params.context)
		)
	}

	// Handle of the native instance, set by native code.
	@NativeHandle
	private var mHandle: Long = 0

	/**
	 * The init block must stay below the mHandle declaration. Initializers run in source order, so
	 * the zero default is set before create lets native code store the handle.
	 */
	init {
		create(engine, platformServices, context)
	}

	override fun close() {
		destroy()
	}

	/**
	 * This also runs after an explicit close, so destroy can be called twice, the second time on
	 * the finalizer thread.
	 */
	protected fun finalize() {
		close()
	}

	private external fun create(engine: Engine, platformServices: PlatformServicesBox, context: Context)
	private external fun destroy()
}
