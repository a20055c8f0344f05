package unnamed;

/** Where an import reports back: ScoreMenuHandler modes 5 (the song panel) and 6 (the activity). */
public interface ImportContext {
}
