/*
 * The parsed shape of the conf: a data block holding the channel's ad entries and its adControl.
 * Every field has a default, so the tests build these classes with only the fields they need.
 * LeyunAdConfSyncManager keeps the adControl, and factories filter the entries by adType.
 */
package com.leyun.ads.core.conf

/** The ad conf as the conf server sends it. */
data class LeyunAdNetworkConf(val data: Data? = null) {
    /**
     * Either part may be null; the readers in LeyunAdConfSyncManager treat a null adControl as all
     * defaults.
     */
    data class Data(
        val adChannelGame: List<AdChannelGameDTO>? = null,
        val adControl: AdControl? = null
    )
}

/** Ad-level controls of the conf. */
data class AdControl(
    /** `[maxStreak, baseMs]` of the load failure backoff. */
    val loadFailBackoff: List<Int>? = null,
    /** 1: no preload after the conf is fetched. */
    val controlPreloadAd: Int = 0,
    /** 1: the combo bypass keeps the show and load intervals. */
    val comboRespectInterval: Int = 0,
    /** How long after install the vivo activation counts, in ms. */
    val effectiveDateReport: Long = 0,
    val clickStrategyGroup: Int? = null
)

/** One ad placement of a channel. */
data class AdChannelGameDTO(
    val id: String = "",
    /** The [app.ads.host.AdType] code. */
    val adType: String = "",
    val weight: Int = 0,
    /** The [app.ads.host.AdStyle] code. */
    val adStyle: Int = 0,
    val misTouch: Int = 0,
    val isMisJudge: Boolean = false,
    val isDownLoad: Boolean = false,
    val clickStrategyGroup: Int? = null
)
