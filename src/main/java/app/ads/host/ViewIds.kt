/*
 * Container ids generated once per process, so a container made earlier can be found again with
 * findViewById.
 */
package app.ads.host

import android.view.View

/** Ids of the ad containers, so that each is found again once made. */
object ViewIds {
    val defaultContainer = View.generateViewId()
    val bottomContainer = View.generateViewId()
    val bottomFullContainer = View.generateViewId()
    val topBannerContainer = View.generateViewId()
    val topFullContainer = View.generateViewId()
}
