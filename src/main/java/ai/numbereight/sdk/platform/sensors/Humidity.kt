package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

/**
 * Sensor data provider for measuring the relative humidity level of the device.
 */
class Humidity internal constructor(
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
				Humidity(params.engine, params.platformServices, params.context)
		)
	}

	// Handle of the native instance, set by native code.
	@NativeHandle
	private var mHandle: Long = 0

	/**
	 * The declaration order matters here. mHandle receives zero first, then create runs and native
	 * code stores the real handle into it.
	 */
	init {
		create(engine, platformServices, context)
	}

	override fun close() {
		destroy()
	}

	/**
	 * A second call path to destroy: this runs on the finalizer thread whether or not close
	 * already ran.
	 */
	protected fun finalize() {
		close()
	}

	private external fun create(engine: Engine, platformServices: PlatformServicesBox, context: Context)
	private external fun destroy()
}
