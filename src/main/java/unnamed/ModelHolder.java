/*
 * Holds a single ClipboardImportHint reference, fixed at construction.
 */
package unnamed;

public final class ModelHolder {
    public final ClipboardImportHint model;

    public ModelHolder(ClipboardImportHint clipboardImportHint) {
        this.model = clipboardImportHint;
    }
}
