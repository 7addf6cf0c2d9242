package ai.numbereight.sdk.common

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.annotations.NativeHandle
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Logger for the SDK.
 *
 * Only messages at [MIN_LOG_LEVEL] (WARN) and above are written to the system log
 * and passed to the registered log handlers. When uploads are enabled, these
 * messages are also buffered and sent to the server.
 */
@Suppress("ObjectPropertyName")
object Log {

    const val ASSERT = android.util.Log.ASSERT
    const val DEBUG = android.util.Log.DEBUG
    const val ERROR = android.util.Log.ERROR
    const val INFO = android.util.Log.INFO
    const val VERBOSE = android.util.Log.VERBOSE
    const val WARN = android.util.Log.WARN

    const val MIN_LOG_LEVEL = WARN

	private val client = OkHttpClient()
	private val sending = AtomicBoolean(false)

	internal var appId: String = "ANON"

	// Where log uploads go; the path logs/status/<appId>/<deviceId> is appended to it.
	var uploadUrl = "https://telemetry.example:443"

	var deviceId = "ANON"
		internal set(value) {
			field = value
			android.util.Log.i("NESystemLog", "Logging system events as $field")
		}

	private val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Added to, removed from and iterated only inside mainHandler posts, so it is touched only on
	 * the main thread.
	 */
	private val handlers = ArrayList<((priority: Int, tag: String, msg: String, tr: Throwable?) -> Unit)>()

    /**
     * Handler changes take effect later, on the main thread, because registerLogHandler and
     * unregisterLogHandler post to it.
     */
    internal var uploadsEnabled = false
        set(value) {
            if (value) {
                registerLogHandler(::sendToServer)
            } else {
                unregisterLogHandler(::sendToServer)
            }
            field = value
        }

	internal fun uploadBuffer() {
		if (!uploadsEnabled) return
        // Only one upload may be in flight. Every path after this point must reset sending to
        // false, or uploads stop for good.
        if (!sending.compareAndSet(false, true)) return
		// Throttles uploads to one per 10 s after the last finished attempt. lastUploadTime starts
		// at 0, so the first call passes.
		if (Date().time - lastUploadTime < 10_000) {
			sending.set(false)
			return
		}

		// The snapshot is committed only when the server replies "OK". Otherwise it is rolled back
		// so those lines can be sent later. With no buffer or no snapshot, the elvis below clears
		// the flag.
		buffer?.snapshot()?.let { snapshot ->
			val onUploadFailed = {
				android.util.Log.d("NESystemLog", "Log upload failed, will retry later")
				snapshot.rollback()
				lastUploadTime = Date().time
			}

			val onUploadSucceeded = {
				android.util.Log.v("NESystemLog", "Log uploaded, committing buffer")
				snapshot.commit()
				lastUploadTime = Date().time
			}

			val passbackBody = RequestBody.create(MediaType.parse("text/plain"), snapshot.toString())

			val url = HttpUrl.get(uploadUrl).newBuilder()
					.addPathSegment("logs")
					.addPathSegment("status")
					.addPathSegment(appId)
					.addPathSegment(deviceId)
					.build()

			val request = Request.Builder()
					.url(url)
					.header("Consent-Options", NumberEight.consentOptions.serialize())
					.header("SDK-Version", NumberEight.VERSION)
					.post(passbackBody)
					.build()

            client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, ex: IOException) {
                        onUploadFailed()
                        sending.set(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.body().use {
                            // Only a body of exactly "OK" counts as success. Any other body, no
                            // body, or a body cut off while it is read rolls the snapshot back.
                            val body = try { it?.string() } catch (ex: IOException) { null }
                            if (body == "OK") {
                                onUploadSucceeded()
                            } else {
                                onUploadFailed()
                            }
                        }
                        // Cleared after commit or rollback so the next upload sees a settled
                        // buffer.
                        sending.set(false)
                    }
                })
		} ?: sending.set(false)
	}

    private var previousExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Logs uncaught exceptions, buffers the crash line and tries to upload the buffer, and then
     * passes the exception on to the previously installed handler.
     */
    private val crashHandler = Thread.UncaughtExceptionHandler { thread, ex ->
        val msg = "Uncaught exception on thread ${thread.name}"
        e("NESystemLog", msg, ex)
        // The handlers that e() posts to the main thread would run only after the process has
        // died, so the line is buffered and the upload tried here.
        sendToServer(ERROR, "NESystemLog", msg, ex)
        // Chains to the handler that was installed before, so the existing crash behaviour still
        // runs after logging.
        previousExceptionHandler?.uncaughtException(thread, ex)
    }

    init {
        // Runs before register(), which is an external function.
        NumberEight.load()
        installCrashHandler()
        register()
    }

    /**
     * These initialisers run after the init block, so a value set during init would be overwritten
     * here.
     */
    internal var buffer: LogBuffer? = null
    private var lastUploadTime: Long = 0

    private fun installCrashHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Prevents chaining crashHandler to itself, which would recurse on every crash.
        if (defaultHandler != crashHandler) {
            previousExceptionHandler = defaultHandler
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
            d("NESystemLog", "Crash handler registered")
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String): Int {
        return println(DEBUG, tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String): Int {
        return println(ERROR, tag, msg)
    }

    @JvmStatic
    fun getStackTraceString(tr: Throwable?): String {
        return android.util.Log.getStackTraceString(tr)
    }

    @JvmStatic
    fun i(tag: String, msg: String): Int {
        return println(INFO, tag, msg)
    }

    @JvmStatic
    fun isLoggable(tag: String, level: Int): Boolean {
        // Both the SDK minimum and the platform's per-tag setting must allow the level.
        return level >= MIN_LOG_LEVEL && android.util.Log.isLoggable(tag, level)
    }

	@JvmStatic
	fun registerLogHandler(handler: (priority: Int, tag: String, msg: String, tr: Throwable?) -> Unit) {
		mainHandler.post {
			handlers.add(handler)
		}
	}

	@JvmStatic
	fun unregisterLogHandler(handler: (priority: Int, tag: String, msg: String, tr: Throwable?) -> Unit) {
		mainHandler.post {
			handlers.remove(handler)
		}
	}

    @JvmStatic
    fun v(tag: String, msg: String): Int {
        return println(VERBOSE, tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String): Int {
        return println(WARN, tag, msg)
    }

    @JvmStatic
    fun wtf(tag: String, msg: String): Int {
        return reportWtf(0, tag, msg, null, false)
    }

    @NativeHandle
    fun println(priority: Int, tag: String, msg: String): Int {
        // Messages below WARN are dropped and return 0. Handlers run later, on the main thread,
        // while the platform write happens now.
        return if (priority >= MIN_LOG_LEVEL) {
            mainHandler.post {
                handlers.forEach {
                    it(priority, tag, msg, null)
                }
            }
            android.util.Log.println(priority, tag, msg)
        } else {
            0
        }
    }

    /**
     * Log a message together with the stack trace of a throwable.
     *
     * @param bufId Not used.
     * @param priority The priority of the message.
     * @param tag The tag to lable the messgae with.  Must not be null.
     * @param msg The message to log.  Must not be null.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    @NativeHandle
    fun printlns(bufId: Int, priority: Int,
                 tag: String,  msg: String, tr: Throwable): Int {
		// Unlike println, handlers here receive every priority. sendToServer drops those below
		// WARN itself.
		mainHandler.post {
			handlers.forEach {
				it(priority, tag, msg, tr)
			}
		}

        return if (priority >= MIN_LOG_LEVEL) {
            val stackTrace = StringWriter()
            tr.printStackTrace(PrintWriter(stackTrace))
            android.util.Log.println(priority, tag, "$msg\n${stackTrace.buffer}")
        } else {
            0
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable): Int {
        return printlns(0, DEBUG, tag, msg, tr)
    }

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable): Int {
        return printlns(0, ERROR, tag, msg, tr)
    }

    @JvmStatic
    fun i(tag: String, msg: String, tr: Throwable): Int {
        return printlns(0, INFO, tag, msg, tr)
    }

    @JvmStatic
    fun v(tag: String, msg: String, tr: Throwable): Int {
        return printlns(0, VERBOSE, tag, msg, tr)
    }

    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable): Int {
        return printlns(0, WARN, tag, msg, tr)
    }

    @JvmStatic
    fun wtf(tag: String, tr: Throwable): Int {
        // A throwable with no message is logged with an empty message.
        return reportWtf(0, tag, tr.message ?: "", tr, false)
    }

    @JvmStatic
    fun w(tag: String, tr: Throwable): Int {
        return printlns(0, WARN, tag, "", tr)
    }

    @JvmStatic
    fun wtf(tag: String, msg: String, tr: Throwable): Int {
        return reportWtf(0, tag, msg, tr, false)
    }

    @JvmStatic
    fun wtfStack(tag: String, msg: String): Int {
        return reportWtf(0, tag, msg, null, true)
    }

    /**
     * Registers this logger with the native library.
     */
    private external fun register()

    /**
     * Formats a log line, appends it to the buffer and tries to upload the buffer.
     */
    private fun sendToServer(priority: Int, tag: String, msg: String, throwable: Throwable?) {
		// Example: WARN, tag "Net", msg "timeout" becomes "<timestamp> WARN Net: timeout\n".
		if (priority < MIN_LOG_LEVEL) return
        val builder = StringBuilder()
        val date = Calendar.getInstance().time
        // A fixed locale keeps the digits and format the same on every device.
        builder.append(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).format(date))
        builder.append(' ')
        // An unknown priority gives an empty level name.
        builder.append(when (priority) {
			DEBUG -> "DEBUG"
            VERBOSE -> "VERBOSE"
            INFO -> "INFO"
            WARN -> "WARN"
            ERROR -> "ERROR"
            ASSERT -> "WTF"
            else -> ""
        })
        builder.append(' ')
        builder.append(tag)
        builder.append(": ")
        builder.append(msg)
        builder.append('\n')
        var current = throwable
        // Writes each throwable in the cause chain on its own line, separated by "Caused by:". The
        // full stack trace follows below.
        while (current != null) {
            builder.append(current.toString())
            builder.append('\n')
            current = if (current.cause != null) {
                builder.append("\nCaused by:\n")
                current.cause
            } else {
                null
            }
        }
        if (throwable != null) {
            val stackTrace = StringWriter()
            throwable.printStackTrace(PrintWriter(stackTrace))
            builder.append(stackTrace.buffer)
            builder.append('\n')
        }
        // Without a buffer the line is lost. uploadBuffer then returns without sending.
        buffer?.appendLine(builder.toString())
        uploadBuffer()
    }

    /**
     * Log a WTF ("What a Terrible Failure") message at ERROR priority, with an optional throwable.
     *
     * @param bufId       The ID of the log buffer to write to.
     * @param tag         The tag to lable the messgae with.  Must not be null.
     * @param msg         The message to log.  Must not be null.
     * @param tr          An exception to log.
     * @param localStack  If true, attaches a stack trace from the current location.
     * @return The number of bytes written.
     */
    private fun reportWtf(bufId: Int, tag: String, msg: String,
                          tr: Throwable?, localStack: Boolean): Int {
        val ex = LogException(msg, tr)
        // With localStack, the trace comes from this call site and tr is kept as its cause.
        // Otherwise tr is used, or a LogException when tr is null. The priority is always ERROR.
        val throwable = if (localStack) ex else tr ?: ex
        return printlns(bufId, ERROR, tag, msg, throwable)
    }

    /**
     * An exception for catlog error messages with stack traces.
     *
     * @constructor Create a new exception with a specific message and cause.
     *
     * @property msg    The exception message
     * @property cause  The cause if this exception is the result of another.
     */
    private class LogException(msg: String, cause: Throwable?) : Exception(msg, cause)

}
