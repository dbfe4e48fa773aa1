/*
 * Collects app events in memory, keeps a copy on disk and uploads them in gzip-compressed batches
 * over HTTP, together with device details and several yes/no environment checks. init sets up the
 * configuration and a dedicated HandlerThread, and must run before anything is recorded. logEvent
 * can be called from any thread; it builds the event and then posts it to that handler. Queueing,
 * flushing, saving, loading and the periodic timer all run there and share pendingEvents with the
 * retry state. Failed uploads keep the queue and push the next attempt back with a growing delay.
 */
package app.diagnostics

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import com.miui.zeus.mimo.sdk.b.e_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.zip.GZIPOutputStream

object DiagnosticsReporter {
    /**
     * Interval between timer flushes, and the delay before the first one after init, in
     * milliseconds.
     */
    private const val FLUSH_DELAY = 30000L
    
    @Volatile
    var initialized = false
    
    @Volatile
    var enabled = true
    
    @Volatile
    var debugEnabled = false
    
    var appContext: Context? = null
    /**
     * Set once by init; its looper thread is where every posted task below runs.
     */
    var handler: Handler? = null
    /**
     * Oldest events first; kept at roughly 2000 entries by enqueueEvent and saveEvents, and
     * changed by the posted handler tasks.
     */
    val pendingEvents = mutableListOf<JSONObject>()
    var baseUrl: String = t4.a_2.a(byteArrayOf(), byteArrayOf())
    var appKey: String = t4.a_2.a(byteArrayOf(), byteArrayOf())
    var packageName = ""
    var versionName = ""
    
    /**
     * Filled by loadDeviceId during init; uploadEvents refuses to send while it is null.
     */
    @Volatile
    var deviceId: String? = null
    var logFile: File? = null
    /**
     * Consecutive failed uploads; drives the backoff shift in flushEvents and resets to 0 after a
     * success.
     */
    var retryCount = 0
    /**
     * Epoch milliseconds before which flushEvents skips uploading; 0 means no wait.
     */
    var retryDeadline = 0L
    
    @Volatile
    var rooted = false
    
    @Volatile
    var emulated = false
    
    /**
     * Makes the not-initialized report in logEvent happen once per process rather than on every
     * dropped event.
     */
    var reportedFailure = false

    /**
     * Runs only once: later calls return at once, and a null context (or one with no application
     * context) leaves the reporter uninitialized. initialized is set before the two posts, so
     * logEvent calls made from then on find a live handler. Checks and the first flush happen
     * later on the handler thread.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context?, baseUrl: String?, appKey: String?, enabled: Boolean) {
        if (initialized || context == null) return
        val appCtx = context.applicationContext ?: return
        appContext = appCtx
        this.enabled = enabled
        // A blank or null base URL falls back to a fixed value; trailing slashes are stripped
        // before the fixed suffix is appended, so "x//" and "x" end up as the same URL.
        val normalizedBase = (baseUrl?.trim()?.takeIf { it.isNotEmpty() } ?: t4.a_2.a(byteArrayOf(), byteArrayOf()))
            .trimEnd('/') + t4.a_2.a(byteArrayOf(), byteArrayOf())
        this.baseUrl = normalizedBase
        this.appKey = appKey?.trim()?.takeIf { it.isNotEmpty() } ?: t4.a_2.a(byteArrayOf(), byteArrayOf())
        packageName = appCtx.packageName ?: ""
        // Any package-manager failure leaves versionName empty instead of failing init.
        versionName = runCatching {
            appCtx.packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: ""
        // Keeps an id already loaded by an earlier attempt; a fresh fallback id is not made each
        // time.
        if (deviceId.isNullOrEmpty()) {
            deviceId = loadDeviceId(appCtx)
        }
        logFile = runCatching { File(appCtx.filesDir, t4.a_2.a(byteArrayOf(), byteArrayOf())) }.getOrNull()
        val thread = HandlerThread(t4.a_2.a(byteArrayOf(), byteArrayOf())).also { it.start() }
        val newHandler = Handler(thread.looper)
        handler = newHandler
        initialized = true
        // Loading saved events and the environment checks are done off the caller's thread. Their
        // results are ready only after this task has run.
        newHandler.post { runInitialChecks() }
        newHandler.postDelayed({ periodicFlush() }, FLUSH_DELAY)
        e_2.a(
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()) +
                this.baseUrl +
                t4.a_2.a(byteArrayOf(), byteArrayOf()) +
                this.appKey +
                t4.a_2.a(byteArrayOf(), byteArrayOf()) +
                packageName +
                t4.a_2.a(byteArrayOf(), byteArrayOf()) +
                versionName +
                t4.a_2.a(byteArrayOf(), byteArrayOf()) +
                enabled
        )
    }

    @JvmStatic
    fun runInitialChecks() {
        loadEvents()
        rooted = hasRootFiles()
        // deviceInfo reads these two flags, so uploads sent before this task has run report 0 for
        // both.
        emulated = hasEmulatorTraces()
    }

    @JvmStatic
    fun setDebug(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * Events are silently dropped when component is null or empty or when reporting is disabled.
     * Before init they are also dropped, with a single report the first time.
     */
    @JvmStatic
    fun logEvent(component: String?, category: String?, status: EventStatus, extra: Map<String?, Any?>?) {
        if (component.isNullOrEmpty()) {
            return
        }
        if (!enabled) {
            return
        }
        val currentHandler = handler
        if (!initialized || currentHandler == null) {
            if (!reportedFailure) {
                reportedFailure = true
                e_2.c(t4.a_2.a(byteArrayOf(), byteArrayOf()), t4.a_2.a(byteArrayOf(), byteArrayOf()))
            }
            return
        }
        // Extras are written after the fixed entries, and JSONObject.put replaces existing keys,
        // so an extra with the same key overrides status or category. Entries with null or empty
        // keys or null values are skipped. If any put throws, for example on a non-finite Double,
        // the whole event is dropped.
        val extraObj = runCatching {
            val obj = JSONObject()
            obj.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), status.value())
            if (!category.isNullOrEmpty()) {
                obj.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), category)
            }
            obj.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), t4.a_2.a(byteArrayOf(), byteArrayOf()))
            extra?.forEach { (key, value) ->
                if (!key.isNullOrEmpty() && value != null) {
                    obj.put(key, value)
                }
            }

            // Each event gets a random UUID, the prefixed component, the capture time in
            // milliseconds and the detail object built above.
            JSONObject().apply {
                put(t4.a_2.a(byteArrayOf(), byteArrayOf()), UUID.randomUUID().toString())
                put(t4.a_2.a(byteArrayOf(), byteArrayOf()), t4.a_2.a(byteArrayOf(), byteArrayOf()) + component)
                put(t4.a_2.a(byteArrayOf(), byteArrayOf()), System.currentTimeMillis())
                put(t4.a_2.a(byteArrayOf(), byteArrayOf()), obj)
            }
        }.getOrNull() ?: return
        // Hands the event to the handler thread so every change to pendingEvents happens there.
        currentHandler.post { enqueueEvent(component, status, category, extraObj) }
    }

    /**
     * Must run on the handler thread. Once the queue passes 2000 entries the oldest is dropped,
     * and from 20 entries on every new event triggers a flush attempt, which does nothing while a
     * backoff deadline is pending.
     */
    @JvmStatic
    fun enqueueEvent(
        component: String,
        status: EventStatus,
        category: String?,
        event: JSONObject
    ) {
        if (debugEnabled) {
            val tag = t4.a_2.a(byteArrayOf(), byteArrayOf())
            val msg = com.miui.zeus.mimo.sdk.a.b_2.a(byteArrayOf(), byteArrayOf(), StringBuilder(), component)
                .append(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                .append(status.value())
                .append(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                .append(category)
                .toString()
            e_2.a(tag, msg)
        }
        pendingEvents += event
        if (pendingEvents.size > 2000) {
            pendingEvents.removeAt(0)
        }
        if (pendingEvents.size >= 20) {
            flushEvents()
        }
    }

    /**
     * A failure partway through the puts leaves the fields already added and still returns the
     * object.
     */
    fun deviceInfo(): JSONObject {
        val info = JSONObject()
        runCatching {
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), Build.BRAND.toString())
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), Build.MODEL.toString())
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), Build.VERSION.RELEASE.toString())
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), if (rooted) 1 else 0)
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), if (emulated) 1 else 0)
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), if (isAdbEnabled()) 1 else 0)
            info.put(t4.a_2.a(byteArrayOf(), byteArrayOf()), if (hasVpnInterface()) 1 else 0)
        }
        return info
    }

    /**
     * Returns false when there is no context or the setting cannot be read; the setting defaults
     * to 0 when absent.
     */
    fun isAdbEnabled(): Boolean {
        return runCatching {
            val context = appContext ?: return@runCatching false
            val adbFlag = Settings.Global.getInt(
                context.contentResolver,
                t4.a_2.a(byteArrayOf(), byteArrayOf()),
                0
            )
            adbFlag == 1
        }.getOrDefault(false)
    }

    /**
     * True if any line of one fixed file contains either of two fixed substrings, or if a second
     * fixed path exists. A read error on the first check just counts as false.
     */
    fun hasEmulatorTraces(): Boolean {
        return runCatching {
            File(t4.a_2.a(byteArrayOf(), byteArrayOf())).useLines { lines ->
                lines.any { line ->
                    line.contains(t4.a_2.a(byteArrayOf(), byteArrayOf())) ||
                        line.contains(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                }
            }
        }.getOrDefault(false) ||
            runCatching { File(t4.a_2.a(byteArrayOf(), byteArrayOf())).exists() }.getOrDefault(false)
    }

    /**
     * True if any of eight fixed paths exists or Build.TAGS contains a fixed substring. Each
     * existence check that throws counts as absent.
     */
    fun hasRootFiles(): Boolean {
        val paths = listOf(
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf()),
            t4.a_2.a(byteArrayOf(), byteArrayOf())
        )
        return paths.any { path -> runCatching { File(path).exists() }.getOrDefault(false) } ||
            Build.TAGS?.contains(t4.a_2.a(byteArrayOf(), byteArrayOf())) == true
    }

    /**
     * Only interfaces that are up count; the result is true as soon as one name starts with any of
     * three fixed prefixes. Enumeration errors give false.
     */
    fun hasVpnInterface(): Boolean {
        return runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching false
            while (interfaces.hasMoreElements()) {
                val network = interfaces.nextElement()
                if (!network.isUp) continue
                val ifaceName = network.name ?: continue
                if (
                    ifaceName.startsWith(t4.a_2.a(byteArrayOf(), byteArrayOf())) ||
                    ifaceName.startsWith(t4.a_2.a(byteArrayOf(), byteArrayOf())) ||
                    ifaceName.startsWith(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                ) {
                    return@runCatching true
                }
            }
            false
        }.getOrDefault(false)
    }

    /**
     * Uploads at most 200 events per attempt, oldest first. On success it removes them, clears the
     * backoff, saves and recurses until the queue is empty, so 450 queued events take three
     * uploads. On failure nothing is removed and all events stay for the next attempt.
     */
    fun flushEvents() {
        if (pendingEvents.isEmpty()) return
        val now = System.currentTimeMillis()
        // While a backoff is running, both the threshold in enqueueEvent and the timer return here
        // without doing any network work.
        if (now < retryDeadline) return

        val batchSize = minOf(pendingEvents.size, 200)
        // Copies the batch so the upload does not hold a view onto the live list.
        val batch = ArrayList(pendingEvents.subList(0, batchSize))
        val result = runCatching { uploadEvents(batch) }
        result
            .exceptionOrNull()
            ?.takeIf { debugEnabled }
            ?.let {
                e_2.c(
                    t4.a_2.a(byteArrayOf(), byteArrayOf()),
                    t4.a_2.a(byteArrayOf(), byteArrayOf()) + it.message
                )
            }

        // Thrown exceptions (network, JSON, digest) and a false result are all treated as the same
        // failure.
        val uploadSuccess = result.getOrDefault(false)
        if (uploadSuccess) {
            pendingEvents.subList(0, batchSize).clear()
            retryCount = 0
            retryDeadline = 0L
            saveEvents()
            if (pendingEvents.isNotEmpty()) {
                flushEvents()
            }
        } else {
            // Exponential backoff, capped at five minutes
            retryCount += 1
            // The first failure waits 60 s (30000 shl 1), then 120 s and 240 s. From the fourth
            // failure on the shift stops at 4, giving 480 s, which the cap lowers to 300 s.
            val backoff = 30000L shl minOf(retryCount, 4)
            val delay = minOf(backoff, 300000L)
            retryDeadline = System.currentTimeMillis() + delay
            // Saving after a failure keeps the unsent queue on disk in case the process ends
            // before the deadline.
            saveEvents()
            if (debugEnabled) {
                val tag = t4.a_2.a(byteArrayOf(), byteArrayOf())
                val builder = StringBuilder()
                    .append(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                    .append(retryCount)
                e_2.c(
                    tag,
                    com.miui.zeus.mimo.sdk.a.a_2.a(byteArrayOf(), byteArrayOf(), builder, delay)
                        .append(t4.a_2.a(byteArrayOf(), byteArrayOf()))
                        .toString()
                )
            }
        }
    }

    /**
     * Skips blank lines and lines that are not valid JSON, reads at most 2000 events, and puts
     * them ahead of anything queued already so the oldest go out first.
     */
    fun loadEvents() {
        val file = logFile ?: return
        if (!file.exists()) {
            return
        }
        runCatching {
            val events = mutableListOf<JSONObject>()
            file.bufferedReader().use { reader ->
                for (line in reader.lineSequence()) {
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) {
                        continue
                    }
                    runCatching { JSONObject(trimmed) }
                        .onSuccess { events += it }
                    if (events.size >= 2000) {
                        break
                    }
                }
            }
            if (events.isNotEmpty()) {
                pendingEvents.addAll(0, events)
                e_2.a(
                    t4.a_2.a(byteArrayOf(), byteArrayOf()),
                    t4.a_2.a(byteArrayOf(), byteArrayOf()) + events.size + t4.a_2.a(byteArrayOf(), byteArrayOf())
                )
            }
        }.onFailure {
            if (debugEnabled) {
                e_2.c(
                    t4.a_2.a(byteArrayOf(), byteArrayOf()),
                    t4.a_2.a(byteArrayOf(), byteArrayOf()) + it.message
                )
            }
        }
    }

    /**
     * Uses a fixed Settings.Secure value when it is readable and non-empty. Otherwise it returns a
     * fixed prefix plus the last 8 characters of a random UUID, which this object never saves, so
     * each process can get a different fallback id.
     */
    fun loadDeviceId(context: Context): String {
        val secureId = runCatching {
            Settings.Secure.getString(context.contentResolver, t4.a_2.a(byteArrayOf(), byteArrayOf()))
        }.getOrNull()
        return if (!secureId.isNullOrEmpty()) {
            secureId
        } else {
            t4.a_2.a(byteArrayOf(), byteArrayOf()) + UUID.randomUUID().toString().takeLast(8)
        }
    }

    /**
     * Overwrites the file with one JSON object per line, keeping only the newest 2000 events; for
     * a 2100-entry queue it writes indices 100 to 2099.
     */
    fun saveEvents() {
        val file = logFile ?: return
        runCatching {
            val tailStart = maxOf(0, pendingEvents.size - 2000)
            val buffer = StringBuilder()
            for (idx in tailStart until pendingEvents.size) {
                buffer.append(pendingEvents[idx].toString()).append('\n')
            }
            FileOutputStream(file, false).use { stream ->
                stream.write(buffer.toString().toByteArray(StandardCharsets.UTF_8))
            }
        }.onFailure {
            if (debugEnabled) {
                e_2.c(
                    t4.a_2.a(byteArrayOf(), byteArrayOf()),
                    t4.a_2.a(byteArrayOf(), byteArrayOf()) + it.message
                )
            }
        }
    }

    /**
     * Exceptions are left to the caller; flushEvents counts them as failures.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun uploadEvents(events: List<JSONObject>): Boolean {
        val payload = JSONObject().apply {
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), packageName)
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), appKey)
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), versionName)
            // The return inside the inline apply leaves uploadEvents, so with no device id nothing
            // is sent and the batch stays queued.
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), deviceId ?: return false)
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), deviceInfo())
            put(t4.a_2.a(byteArrayOf(), byteArrayOf()), JSONArray().also { array -> events.forEach { array.put(it) } })
        }
        val raw = payload.toString().toByteArray(StandardCharsets.UTF_8)
        // The whole JSON body is compressed in memory; the hash and the request body both use
        // these same bytes.
        val compressed = ByteArrayOutputStream().also { output ->
            GZIPOutputStream(output).use { zip -> zip.write(raw) }
        }.toByteArray()

        // Digest over the compressed body and a fixed string, sent as a request header
        val digest = MessageDigest.getInstance(t4.a_2.a(byteArrayOf(), byteArrayOf())).apply {
            update(compressed)
            update(t4.a_2.a(byteArrayOf(), byteArrayOf()).toByteArray(StandardCharsets.UTF_8))
        }.digest().joinToString("") { b -> "%02x".format(b) }

        var connection: HttpURLConnection? = null
        return try {
            // The timeouts of 10 s to connect and 15 s to read limit how long the handler thread
            // can be blocked by one upload.
            connection = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 15000
                requestMethod = t4.a_2.a(byteArrayOf(), byteArrayOf())
                doOutput = true
                setRequestProperty(t4.a_2.a(byteArrayOf(), byteArrayOf()), t4.a_2.a(byteArrayOf(), byteArrayOf()))
                setRequestProperty(t4.a_2.a(byteArrayOf(), byteArrayOf()), t4.a_2.a(byteArrayOf(), byteArrayOf()))
                setRequestProperty(t4.a_2.a(byteArrayOf(), byteArrayOf()), digest)
            }
            // The body size is known beforehand, so streaming with a fixed length avoids buffering
            // it again inside the connection.
            connection.setFixedLengthStreamingMode(compressed.size)
            connection.outputStream.use { out -> out.write(compressed) }
            val code = connection.responseCode
            // Success needs both HTTP 200 and a fixed substring in the response body; any other
            // status returns false without reading the body.
            if (code == 200) {
                val response = BufferedReader(
                    InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)
                ).use { reader -> reader.readText() }
                val success = t4.a_2.a(byteArrayOf(), byteArrayOf()) in response
                if (debugEnabled) {
                    e_2.a(
                        t4.a_2.a(byteArrayOf(), byteArrayOf()),
                        t4.a_2.a(byteArrayOf(), byteArrayOf()) + events.size +
                            t4.a_2.a(byteArrayOf(), byteArrayOf()) + response
                    )
                }
                success
            } else {
                false
            }
        } finally {
            // Runs after both success and exceptions; errors raised by disconnect itself are
            // ignored.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Reschedules only after the flush ends, so a slow upload lengthens the gap between runs
     * beyond 30 s.
     */
    fun periodicFlush() {
        flushEvents()
        handler?.postDelayed({ periodicFlush() }, FLUSH_DELAY)
    }
}
