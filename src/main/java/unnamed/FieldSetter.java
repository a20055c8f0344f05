package unnamed;

import java.util.function.Consumer;

/**
 * Writes an edited value: into a button (0 title, 1 muted channels, 2 category, 3 scene names),
 * or 4 the piano panel's "autoKey2" switch.
 */
public final class FieldSetter implements Consumer {
    public final Object target;
    public final int kind;

    public FieldSetter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void accept(Object v) {
        switch (kind) {
            case 0: ((Marker) target).title = (String) v; break;
            case 1: ((Marker) target).label = (String) v; break;
            case 2: ((Marker) target).tagA = (String) v; break;
            case 3: ((Marker) target).extra = (String) v; break;
            default: ((PianoPanelView) target).appState.getPrefs().edit().putBoolean("autoKey2", (Boolean) v).apply();
        }
    }
}
