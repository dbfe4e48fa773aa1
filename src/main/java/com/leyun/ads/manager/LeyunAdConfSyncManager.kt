/*
 * Process-wide store of the package and version names the conf is fetched for and of the last
 * applied AdControl. It also reads manifest meta-data and package info through AppHolder. Each
 * obtain method reads the current AdControl and falls back to a neutral value when none has been
 * applied: backoff [0, 0], preload control 0, combo interval off and report window 0.
 * resolveClickStrategyGroup prefers the entry's own group. An entry with 2 gives 2; an entry
 * without one under an AdControl group of 4 gives 4; otherwise it gives 0.
 */
package com.leyun.ads.manager

import android.content.Context
import android.content.pm.PackageManager
import com.leyun.ads.core.conf.AdChannelGameDTO
import com.leyun.ads.core.conf.AdControl
import platform.AppHolder

/**
 * The one holder of the ad conf state, in memory: the package and version the conf is fetched for,
 * and the adControl of the last applied conf.
 */
object LeyunAdConfSyncManager {
    /**
     * Volatile, so a value set on one thread is seen by a fetch on another; each field is only
     * ever replaced whole.
     */
    @Volatile private var packageName = ""
    @Volatile private var versionName = ""
    @Volatile private var adControl: AdControl? = null

    /**
     * Lets Java-style callers write getInstance() while every call reaches the same object.
     */
    fun getInstance() = this

    /** The host app's manifest meta-data under [key], else [default]. */
    fun readPlatformConfWithKey(key: String, default: String): String {
        // Throws if AppHolder.init has not run, because its Application is lateinit.
        val app = AppHolder.getApplication()
        val metaData = app.packageManager
            .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // Any meta-data type becomes a string: an int 1001 gives "1001", and a missing key gives
        // default.
        return metaData?.get(key)?.toString() ?: default
    }

    fun get_package_name() = packageName

    fun setPackageName(name: String) {
        packageName = name
    }

    fun get_version_name() = versionName

    fun setVersionName(name: String) {
        versionName = name
    }

    /** The app's versionName, a failure when it has none. */
    fun readAppVersionName(context: Context): Result<String> = runCatching {
        // runCatching turns both an unknown package and a null versionName into a failure.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ?: throw IllegalStateException("no versionName")
    }

    fun applyRemoteAdControls(adControl: AdControl) {
        // Replaces the whole AdControl, so any field the new one leaves out reads as its default
        // afterwards.
        this.adControl = adControl
    }

    /** `[maxStreak, baseMs]` of the load failure backoff. */
    fun obtainLoadFailBackoff(): IntArray = adControl?.loadFailBackoff?.toIntArray() ?: intArrayOf(0, 0)

    fun obtainControlPreloadAd(): Int = adControl?.controlPreloadAd ?: 0

    /**
     * True only for exactly 1; a value of 0 or 2, or no AdControl at all, gives false.
     */
    fun obtainComboRespectInterval(): Boolean = adControl?.comboRespectInterval == 1

    fun obtainEffectiveDateReport(): Long = adControl?.effectiveDateReport ?: 0L

    /** The entry's own click strategy group, else the adControl's, else 0. */
    fun resolveClickStrategyGroup(adData: AdChannelGameDTO): Int =
        adData.clickStrategyGroup ?: adControl?.clickStrategyGroup ?: 0
}
