/*
 * Adapts a TextNormalizer to FeatureGate by forwarding supports to accepts; the gate always
 * reports itself active.
 */
package unnamed;

public final class FilterAdapter implements FeatureGate {
    public final TextNormalizer source;

    public FilterAdapter(TextNormalizer source) {
        this.source = source;
    }

    @Override
    public final boolean supports(String s) {
        return this.source.accepts(s);
    }

    @Override
    public final boolean isActive() {
        return true;
    }
}
