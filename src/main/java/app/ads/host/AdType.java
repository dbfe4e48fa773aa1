/*
 * Maps string conf codes to ad types by exact, case-sensitive match, else returns a default the
 * caller gives. "banner" gives BANNER, while "video" or null gives the default.
 */
package app.ads.host;

/** Ad types by their string code in the ad conf. */
public enum AdType {
    BANNER("banner"),
    FAILED_AD("failed");

    private final String adType;

    AdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }

    /** The type whose code is [code], else [defaultType]. */
    public static AdType parse(String code, AdType defaultType) {
        for (AdType type : values()) {
            if (type.adType.equals(code)) {
                return type;
            }
        }
        return defaultType;
    }
}
