package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import java.io.Closeable

/**
 * Sensor data provider for measuring the ambient light level of the device.
 */
class AmbientLight internal constructor(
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
				AmbientLight(params.engine, params.platformServices, params.context)
		)
	}

	// Handle of the native instance, set by native code.
	@NativeHandle
	private var mHandle: Long = 0

	/**
	 * The init block must stay after mHandle. Moving it above would let the zero initializer
	 * overwrite the handle that native code stored during create.
	 */
	init {
		create(engine, platformServices, context)
	}

	override fun close() {
		destroy()
	}

	/**
	 * Reached on the finalizer thread even when close was already called, so destroy must cope
	 * with a second call.
	 */
	protected fun finalize() {
		close()
	}

	private external fun create(engine: Engine, platformServices: PlatformServicesBox, context: Context)
	private external fun destroy()
}
