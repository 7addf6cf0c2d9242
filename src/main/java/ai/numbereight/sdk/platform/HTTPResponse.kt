package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.annotations.NativeHandle

class HTTPResponse @NativeHandle constructor() {

    /**
     * Private native handle.
     */
    @NativeHandle
    private var mHandle: Long = 0

    /**
     * Keep below mHandle: initializers run in declaration order, so a later "= 0" would reset any
     * handle create() stored.
     */
    init {
        create()
    }

    private external fun create()

    @Suppress("ProtectedInFinal")
    protected fun finalize() {
        destroy()
    }

    private external fun destroy()

    /**
     * The HTTPRequest that generates the object.
     */
    external fun getRequest(): HTTPRequest
    external fun setRequest(request: HTTPRequest)

    /**
     * Gets/Sets the data.
     */
    external fun getData(): String
    external fun setData(data: String)

    /**
     * Gets/Sets the response headers.
     */
    external fun getHeaders(): Map<String, String>
    external fun setHeaders(headers: Map<String, String>)

    /**
     * Gets/Sets the status code.
     */
    external fun getStatusCode(): Int
    external fun setStatusCode(status: Int)
}
