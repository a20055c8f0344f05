/*
 * Handles taps in a list of results: when the tapped entry is a ToneEntry, it hides the keyboard
 * panel and then passes the entry to the selection callback, and it ignores other entry types.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final List items;
    public final KeyboardPanel panel;
    public final Consumer onSelect;
    public ItemClickListener(
            ArrayList items,
            KeyboardPanel panel,
            SearchResultConsumer onSelect) {
        this.items = items;
        this.panel = panel;
        this.onSelect = onSelect;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes items directly, so items must stay in the adapter's order.
        Object item = items.get(position);
        if (item instanceof ToneEntry) {
            panel.hide();
            ToneEntry entry = (ToneEntry) item;
            onSelect.accept(entry);
        }
    }
}
