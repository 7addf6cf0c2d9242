package ai.numbereight.sdk.common.annotations

/**
 * Marks a field, property, function, constructor or parameter as a native handle.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
        AnnotationTarget.FIELD,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER,
        AnnotationTarget.CONSTRUCTOR,
        AnnotationTarget.PROPERTY
)
/**
 * BINARY retention keeps the marker in class files, but runtime reflection cannot see it.
 */
annotation class NativeHandle
