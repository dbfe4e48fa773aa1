/*
 * Fetches an ad configuration JSON over HTTP, with a URL built from the app's package name and
 * version, and reports ad actions as tracking events. requestAdConfDeduped is the entry point: it
 * lets only one fetch run at a time, and later callers await that fetch's result. requestAdConf
 * checks the package name, tries a primary URL, then tries a fallback URL. The companion's lazy
 * instance runs init once, and init loads APP_ID and CHANNEL_ID from the platform config into the
 * companion fields.
 */
package ad.factory

import app.ads.host.AdHostManager
import app.ads.host.AdType
import com.leyun.ads.manager.LeyunAdConfSyncManager
import platform.AppHolder
import config.AppFlags
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import util.AdParams
import util.Logger

class AdConfRequester : CoroutineScope {
    private val scope = MainScope()
    /**
     * Delegates to MainScope, so coroutines launched on this object use the main dispatcher unless
     * they switch context.
     */
    override val coroutineContext get() = scope.coroutineContext

    private val cache = mutableMapOf<AdType, AdContext>()
    private val lock = Any()
    /**
     * Holds the shared result of the fetch currently running, or null when none is running; it is
     * read and written only under lock.
     */
    @Volatile private var inflightRequest: CompletableDeferred<Result<String>>? = null
    init {
        // 在init中直接同步读取平台配置
        appId = LeyunAdConfSyncManager.getInstance().readPlatformConfWithKey("APP_ID", "-1").toInt()
        channelId = LeyunAdConfSyncManager.getInstance().readPlatformConfWithKey("CHANNEL_ID", "-1").toLong()
    }
    companion object {

        var appId: Int = 0
        var channelId: Long = 0

        /**
         * SYNCHRONIZED makes sure the constructor and its init run once, on first access; until
         * then appId and channelId stay 0.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdConfRequester() }
        val instance by instanceLazy

    }

    private suspend fun requestAdConf(adType: String?): Result<String> {
    // The package name must contain a dot before it is used, and that same check guarantees
    // getCompanyAndChannel later sees at least two parts.
    var packageName = LeyunAdConfSyncManager.getInstance().get_package_name()

    // 包名无效时从 Application 读取一次，并写回包名与版本号
    if (!packageName.contains('.')) {
        val pkg = AppHolder.getApplication().packageName
        LeyunAdConfSyncManager.setPackageName(pkg)
        // Falls back to "1.0.0" when reading the version name fails, so a version is always
        // written back along with the package name.
        val versionName =
            LeyunAdConfSyncManager.readAppVersionName(AppHolder.getApplication()).getOrDefault("1.0.0")
        LeyunAdConfSyncManager.setVersionName(versionName)
        packageName = pkg
        Logger.info(AdConfRequester::class.java.name,
            "requestAdConf recovered pkg=" + packageName)
    }

    // 仍未就绪：跳过
    if (!packageName.contains('.')) {
        Logger.warn(AdConfRequester::class.java.name,
            "requestAdConf: packageName not initialized yet (" + packageName + "), skip")
        return Result.failure(IllegalStateException("packageName not initialized"))
    }

    val version = LeyunAdConfSyncManager.getInstance().get_version_name()
    val primary = AppFlags.confBaseUrl + buildConfPath(packageName, version) + ".json"
    Logger.info(AdConfRequester::class.java.name,
        "requestAdConf sendHttpRequest " + packageName + version + primary)

    val r1 = sendHttpRequest(primary)
    if (r1.isSuccess) return r1

    // 兜底：用另一种命名（_v2/非_v2）再请求一次
    val base = AppFlags.confBaseUrl + buildPathSegment(packageName, version)
    // Tries whichever naming the primary did not: with legacy flags the primary has no _v2 and
    // this adds it; otherwise the primary had _v2 and this drops it.
    val alt = if (AppFlags.useLegacyConf || AppFlags.forceLegacyConf) "${base}_v2.json" else "$base.json"
    Logger.info(AdConfRequester::class.java.name,
        "requestAdConf fallback: " + alt)
    val r2 = sendHttpRequest(alt)
    if (r2.isSuccess) return r2

    // 两次都失败：返回第一次结果
    return r1
}
    /**
     * Runs on the IO dispatcher. Each outcome becomes a Result: 200 gives the full body text, any
     * other status gives an IOException carrying the code, and any thrown error, such as a bad URL
     * or a timeout, is logged and returned as a failure.
     */
    private suspend fun sendHttpRequest(url: String): Result<String> = withContext(Dispatchers.IO) {

        try {
            
            val connection = URL(url).openConnection() as HttpURLConnection
            try { with(connection) {
                connectTimeout = 5000 // 毫秒
                readTimeout = 5000 // 毫秒
            
                // Reading responseCode is what actually connects and sends the request, so both
                // timeouts must be set before it.
                when (responseCode) {
                    
                    HttpURLConnection.HTTP_OK -> {
                        // 读取响应
                        val text = inputStream.bufferedReader().use { it.readText() }
                        
                        Result.success(text)
                    }
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        
                        Result.failure<String>(IOException("HTTP errorCode => $responseCode"))
                    }
                    else -> {
                        
                        Result.failure<String>(IOException("HTTP errorCode => $responseCode"))
                    }
                }
            } } finally {
                // Disconnects on every path, including the paths that throw.
                connection.disconnect()
            }
        } catch (t: Throwable) {
            Logger.info(AdConfRequester::class.java.name,
                "requestAdConf requestSuccess t =" + t.message)
            Result.failure<String>(t)
        }

    }
    /**
     * Matching is case-sensitive apart from the two honor spellings; an unknown channel gives "",
     * which leaves an empty segment in the path.
     */
    fun mapChannel(channel: String): String {
        return when (channel) {
            "honor" -> "honor"
            "Honor" -> "honor"
            "gamecenter" -> "oppo"
            "huawei" -> "huawei"
            "vivo" -> "vivo"
            "mi" -> "xiaomi"
            else -> ""
        }
    }

    fun mapCompany(company: String): String {
        return when (company) {
            "tykj" -> "emberco"
            "cwkj" -> "amberco"
            "szkj" -> "dunesco"
            "lfhy" -> "birchco"
            "wykj" -> "fernco"
            "sxkj" -> "cedarco"
            else -> ""
        }
    }

    /**
     * Takes the second dot-separated part as the company and the last part as the channel; for
     * example "a.b.c.vivo" gives mapCompany("b") + "/channel/vivo".
     */
    private fun getCompanyAndChannel(packageName: String): String {
        val parts = packageName.split(".")
        if (parts.size < 2) {
            Logger.warn(AdConfRequester::class.java.name,
                "getCompanyAndChannel: invalid packageName=" + packageName + ", size=" + parts.size)
            return "unknown/channel/unknown"
        }
        val company = parts[1]
        val channel = parts[parts.size - 1]
        
        return mapCompany(company) + "/" + "channel" + "/" + mapChannel(channel)
        
    }

    private fun buildPathSegment(packageName: String, version: String): String {
        // Example: "a.b.c.vivo" with version "1.2.0" gives index "a_b_c_vivo_1_2_0", placed after
        // the company/channel prefix.
        val index = packageName.replace(".", "_") + "_" + version.replace(".", "_")
        return getCompanyAndChannel(packageName) + "/" + index
    }

    private fun buildConfPath(packageName: String, version: String): String {
        val index = buildPathSegment(packageName, version)

        return if (AppFlags.useLegacyConf || AppFlags.forceLegacyConf) index else "${index}_v2"
    }
    
    /**
     * 统计：广告点击被跳过（域名禁用）
     */
    fun reportClickSkipped(adId: String, adType: String) {
        reportAdAction(adId, adType, "click:skip(domain-disabled)")
    }

    /**
     * 统计：广告展示被跳过（域名禁用）
     */
    fun reportShowSkipped(adId: String, adType: String) {
        reportAdAction(adId, adType, "show:skip(domain-disabled)")
    }

    /**
     * 广告行为统计信息放一起：
     * eventKey=ad_action_report
     * eventValue=广告信息 + 行为
     */
    fun reportAdAction(adId: String, adType: String, extra: String) {
        // All details go into one "result" value, for example
        // "adId:7,adType:banner,extra:show:skip(domain-disabled)".
        val params = AdParams()
        // eventKey=ad_action_report
        // eventValue=广告信息 + 行为
        params.put(
            "result",
            "adId:" + adId + ",adType:" + adType + ",extra:" + extra
        )
        AdHostManager.getInstance().trackEvent("ad_action_report", params)
    }

    /**
     * 统一去重请求：同一时刻只允许一个网络请求，其他调用方复用结果。
     * - 成功/失败都完成 inflightRequest，避免等待方永久卡住
     * - 结束后清空 inflightRequest，保证每次新请求都能真正发起
     */
    suspend fun requestAdConfDeduped(adType: String?): Result<String> {
        // 如果已有请求在进行，等待并复用结果
        val current = synchronized(lock) { inflightRequest }
        if (current != null) {
            Logger.info(AdConfRequester::class.java.name,
                "requestAdConf dedup: await inflight request (adType=" + adType + ")")
            return current.await()
        }

        // Created before taking the lock, so claiming the slot in the lock below is a single
        // check-and-set.
        val deferred = CompletableDeferred<Result<String>>()
        // Re-checks under the lock because another caller may have claimed the slot after the
        // fast-path read.
        val other = synchronized(lock) {
            val current = inflightRequest
            if (current == null) {
                inflightRequest = deferred
            }
            current
        }
        // 其他调用方抢先发起了请求：等待其结果（在同一把锁内取到，不会被其完成时清空）
        if (other != null) {
            return other.await()
        }

        // The deferred is completed on success and on any throwable, including cancellation, so no
        // waiter is left suspended. The slot is cleared only after that, so the next call starts a
        // new fetch.
        return try {
            val result = requestAdConf(adType)
            deferred.complete(result)
            result
        } catch (t: Throwable) {
            deferred.complete(Result.failure(t))
            Result.failure(t)
        } finally {
            synchronized(lock) {
                inflightRequest = null
            }
        }
    }

}
