package unnamed;

/** A switch read at run time: whether new MIDI ports are sent the current transposition. */
public interface Actionable {
    boolean isActive();
}
