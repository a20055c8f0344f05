package unnamed;

/**
 * One connected USB-MIDI device: its id, how many input ports it has and its name. The device
 * list is compared by toString, so it carries all three.
 */
public final class LevelItem {
    public final int id;
    public final int portCount;
    public final String name;

    public LevelItem(int id, int portCount, String name) {
        this.id = id;
        this.portCount = portCount;
        this.name = name;
    }

    @Override
    public final String toString() {
        return id + ":" + portCount + ":" + name;
    }
}
