/*
 * Holds the process-wide Application and AdPlatform, set by init before any read. Reading either
 * one earlier throws, and calling init again replaces both, as the tests do to switch platforms.
 */
package platform

import android.app.Application
import config.AdPlatform

/**
 * The host app's Application and ad platform, handed in once at start through [init].
 */
object AppHolder {
    private lateinit var application: Application
    private lateinit var adPlatform: AdPlatform

    fun init(application: Application, adPlatform: AdPlatform) {
        this.application = application
        this.adPlatform = adPlatform
    }

    fun getApplication(): Application = application

    fun queryAdPlatform(): AdPlatform = adPlatform
}
