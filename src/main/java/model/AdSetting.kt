package model

/** How an ad is set to render. */
class AdSetting(val templateStyle: Int)
