/*
 * Pairs one parsed song entry with the search result found for it.
 */
package unnamed;

public final class SongMatch {
    public final SongMeta entry;
    public final SearchState match;

    public SongMatch(SongMeta entry, SearchState match) {
        this.entry = entry;
        this.match = match;
    }
}
