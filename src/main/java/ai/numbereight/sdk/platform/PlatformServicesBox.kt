package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.annotations.NativeHandle

/**
 * Holds the native platform services created from a model path and a persistence path.
 */
class PlatformServicesBox private constructor(modelPath: String, persistencePath: String) {

    @NativeHandle
    private var mHandle: Long = 0

    private external fun create(modelPath: String, persistencePath: String)

    @Suppress("ProtectedInFinal")
    protected fun finalize() {
        destroy()
    }

    private external fun destroy()

    /**
     * Keep below mHandle for the same reason: initializers run in order, so a later "= 0" would
     * reset the handle.
     */
    init {
        create(modelPath, persistencePath)
    }

    class Factory(private val modelPath: String, private val persistencePath: String) {

        fun getSharedInstance(): PlatformServicesBox = synchronized(PlatformServicesBox::class.java) {
            // The first call builds the box with this factory's paths; later calls from any
            // factory return that same box. The lock is the class's, shared by every factory.
            sharedInstance ?: run {
                PlatformServicesBox(modelPath, persistencePath)
            }.also { sharedInstance = it }
        }
    }

    private companion object {
        @Deprecated("Instances should be kept by objects that use them to keep canonical lifetime")
        private var sharedInstance: PlatformServicesBox? = null
    }
}
