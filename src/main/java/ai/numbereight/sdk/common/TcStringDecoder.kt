/*
 * Decodes a consent string into a TCString by calling the library's static TCStringDecoder.decode
 * through reflection, with no decoder options.
 */
package ai.numbereight.sdk.common

import com.iabtcf.decoder.DecoderOption
import com.iabtcf.decoder.TCString

object TcStringDecoder {
    @Throws(
            IllegalAccessException::class,
            ClassCastException::class,
            ReflectiveOperationException::class,
            SecurityException::class
    )
    fun decodeTcString(consentString: String): TCString {
        val clazz = Class.forName("com.iabtcf.decoder.TCStringDecoder")
        val opts = java.lang.reflect.Array.newInstance(DecoderOption::class.java, 0)
        val method = clazz.getMethod("decode", String::class.java, opts.javaClass)

        method.run { isAccessible = true }

        // The receiver is null because decode is static, and errors thrown inside decode arrive
        // wrapped in InvocationTargetException.
        return method.invoke(null, consentString, opts) as TCString
    }
}
