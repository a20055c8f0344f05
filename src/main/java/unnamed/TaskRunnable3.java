/*
 * Runs one of four tasks picked by kind. Kind 0 nudges a BPM dialog's value, kind 1 sends or edits
 * a tone on a piano panel, kind 2 closes a popup and passes arg to a consumer. Any higher kind
 * scans a document tree and posts the result to the main handler through FolderOpenTask. The
 * three-argument constructor always builds kind 1. The scanning kind blocks on a content-resolver
 * query and a tree walk.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class TaskRunnable3 implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object extra;
    public TaskRunnable3(PianoPanelView target, int arg, Marker extra) {
        kind = 1;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }
    public TaskRunnable3(Object target, Object extra, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int arg = this.arg;
        int kind = this.kind;
        Object extra = this.extra;
        Object target = this.target;
        switch (kind) {
            case 0: {
                BpmInputDialog a = (BpmInputDialog)target;
                Integer fallback = (Integer)extra;
                // The base is the parsed input if there is one, otherwise fallback, otherwise 90.
                // Example: empty input, a null fallback and arg 5 give 95.
                int v = (a.parseBpm() != null) ? (fallback = a.parseBpm()) : ((fallback == null) ? 90 : fallback);
                v += arg;
                // Clamped to 30 to 300, so 298 plus 5 becomes "300".
                a.input = Integer.toString(Math.min(300, Math.max(30, v)));
                a.visible = false;
                a.refresh();
                return;
            }
            case 1: {
                PianoPanelView a = (PianoPanelView) target;
                Marker pendingTone = (Marker) extra;
                // In editing mode the tone editor opens for slot arg instead of the item being
                // sent.
                if (a.editing) {
                    a.showToneEditor(arg, pendingTone);
                } else a.controller.sendItem(arg, pendingTone);
                return;
            }
            case 2: {
                PopupOverlay a = (PopupOverlay)target;
                IntConsumer consumer = (IntConsumer)extra;
                // The popup is closed before the consumer receives arg.
                a.dismiss();
                consumer.accept(arg);
                return;
            }
            default: {
                PdfLibrary a = (PdfLibrary)target;
                String treeUriText = (String)extra;
                ArrayList songs = new ArrayList<>();
                boolean truncated = false;
                String rootName = "";
                try {
                    Uri treeUri = Uri.parse(treeUriText);
                    String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
                    Cursor c = a.appContext.getContentResolver().query(
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId),
                            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                    // A null cursor leaves rootName empty; otherwise the cursor is closed in
                    // finally, even when reading fails.
                    if (c != null) try {
                        if (c.moveToFirst()) rootName = c.getString(0);
                    } finally {
                        c.close();
                    }
                    a.scanTree(treeUri, rootDocId, "", songs, 0);
                } catch (Throwable e) {
                    truncated = true;
                }
                // getString can return null, so the name falls back to "".
                a.mainHandler.post(new FolderOpenTask(a, arg, truncated, rootName != null ? rootName : "", songs));
            }
        }
    }
}
