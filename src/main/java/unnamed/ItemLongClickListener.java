/*
 * Long-press handler for two kinds of list row, chosen by mode: mode 0 deletes a pen preset, and
 * every other mode opens a dialog for a score entry. Both branches return true, so the press is
 * always consumed.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {

    /**
     * Selects the branch in onLongClick; target and payload are cast to different types per
     * branch, so they must match the mode.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public ItemLongClickListener(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (mode) {
            case 0: {
                PenStyle s = (PenStyle) this.target;
                ConfigImportTask onChange = (ConfigImportTask) this.payload;
                // The last remaining preset is never removed, so the list stays non-empty.
                if (PenPresets.presets.size() > 1) {
                    PenPresets.removePreset(s);
                    onChange.applyIfCurrent();
                }
                return true;
            }
            default: {
                ItemListAdapter adapter = (ItemListAdapter) this.target;
                DeviceEntry item = (DeviceEntry) this.payload;
                ScorePanelView host = (ScorePanelView) adapter.host;
                PageInfo p = item.info;
                // Paths starting with "my/" get two options (rename, delete from the library),
                // others one hide option; the option count tells RenameDeleteListener which set it
                // got.
                String[] opts = p.path != null && p.path.startsWith("my/")
                        ? new String[]{"改名", "从谱库删除"} : new String[]{"不再显示这份"};
                new AlertDialog.Builder(host.getContext()).setTitle(p.title).setItems(opts,
                        new RenameDeleteListener(host, opts.length == 2, p)).setOnCancelListener(new DialogCancelListener(host, 1)).show();
                return true;
            }
        }
    }
}
