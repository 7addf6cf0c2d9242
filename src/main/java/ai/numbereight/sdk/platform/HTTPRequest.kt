/*
 * Kotlin side of a native HTTP request object. The constructor allocates native state whose handle
 * is kept in mHandle, and finalize frees it. The properties read and write that state through
 * native calls.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.annotations.NativeHandle

class HTTPRequest {
    @NativeHandle
    private var mHandle: Long = 0

    private external fun create()
    private external fun destroy()

    enum class Method2 {
        GET,
        HEAD,
        POST,
        DELETE,
        PUT,
        CONNECT,
        OPTIONS,
        TRACE,
        PATCH
    }

    @NativeHandle
    constructor() {
        create()
    }

    protected fun finalize() {
        destroy()
    }

    private external fun getMethodNative(): Int
    private external fun setMethodNative(method: Int)

    val method: Method2
        get() {
            val method = getMethodNative()

            // Maps the native integer to a Method2 by ordinal. Out-of-range values fall back to
            // GET, so 4 gives PUT while 9 or -1 give GET.
            return if (method >= 0 && method < Method2.values().size) {
                Method2.values()[method]
            } else {
                Method2.GET
            }
        }

    var path: String
        external get
        external set

    var host: String
        external get
        external set

    external fun getMethodStr(): String

    var headers: Map<String, String>
        external get
        external set

    var data: String
        external get
        external set

    external fun getUrl(): String

    companion object {
        private external fun methodStrNative(method: Int): String
        private external fun isMutatingNative(method: Int): Boolean

        external fun newNERequest(): HTTPRequest
    }
}
