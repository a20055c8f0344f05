/*
 * Pairs a list of strokes with a list of text annotations, so both can be checked for emptiness or
 * copied together.
 */
package unnamed;

import java.util.ArrayList;

public final class ListPair {
    public ArrayList<Stroke> first = new ArrayList<>();
    public ArrayList<TextAnnotation> second = new ArrayList<>();

    public final boolean isEmpty() {
        return this.first.isEmpty() && this.second.isEmpty();
    }

    /**
     * The copy gets new lists but shares the same Stroke and TextAnnotation objects with the
     * original.
     */
    public final ListPair copy() {
        ListPair copy = new ListPair();
        copy.first.addAll(this.first);
        copy.second.addAll(this.second);
        return copy;
    }
}
