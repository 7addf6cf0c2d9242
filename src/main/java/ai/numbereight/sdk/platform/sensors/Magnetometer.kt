package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

/**
 * Sensor data provider for measuring the magnetic field around the device.
 */
class Magnetometer internal constructor(
		engine: Engine,
		platformServices: PlatformServicesBox,
		context: Context
) : Closeable {

	/**
	 * Initializer that creates this sensor; requires sensor access consent.
	 */
	companion object : IDaemonInitializable {
		override val requiredConsentOptions: List<ConsentOptionsProperty>
			get() = listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)
		override val requiredPermissions: List<String>
			get() = listOf()
		override fun init(params: IDaemonInitializable.Params) = listOf(
				Magnetometer(params.engine, params.platformServices, params.context)
		)
	}

	// Handle of the native instance, set by native code.
	@NativeHandle
	private var mHandle: Long = 0

	/**
	 * This init block has to follow the mHandle declaration. Otherwise the zero initializer would
	 * run after create and overwrite the stored native handle.
	 */
	init {
		create(engine, platformServices, context)
	}

	override fun close() {
		destroy()
	}

	/**
	 * Runs on the finalizer thread even after an explicit close, so destroy can be invoked a
	 * second time.
	 */
	protected fun finalize() {
		close()
	}

	private external fun create(engine: Engine, platformServices: PlatformServicesBox, context: Context)
	private external fun destroy()
}
