package unnamed;

/**
 * Action 0 clears the library folder. Any other value empties the hiddenHits preference, rebuilds
 * the index and refreshes the panel.
 */
public final class HiddenHitsTask implements Runnable {
    public final int action;
    public final PdfLibrary cacheRef;
    public final ScorePanelView host;

    public HiddenHitsTask(PdfLibrary cache, ScorePanelView panel, int action) {
        this.action = action;
        this.cacheRef = cache;
        this.host = panel;
    }

    @Override
    public final void run() {
        int i = this.action;
        ScorePanelView scorePanelView = this.host;
        PdfLibrary cache = this.cacheRef;
        switch (i) {
            case 0:
                cache.clearLibFolder();
                scorePanelView.showToast("已不再用这个文件夹");
                return;
            default:
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the empty value when rebuildIndex runs.
                UiStyle.prefs.edit().putString("hiddenHits", "").apply();
                cache.rebuildIndex();
                scorePanelView.showToast("已恢复");
                scorePanelView.refresh();
                return;
        }
    }
}
