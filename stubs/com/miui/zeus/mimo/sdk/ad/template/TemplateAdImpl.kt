// Stand-in for the Xiaomi ad SDK's template ad: an id and a kind.
package com.miui.zeus.mimo.sdk.ad.template

class TemplateAdImpl(val adId: String?, val kind: Int)
