/*
 * Defines a factory that turns shared startup parameters into a list of closeable sensor objects,
 * and declares the runtime permissions it needs alongside its inherited consent requirements.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable

interface IDaemonInitializable : IConsentable {

	val requiredPermissions: List<String>

	/**
	 * Defaults to empty, so implementers override it only when they have optional permissions.
	 */
	val optionalPermissions: List<String>
		get() = listOf()

	@Throws(RequirementNotFound::class)
	fun init(params: Params): List<Closeable>

	data class Params(
			val apiKey: String,
			val engine: Engine,
			val platformServices: PlatformServicesBox,
			val context: Context,
			val looper: Looper,
			val handler: Handler
	)
}
