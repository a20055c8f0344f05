package unnamed;

/**
 * Told when the piano state changes: 1 rebuild, 2 status line, 3 model hint, 4 open sheets,
 * 5 Live Set progress.
 */
public interface PianoStateListener {
    void onPianoStateChanged(int event);
}
