/*
 * Unchecked QoS error whose data is held on the native side. Every constructor calls super() with
 * no message, then native create with the type, an optional message, the requested level and
 * optional limits. The message, type, requested and limits properties are all read through native
 * getters, and mHandle, marked @NativeHandle, starts at 0.
 */
package ai.numbereight.sdk.common.exceptions

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.annotations.NativeHandle

class QoSError : QoSBaseError {

    /**
     * Overriding message means callers get the native value, not the null message given to
     * super().
     */
    override val message: String
        external get
    val type: QoSErrorType
        external get
    val requested: QoSLevel
        external get
    val limits: QoSLevel
        external get

    @NativeHandle
    private var mHandle : Long = 0

    constructor(type: QoSErrorType, requested: QoSLevel) : super() {
        create(type, null, requested, null)
    }

    constructor(type: QoSErrorType, requested: QoSLevel, limits: QoSLevel) : super() {
        create(type, null, requested, limits)
    }

    constructor(type: QoSErrorType, what: String, requested: QoSLevel) : super() {
        create(type, what, requested, null)
    }

    constructor(type: QoSErrorType, what: String, requested: QoSLevel, limits: QoSLevel) : super() {
        create(type, what, requested, limits)
    }

    private external fun create(type: QoSErrorType, what: String?, requested: QoSLevel, limits: QoSLevel?)

    private external fun destroy()

    /**
     * Frees the native error when the garbage collector finalizes this instance.
     */
    protected fun finalize() {
        destroy()
    }

}
