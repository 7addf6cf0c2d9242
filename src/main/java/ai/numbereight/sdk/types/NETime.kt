/*
 * Both enum values live in native memory. The init block passes the constructor arguments, Unknown
 * by default, to the native setters after NEType's init has created the native object. unserialize
 * restores an instance.
 */
package ai.numbereight.sdk.types

/**
 * The time of day together with the type of day.
 */
class NETime @JvmOverloads constructor(
    time: Time = Time.Unknown,
    dayType: Type = Type.Unknown
) : NEType(), INETime {
    override var time: Time
        external get
        external set
    override var dayType: Type
        external get
        external set

    init {
        this.time = time
        this.dayType = dayType
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class Time {
        Unknown
    }

    @Suppress("unused")
    enum class Type {
        Unknown
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NETime
    }
}
