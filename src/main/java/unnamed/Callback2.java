package unnamed;

/** A change to the pen that the panel showing it must follow. */
public interface Callback2 {
    void applyIfCurrent();
}
