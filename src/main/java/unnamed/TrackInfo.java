/*
 * Holds a track's name, index and flags; only name and selected can change after construction.
 */
package unnamed;

public final class TrackInfo {
    public String name;

    public final int index;

    public final boolean visible;

    public boolean selected;

    public final boolean locked;

    public TrackInfo(String name, int index, boolean visible, boolean locked) {
        this.name = name;
        this.index = index;
        this.visible = visible;
        this.locked = locked;
    }
}
