/*
 * Holds a situation's major and minor category natively. The init block stores the constructor's
 * values, Unknown by default, once NEType has created the native object. unserialize rebuilds one
 * from a string.
 */
package ai.numbereight.sdk.types

class NESituation @JvmOverloads constructor(
    major: Major = Major.Unknown,
    minor: Minor = Minor.Unknown
) : NEType(), INESituation {
    override var major: Major
        external get
        external set
    override var minor: Minor
        external get
        external set

    init {
        this.major = major
        this.minor = minor
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class Major {
        Unknown
    }

    @Suppress("unused")
    enum class Minor {
        Unknown
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NESituation
    }
}
