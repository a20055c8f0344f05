/*
 * Immutable description of a tappable button: its text, tag, color, enabled flag and the Runnable
 * it runs when clicked.
 */
package unnamed;

public final class ActionButton {
    public final String title;
    public final String subtitle;
    public final String tag;
    public final int color;
    public final boolean enabled;
    public final Runnable onClick;

    public ActionButton(String title, String subtitle, String tag,
            int color, boolean enabled, Runnable onClick) {
        this.title = title;
        this.subtitle = subtitle;
        this.tag = tag;
        this.color = color;
        this.enabled = enabled;
        this.onClick = onClick;
    }

    /**
     * Shorthand for an enabled button using the opaque ARGB color 0xFF007AFF.
     */
    public ActionButton(String title, String subtitle, String tag, Runnable onClick) {
        this(title, subtitle, tag, 0xFF007AFF, true, onClick);
    }
}
