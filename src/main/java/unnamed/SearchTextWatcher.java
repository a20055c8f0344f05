/*
 * Reacts to edits in one of two search fields, chosen by action. Action 0 stores the text in the
 * static libraryQuery, resets savedListPosition to -1 and refreshes the library list. Any other
 * action stores it in the panel's searchText, hides the clear button when the text is empty and
 * reruns the search.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class SearchTextWatcher implements TextWatcher {

    public final int action;
    public final ScorePanelView panel;

    public SearchTextWatcher(ScorePanelView panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void afterTextChanged(Editable text) {
        switch (action) {
            case 0: {
                ScorePanelView.libraryQuery = text.toString();
                ScorePanelView.savedListPosition = -1;
                panel.refreshLibraryList();
                break;
            }

            default: {
                panel.searchText = text.toString();
                panel.clearButton.setVisibility(panel.searchText.isEmpty() ? View.GONE : View.VISIBLE);
                panel.runSearch();
                break;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

}
