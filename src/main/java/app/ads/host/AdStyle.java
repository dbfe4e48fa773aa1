/*
 * Maps int conf codes to styles, falling back to a default the caller gives. 0 is MULTI_STYLE; any
 * other code, such as 7, gives the default.
 */
package app.ads.host;

/** Ad styles by their int code in the ad conf. */
public enum AdStyle {
    MULTI_STYLE(0);

    private final int adStyle;

    AdStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    /** The style whose code is [code], else [defaultStyle]. */
    public static AdStyle parse(int code, AdStyle defaultStyle) {
        for (AdStyle style : values()) {
            if (style.adStyle == code) {
                return style;
            }
        }
        return defaultStyle;
    }
}
