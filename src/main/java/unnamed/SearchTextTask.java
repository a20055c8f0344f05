/*
 * Runs one of two actions on a ScorePanelView, picked by mode: mode 0 puts text into searchInput
 * with the cursor at its end; any other mode removes text from the stored search history, saves
 * the remaining entries newline-joined under searchHistory, and refreshes the results.
 */
package unnamed;

import java.util.ArrayList;

/**
 * '检索控制器' 的异步动作.
 */
public final class SearchTextTask implements Runnable {

    public final int mode;
    public final ScorePanelView owner;
    public final String text;

    public SearchTextTask(ScorePanelView owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.searchInput.setText(text);
                owner.searchInput.setSelection(text.length());
                break;
            default:
                ArrayList<String> history = ScorePanelView.loadSearchHistory();
                // List.remove drops only the first matching entry.
                history.remove(text);
                UiStyle.prefs.edit().putString("searchHistory", String.join("\n", history)).apply();
                owner.refreshSearchResults();
                break;
        }
    }
}
