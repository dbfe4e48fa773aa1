/*
 * Holds the ad placement configuration for one ad type, limits how often ads are loaded and shown,
 * and supplies helpers for overlay containers and weighted random picks. Ad lists arrive through
 * updateAdConfigs, applyRemoteConfig (fed by updateRemoteAdCof) or applySyncedSnapshot. Each list
 * is filtered by the subclass's getSupportedAdTypes and stored in adWaterfall and/or adConfig. A
 * load window is bracketed by onLoadStart and onLoadFinished: recordLoadTimestamp inside it claims
 * the burst and arms the failure backoff, and markLoadRequested decides whether failStreak is
 * reset or grown when the last load finishes. checkLoadIntervalTime, computeCooldownDelay and
 * scheduleReplenish all measure from lastLoadTimestamp plus getLoadBackoff, and checkIntervalTime
 * measures from lastShowTime.
 */
package ad.factory

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.ads.host.AdStyle
import app.ads.host.AdType
import app.ads.host.ViewIds
import com.google.gson.Gson
import com.leyun.ads.core.conf.AdChannelGameDTO
import com.leyun.ads.core.conf.LeyunAdNetworkConf
import com.leyun.ads.manager.LeyunAdConfSyncManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import adsupport.CollectionUtil
import adsupport.RandomUtil
import adsupport.WeightedAdConfig
import adsupport.WeightedAdSet
import config.AdPlatform
import platform.AppHolder
import util.AdParams
import util.Logger

/**
 * 广告工厂基类：管理广告配置、加载/展示节流与失败退避。
 */
abstract class BaseAdFactory : CoroutineScope {

    // MainScope 使用 SupervisorJob，单个子协程失败不影响其他协程
    private val scope: CoroutineScope = MainScope()

    /**
     * The class acts as its own CoroutineScope by delegating to the private MainScope, so every
     * launch here runs on the main dispatcher under that scope's job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    enum class LoadState { LOADED, COOLDOWN, FAILED }

    /** 预加载入口，子类按需覆盖；默认不做任何事。 */
    open suspend fun prepareActivity(activity: Activity) {}

    /**
     * Rebuilt only by updateAdConfigs and applySyncedSnapshot; updateAdConfigs also compares
     * incoming lists against it to detect an unchanged set of ids.
     */
    var adWaterfall: WeightedAdSet? = null
        private set

    /**
     * Set true whenever the waterfall is rebuilt, and set false when updateAdConfigs sees an
     * unchanged list.
     */
    protected var configApplied: Boolean = false

    // 当前广告类型
    open var adType: AdType = AdType.FAILED_AD

    // 上次广告展示时间，供展示间隔校验使用
    var lastShowTime: AtomicLong = AtomicLong(0)

    /*** 上次加载的时间，用于控制加载间隔 */
    protected var lastLoadTimestamp: AtomicLong = AtomicLong(0)

    /** 进行中的加载数 */
    private val loadingCount = AtomicInteger(0)

    // ---- 失败退避状态机（仅 XIAOMI / XIAOMIMIG 平台生效）----
    /**
     * 连续加载失败次数。加载窗口内收到广告 → 归零；
     * 未收到任何广告 → +1，上限为退避配置的第 0 项。
     * [getLoadBackoff] 把它乘上退避配置的第 1 项作为额外冷却时长。
     */
    private val failStreak = AtomicInteger(0)

    /**
     * 组合场景绕过标志。置位且中台未要求组合遵守间隔时，
     * [checkIntervalTime] 与 [checkLoadIntervalTime] 直接放行。
     */
    val comboBypass = AtomicBoolean(false)

    /**
     * 补充预加载等待的去重标志，保证同一时刻只有一个等待在进行。
     */
    private val replenishScheduled = AtomicBoolean(false)

    /**
     * Set by recordLoadTimestamp while a load is in flight so that checkLoadIntervalTime lets
     * later requests in the same window through; cleared when a window opens and when it closes.
     */
    @Volatile
    private var burstClaimed = false

    /**
     * Only an armed window updates failStreak in onLoadFinished, so a window in which
     * recordLoadTimestamp never ran leaves the streak as it was.
     */
    @Volatile
    private var backoffArmed = false

    /**
     * Decides the outcome of an armed window: true resets failStreak to 0, false increments it.
     */
    @Volatile
    private var requestedDuringLoad = false

    /**
     * Loads may overlap; only the first start (count 0 to 1) resets the window flags, so two
     * starts followed by two finishes form one window with one backoff evaluation.
     */
    fun onLoadStart() {
        if (loadingCount.getAndIncrement() == 0) {
            burstClaimed = false
            backoffArmed = false
            requestedDuringLoad = false
        }
    }

    fun markLoadRequested() {
        // Calls made outside a load window are ignored, so a late result cannot affect the next
        // window.
        if (loadingCount.get() > 0) requestedDuringLoad = true
    }

    fun onLoadFinished() {
        // Only the finish that closes the last in-flight load evaluates the window; resetting the
        // count to 0 keeps an unmatched extra finish from leaving it negative.
        if (loadingCount.decrementAndGet() <= 0) {
            loadingCount.set(0)
            burstClaimed = false
            if (backoffArmed) {
                if (requestedDuringLoad) {
                    val streak = failStreak.getAndSet(0)
                    if (streak != 0) {
                        Logger.d(LOAD_COOLDOWN_TAG, "[LoadBackoff] ${this::class.java.simpleName} got ad → reset failStreak ${streak}→0 (恢复线上配置间隔)")
                    }
                } else {
                    val backoffCfg = LeyunAdConfSyncManager.getInstance().obtainLoadFailBackoff()
                    // The streak is capped at backoffCfg[0]. With a cap of 3 and a step of 5000
                    // ms, successive empty windows give streaks 1, 2, 3, 3, and the logged extra
                    // cooldown is 5000, 10000, 15000, 15000 ms. The streak grows on every
                    // platform, but getLoadBackoff only adds it on two.
                    val streak = failStreak.updateAndGet { (it + 1).coerceAtMost(backoffCfg[0]) }
                    Logger.d(
                        LOAD_COOLDOWN_TAG,
                        "[LoadBackoff] ${this::class.java.simpleName} no fill → failStreak=$streak (下次冷却 +${backoffCfg[1] * streak}ms)"
                    )
                }
            }
            // Cleared even for an unarmed window, so state from this window never reaches the next
            // one.
            backoffArmed = false
            requestedDuringLoad = false
        }
    }

    /*** 记录加载时间戳 */
    fun recordLoadTimestamp() {
        // The timestamp is updated even outside a window, but only a call inside one claims the
        // burst and arms the backoff.
        lastLoadTimestamp.set(System.currentTimeMillis())
        if (loadingCount.get() > 0) {
            burstClaimed = true
            backoffArmed = true
        }
        Logger.d(LOAD_COOLDOWN_TAG, "[LoadCooldown] ${this::class.java.simpleName} recordLoadTimestamp at ${lastLoadTimestamp.get()}")
    }

    /** 配置可用广告列表；列表未变化时跳过，无广告配置时从服务器拉取。 */
    open fun updateAdConfigs(activity: Activity, adList: List<AdChannelGameDTO>) {
        // If no entry has a supported type, the method returns early, leaving the waterfall,
        // configApplied and adConfig unchanged.
        val compatibleAdList = filterSupportedAds(adList) ?: return
        val adWaterfall = adWaterfall
        if (adWaterfall != null) {
            val records = adWaterfall.list()
            val newIds = compatibleAdList.map { it.id }
            // Only ids are compared, so a list that differs only in weights counts as unchanged.
            // With the size check, existing [a,b] against new [b,a] is skipped, while new [a,c] is
            // rebuilt because b is missing.
            val unchanged = records.map { (it.value() as AdChannelGameDTO).id }.all { newIds.contains(it) }
            if (compatibleAdList.size == records.size && unchanged) {
                Logger.d(BaseAdFactory::class.java.name, "BaseAdFactory is not update!"+this.javaClass.name)
                configApplied = false
                return
            }
        }
        // Each entry is added with its own weight field; the previous set is replaced, not merged.
        this.adWaterfall = WeightedAdSet.Weighted.Builder().apply {
            compatibleAdList.forEach { adChannelGameDTO -> add(adChannelGameDTO, adChannelGameDTO.weight) }
        }.build()
        configApplied = true
        Logger.d(BaseAdFactory::class.java.name, "BaseAdFactory is update!"+this.javaClass.name)

        // 如果没有广告缓存， 则从服务器动态获取
        if (adConfig.size() == 0) {
            // The remote fetch runs only when adConfig is empty. Its result goes into adConfig,
            // not into adWaterfall.
            this@BaseAdFactory.launch {
                updateRemoteAdCof()
                // 控制值为 1 时不预加载
                if (LeyunAdConfSyncManager.getInstance().obtainControlPreloadAd() == 1) {
                    return@launch
                }
                // This runs only after updateRemoteAdCof has finished, because that call suspends,
                // so preloading sees the fetched adConfig.
                this@BaseAdFactory.prepareActivity(activity)
            }
        }
    }

    /** 子类声明支持的广告类型数组，用于在拉列表前过滤不兼容的广告项。 */
    abstract fun getSupportedAdTypes(): Array<AdType>

    /** 依据 [getSupportedAdTypes] 过滤广告列表，若无兼容项则返回 null 中止后续操作。 */
    fun filterSupportedAds(adList: List<AdChannelGameDTO>): List<AdChannelGameDTO>? {
        val supportedTypes = getSupportedAdTypes()
        val supportedTypeIds = supportedTypes.map(AdType::getAdType)
        // Matching uses the numeric type ids returned by AdType::getAdType against each entry's
        // adType field.
        val filtered = adList.filter { it.adType in supportedTypeIds }
        if (filtered.isEmpty()) {
            // Returning null instead of an empty list lets callers abort with ?: return.
            return null
        }
        return filtered
    }

    /** 添加广告配置 */
    fun addAd(adData: AdChannelGameDTO) {
        adConfig.add(adData)
    }

    /** 移除广告 */
    fun removeAd(adData: AdChannelGameDTO) {
        adConfig.remove(adData)
    }

    /**
     * 预加载去重：广告位 id 在本轮已出现过时返回 true；id 为空时返回 false。
     */
    fun isRepeatedPlacement(seen: MutableSet<String>, placementId: String?, factory: String): Boolean {
        // The caller owns seen and reuses it for one preload round. Null or empty ids are never
        // recorded and never count as repeats.
        if (placementId.isNullOrEmpty()) {
            return false
        }
        // Set.add returns false when the id is already present, which marks the placement as a
        // repeat.
        if (!seen.add(placementId)) {
            Logger.d(LOAD_COOLDOWN_TAG, "[PreloadDedup] $factory skip repeated placement in this round id=$placementId")
            return true
        }
        return false
    }

    /*** 从加载队列中拿去对应的广告配置消息 */
    fun findAdById(adId: String): AdChannelGameDTO? {
        // Searches adConfig (through getAdList), not adWaterfall, and returns the first entry with
        // a matching id. It returns null when the list is null or nothing matches.
        return getAdList()?.map { it.value() as AdChannelGameDTO }?.firstOrNull { it.id == adId }
    }

    /**
     * 查找广告并将其从广告配置中移除
     */
    fun pollAdById(adId: String): AdChannelGameDTO? {
        val adData = findAdById(adId)
        // Removes the entry from adConfig only; adWaterfall keeps it.
        adData?.let(adConfig::remove)
        return adData
    }

    /**
     * 每次创建广告时， 需要配置这些参数
     * 上报需要用到
     */
    open fun createAdParams(adData: AdChannelGameDTO): AdParams {
        val supportedTypeIds = getSupportedAdTypes().map { it.adType }
        if (!supportedTypeIds.contains(adData.adType)) {
            // A type that is not supported throws instead of producing params, so callers must
            // pass entries that have already been filtered.
            throw RuntimeException("adType not support")
        }
        val adStyle = AdStyle.parse(adData.adStyle, AdStyle.MULTI_STYLE)
        // MULTI_STYLE and FAILED_AD are passed as the fallbacks for the two parse calls.
        val adType = AdType.parse(adData.adType, AdType.FAILED_AD)

        return AdParams.create()
            .put("ad_placement_id", adData.id)
            .put("adType", adType)
            .put("adStyle", adStyle)
            .put("adClickStrategyGroup", LeyunAdConfSyncManager.resolveClickStrategyGroup(adData))
            .put("misTouch", adData.misTouch)
            .put("misJudge", adData.isMisJudge)
            .put("adDownLoad", adData.isDownLoad)
    }

    /*** 额外配置 */
    val placementMap: MutableMap<String?, Any?> = LinkedHashMap()

    /*** 重新加载标志 */
    val reloadFlag = AtomicBoolean(false)

    /*** 加载的配置列表 */
    var adConfig: WeightedAdConfig = WeightedAdConfig.Weighted.Builder().build()
        /**
         * applySyncedSnapshot is the only code that replaces this object. Every other path changes
         * it in place through update, clear, add or remove.
         */
        private set

    /** 组合绕过是否生效：已置位且中台未要求组合遵守间隔。 */
    fun isComboBypassed(): Boolean {
        // Both conditions must hold: the local flag must be set, and the synced config must not
        // ask combo flows to respect intervals.
        if (!comboBypass.get()) {
            return false
        }
        return !LeyunAdConfSyncManager.getInstance().obtainComboRespectInterval()
    }

    /**
     * 展示节流：比较距上次展示已过毫秒数与 [intervalTime]。
     * 组合绕过生效时直接放行。
     */
    fun checkIntervalTime(intervalTime: () -> Number): Boolean {
        if (isComboBypassed()) {
            Logger.d(LOAD_COOLDOWN_TAG, "[ComboBypass] ${this::class.java.simpleName} checkIntervalTime bypassed (combo chain path, comboRespectInterval=0)")
            return true
        }
        // The interval is read from the lambda on every call. With the last show at 10000, a
        // current time of 12500 and an interval of 3000, elapsed is 2500, so the call returns
        // false. While lastShowTime is still 0, elapsed equals the current epoch millis, so the
        // first show passes.
        val intervalTimeConf = intervalTime().toLong()
        val actualIntervalTime = System.currentTimeMillis() - lastShowTime.get()
        if (actualIntervalTime < intervalTimeConf) {
            Logger.w(BaseAdFactory::class.java.simpleName, "intervalTimeConf = $intervalTimeConf\tactualIntervalTime = $actualIntervalTime")
            return false
        }
        return true
    }

    /**
     * 加载节流：根据 [lastLoadTimestamp] 与 [autoReloadControl] 判断是否允许发起新的加载请求。
     *
     * - 组合绕过生效时直接放行。
     * - 加载窗口（onLoadStart → onLoadFinished）内一旦 [recordLoadTimestamp] 认领了本轮，
     *   后续调用（瀑布流/预加载兜底）直接放行。
     * - 其余情况走 `配置间隔 + 失败退避` 时间节流；配置间隔不大于 0 时放行。
     */
    fun checkLoadIntervalTime(autoReloadControl: () -> Number): Boolean {
        // 组合路由本轮已确认要 load：跳过所有冷却
        if (isComboBypassed()) {
            Logger.d(LOAD_COOLDOWN_TAG, "[ComboBypass] ${this::class.java.simpleName} checkLoadIntervalTime bypassed (comboRespectInterval=0)")
            return true
        }

        // 本轮加载窗口已认领：放行
        if (loadingCount.get() > 0 && burstClaimed) {
            Logger.d(LOAD_COOLDOWN_TAG, "[LoadCooldown] ${this::class.java.simpleName} burst pass (waterfall/preload fallback, already claimed this burst)")
            return true
        }
        val streamAutoReloadInterval = autoReloadControl().toLong()
        // A non-positive interval disables load throttling completely, including the failure
        // backoff.
        if (streamAutoReloadInterval <= 0) return true

        // XIAOMI 等限流平台：在服务端配置间隔之上累加失败退避
        val loadBackoff = getLoadBackoff()
        // Example: a base of 10000 ms, streak 2 and a step of 5000 ms give a required interval of
        // 20000 ms. A load 15000 ms after the last one is then blocked.
        val requiredInterval = streamAutoReloadInterval + loadBackoff
        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - lastLoadTimestamp.get()
        if (elapsedTime < requiredInterval) {
            Logger.d(LOAD_COOLDOWN_TAG, "[LoadCooldown] ${this::class.java.simpleName} blocked: elapsed=${elapsedTime}ms < required=${requiredInterval}ms (base=$streamAutoReloadInterval backoff=$loadBackoff failStreak=${failStreak.get()})")
            return false
        }
        return true
    }

    /**
     * 从服务器拉取当前广告类型的远程配置并写入 [adConfig]；
     * 失败时按 [isRetry] 重试一次，重试仍失败则清空配置。
     */
    suspend fun updateRemoteAdCof(isRetry: Boolean = true): WeightedAdConfig {
        // mapCatching turns JSON parse exceptions into a failed Result, so network errors and
        // parse errors both reach onFailure.
        val networkConf: Result<LeyunAdNetworkConf> = AdConfRequester.instance.requestAdConfDeduped(adType.adType)
            .mapCatching { Gson().fromJson(it, LeyunAdNetworkConf::class.java) }
        val tag = BaseAdFactory::class.java.name
        Logger.d(tag, "updateRemoteAdCof adType.adType:" + adType.adType)
        networkConf.onSuccess { conf ->
            Logger.d(tag, "updateRemoteAdCof success")
            // 中台下发的广告级控制（adControl）同步到 LeyunAdConfSyncManager
            conf.data?.adControl?.let {
                // Ad-level controls are applied before the ad list, so the synced controls are
                // already updated when applyRemoteConfig runs.
                LeyunAdConfSyncManager.getInstance().applyRemoteAdControls(it)
            }
            applyRemoteConfig(conf)
        }.onFailure {
            Logger.d(tag, "updateRemoteAdCof failed! isRetry:$isRetry")
            if (isRetry) {
                // The retry recurses with isRetry false, so one call makes at most two requests.
                // Only a second failure clears adConfig.
                updateRemoteAdCof(false)
            } else {
                adConfig.clear()
            }
        }
        // Returns the same adConfig object the factory holds, so callers see later in-place
        // changes.
        return adConfig
    }

    /** 用远程配置中的兼容广告刷新 [adConfig]；无广告渠道配置时清空。 */
    fun applyRemoteConfig(adConf: LeyunAdNetworkConf) {
        // adConfig is cleared when data or its list is null or empty. A non-empty list without
        // supported entries returns without touching adConfig.
        if (adConf.data != null && adConf.data.adChannelGame != null) {
            if (adConf.data.adChannelGame.isNotEmpty()) {
                val compatible = filterSupportedAds(adConf.data.adChannelGame)
                if (compatible != null) {
                    val builder = WeightedAdConfig.Weighted.Builder()
                    Logger.d(BaseAdFactory::class.java.name, "cacheAdConfList size:" + compatible.size)
                    for (adChannelGameDTO in compatible) {
                        builder.add(adChannelGameDTO, adChannelGameDTO.weight)
                    }
                    // The field is not reassigned; its contents are updated from the new builder,
                    // so holders of the current reference see the change.
                    adConfig.update(builder.build())
                }
                return
            }
        }
        adConfig.clear()
    }

    /**
     * 把外部下发的广告渠道列表直接灌入瀑布流与广告配置（整包替换），不触发远程拉取。
     */
    fun applySyncedSnapshot(adList: List<AdChannelGameDTO>) {
        // Unlike updateAdConfigs, this has no unchanged check and does not fetch remotely. It
        // replaces both adWaterfall and the adConfig object from the same filtered list.
        val compatible = filterSupportedAds(adList) ?: return
        adWaterfall = WeightedAdSet.Weighted.Builder().apply {
            compatible.forEach { add(it, it.weight) }
        }.build()
        configApplied = true
        adConfig = WeightedAdConfig.Weighted.Builder().apply {
            compatible.forEach { add(it, it.weight) }
        }.build()
        Logger.d(BaseAdFactory::class.java.name, "applySyncedNetworkSnapshot ${this::class.java.simpleName} size=${compatible.size} ids=${compatible.map { it.id }}")
    }

    /*** 当前使用的广告配置列表 */
    fun getAdList() = adConfig.list()

    companion object {
        /** 排查节流行为时的统一日志 tag */
        private const val LOAD_COOLDOWN_TAG = "ZTag"

        /** 默认容器：在 Activity 内查找/创建铺满的 FrameLayout。 */
        fun getDefaultContainer(activity: Activity): FrameLayout? {
            // An existing container with the reserved id is reused, so repeated calls do not stack
            // new layers.
            activity.findViewById<FrameLayout>(ViewIds.defaultContainer)?.also { return it }

            val container = FrameLayout(activity)
            // If the activity has no content view, the method returns null and the new FrameLayout
            // is never attached.
            val rootView: ViewGroup = activity.findViewById(android.R.id.content) ?: return null
            rootView.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // The id is assigned after attaching, and later findViewById lookups locate the
            // container by this id.
            container.id = ViewIds.defaultContainer
            return container
        }

        /**
         * 返回“底部”容器（宽度铺满、高度自适应、贴底），不存在时创建。
         */
        fun getBottomContainer(activity: Activity): FrameLayout? {
            activity.findViewById<FrameLayout>(ViewIds.bottomContainer)?.also { return it }
            val container = FrameLayout(activity)
            val rootView: ViewGroup = activity.findViewById(android.R.id.content) ?: return null
            rootView.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.BOTTOM }
            )
            container.id = ViewIds.bottomContainer
            return container
        }

        /**
         * 返回“底部全屏”容器（铺满、贴底），不存在时创建。
         */
        fun getBottomFullContainer(activity: Activity): FrameLayout? {
            activity.findViewById<FrameLayout>(ViewIds.bottomFullContainer)?.also { return it }
            val container = FrameLayout(activity)
            val rootView: ViewGroup = activity.findViewById(android.R.id.content) ?: return null
            rootView.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.BOTTOM }
            )
            container.id = ViewIds.bottomFullContainer
            return container
        }

        /**
         * 返回“顶部”容器（宽度铺满、高度自适应，置于最前），不存在时创建。
         */
        fun getTopBannerContainer(activity: Activity): FrameLayout? {
            activity.findViewById<FrameLayout>(ViewIds.topBannerContainer)?.also { return it }
            val container = FrameLayout(activity)
            val rootView: ViewGroup = activity.findViewById(android.R.id.content) ?: return null
            rootView.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
            container.id = ViewIds.topBannerContainer
            // bringToFront runs only when the container is created; a container found by id
            // returns before this line and keeps its current z-order.
            container.bringToFront()
            return container
        }

        /**
         * 返回“顶部全屏”容器（铺满，置于最前），不存在时创建。
         */
        fun getTopFullContainer(activity: Activity): FrameLayout? {
            activity.findViewById<FrameLayout>(ViewIds.topFullContainer)?.also { return it }
            val container = FrameLayout(activity)
            val rootView: ViewGroup = activity.findViewById(android.R.id.content) ?: return null
            rootView.addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            container.id = ViewIds.topFullContainer
            container.bringToFront()
            return container
        }

        /**
         * 确保各层容器存在，并按广告样式返回容器：
         * 2 → 顶部容器，3 → 顶部全屏容器，其余 → 默认容器。
         */
        fun getContainerForStyle(activity: Activity, adStyle: Int): FrameLayout? {
            // The order of calls matters: the top containers are created last and brought to
            // front, so they sit above the bottom and default layers. Example: adStyle 2 returns
            // the top banner container, and adStyle 5 returns the default container.
            getBottomContainer(activity)
            getBottomFullContainer(activity)
            val fallback = getDefaultContainer(activity)
            val topBanner = getTopBannerContainer(activity)
            val topFull = getTopFullContainer(activity)
            return when (adStyle) {
                2 -> topBanner
                3 -> topFull
                else -> fallback
            }
        }

        /** 在目标视图完成布局后为其应用给定布局参数。 */
        @JvmStatic
        fun addLayoutListener(activity: Activity, targetView: View, targetLp: FrameLayout.LayoutParams) {
            // Any failure while registering the listener is swallowed, so targetView simply keeps
            // its current layout params.
            try {
                targetView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so the params are applied at most
                        // once even if layout passes repeat.
                        targetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // Skipped while the activity is finishing, to avoid changing views that
                        // are being torn down.
                        if (activity.isFinishing) return
                        targetView.layoutParams = targetLp
                    }
                })
            } catch (e: Throwable) {
                // 视图树异常时放弃监听
            }
        }

        /*** 使用累积权重法随机选择，O(n) 复杂度 */
        fun pickWeighted(items: Collection<*>?, findWeight: WeightFinder): Any? {
            // Null or empty input yields null, unlike the zero-weight case below, which returns
            // the last item.
            if(items == null || items.isEmpty()) return null
            // 累计总权重
            val totalWeight: AtomicInteger = AtomicInteger()

            // 一次遍历构建权重区间映射
            val weightRangeBounds: MutableMap<Any?, WeightProvider> =
                HashMap<Any?, WeightProvider>()

            // A single pass sums every weight and stores each item's provider in a HashMap keyed
            // by the item.
            CollectionUtil.forEach(items) { item ->
                val weightProvider: WeightProvider = findWeight.find(item)
                totalWeight.addAndGet(weightProvider.weight)
                weightRangeBounds.put(item, weightProvider)
            }

            // 权重全为 0 时无可命中项，按未命中处理
            if (totalWeight.get() <= 0) return CollectionUtil.last(items)
            // 生成一次随机数
            val randomValue: Int = RandomUtil.random.nextInt(totalWeight.get())

            // 单次遍历定位命中项，O(n)
            for ((wKey: Any?, weightProvider: WeightProvider) in weightRangeBounds) {
                // The first provider that accepts the value wins, and the loop follows HashMap
                // iteration order.
                if (weightProvider.hit(randomValue)) {
                    return wKey
                }
            }

            // 未命中时返回最后一个元素
            return CollectionUtil.last(items)
        }
    }

    /**
     * 根据失败退避状态机的当前 streak 计算额外冷却时长。
     * 仅对 XIAOMI / XIAOMIMIG 平台生效，其余平台返回 0。
     */
    fun getLoadBackoff(): Long {
        val platform = AppHolder.queryAdPlatform()
        // On every other platform the backoff is always 0, even though failStreak still changes.
        if (platform != AdPlatform.XIAOMI && platform != AdPlatform.XIAOMIMIG) {
            return 0L
        }
        val backoffCfg: IntArray = LeyunAdConfSyncManager.getInstance().obtainLoadFailBackoff()
        val maxStreak: Int = backoffCfg[0]
        val baseMs: Long = backoffCfg[1].toLong()
        // The streak is capped again here because the synced cap may be lower than when the streak
        // was recorded. Example: cap 3, step 4000 ms and streak 2 give 8000 ms.
        val streak = failStreak.get().coerceAtMost(maxStreak)
        return streak * baseMs
    }

    /**
     * 等待加载冷却到点（额外留 200ms 余量）；剩余冷却不超过 200ms 时直接返回 true。
     * @return true 表示调用方可继续预加载；
     *         false 表示已有等待在进行，本次跳过。
     */
    suspend fun scheduleReplenish(backoffMiniTime: Long): Boolean {
        val gap = computeCooldownDelay(backoffMiniTime)
        // A remaining cooldown of 200 ms or less is treated as finished, so the caller can preload
        // at once.
        if (gap <= 200L) {
            return true
        }
        // compareAndSet lets only one caller wait; concurrent callers get false and should not
        // preload.
        if (!replenishScheduled.compareAndSet(false, true)) {
            Logger.d(LOAD_COOLDOWN_TAG, "[PreloadReplenish] ${this::class.java.simpleName} already scheduled, skip duplicate")
            return false
        }
        try {
            Logger.d(LOAD_COOLDOWN_TAG, "[PreloadReplenish] ${this::class.java.simpleName} wait ${gap}ms for load cooldown, then preload")
            // Example: a base of 5000 ms, no backoff and a last load 3000 ms ago give a gap of
            // 2000 ms, so the wait is 2200 ms. delay can be cancelled, and finally then clears the
            // flag so later calls are not blocked.
            delay(gap + 200L)
        } finally {
            replenishScheduled.set(false)
        }
        return true
    }

    /**
     * 计算距加载冷却到点的剩余毫秒数（不小于 0）。
     * 冷却时长为 baseMs 加上失败退避；baseMs 不大于 0 时返回 0。
     */
    fun computeCooldownDelay(baseMs: Long): Long {
        if (baseMs <= 0L) return 0L
        // The same base-plus-backoff threshold as checkLoadIntervalTime, so a wait that ends here
        // should make that check pass.
        val waitThreshold = baseMs + getLoadBackoff()
        val elapsed = System.currentTimeMillis() - lastLoadTimestamp.get()
        // Clamped at 0, so a cooldown that has already expired reports no delay.
        return (waitThreshold - elapsed).coerceAtLeast(0L)
    }
}
