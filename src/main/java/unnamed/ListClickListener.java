/*
 * Handles clicks on ScorePanelView buttons, with one instance per button and the branch chosen by
 * its action code. Most branches change the panel's mode through switchMode. Others edit the
 * search or library input, flip or clear values stored in UiStyle.prefs, or forward to the panel's
 * activity. Some codes repeat the same steps: 4 and 8, 5 and 9, 6 and 10, and 7 and 11.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

/** Click handler for the buttons of {@link ScorePanelView}, chosen by {@code action}. */
public final class ListClickListener implements View.OnClickListener {
    public final int action;
    public final ScorePanelView owner;

    public ListClickListener(ScorePanelView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Focuses the search box and shows the keyboard without changing its text.
                owner.focusAndShowKeyboard(owner.searchInput);
                break;
            case 1:
                // The text is cleared before focusing, so the keyboard opens on an empty box.
                owner.searchInput.setText("");
                owner.focusAndShowKeyboard(owner.searchInput);
                break;
            case 2:
                owner.switchMode(12);
                break;
            case 3: {
                ScorePanelView panel = owner;
                panel.switchMode(3);
                break;
            }
            case 4: {
                ScorePanelView panel = owner;
                panel.switchMode(4);
                break;
            }
            case 5: {
                ScorePanelView panel = owner;
                // Flips the stored namesOnly flag, with a missing flag read as false, then
                // switches to mode 0; apply() writes the change in the background.
                UiStyle.prefs.edit().putBoolean("namesOnly", !UiStyle.prefs.getBoolean("namesOnly", false)).apply();
                panel.switchMode(0);
                break;
            }
            case 6:
                // Both scroll values are reset before mode 5 is entered.
                ScorePanelView.pendingScrollTarget = null;
                ScorePanelView.savedListPosition = -1;
                owner.switchMode(5);
                break;
            case 7:
                owner.switchMode(2);
                break;
            case 8: {
                ScorePanelView panel = owner;
                panel.switchMode(4);
                break;
            }
            case 9: {
                ScorePanelView panel = owner;
                UiStyle.prefs.edit().putBoolean("namesOnly", !UiStyle.prefs.getBoolean("namesOnly", false)).apply();
                panel.switchMode(0);
                break;
            }
            case 10:
                ScorePanelView.pendingScrollTarget = null;
                ScorePanelView.savedListPosition = -1;
                owner.switchMode(5);
                break;
            case 11:
                owner.switchMode(2);
                break;
            case 12:
                // Returns to whatever mode getCategory reports.
                owner.switchMode(owner.getCategory());
                break;
            case 13:
                owner.showSetlistNameDialog(null);
                break;
            case 14:
                owner.activity.showStartPrompt(false);
                break;
            case 15:
                owner.focusAndShowKeyboard(owner.libraryInput);
                break;
            case 16:
                owner.libraryInput.setText("");
                break;
            case 17:
                // The typed text is captured and the results list is replaced before the switch to
                // mode 1, so that mode starts with no results; runSearch runs only for non-blank
                // text, so "  " leaves the list empty.
                owner.searchText = owner.libraryInput.getText().toString();
                owner.searchResults = new ArrayList<>();
                owner.initialSearchDone = true;
                owner.switchMode(1);
                if (!owner.searchText.trim().isEmpty()) {
                    owner.runSearch();
                    break;
                }
                break;
            case 18: {
                ScorePanelView panel = owner;
                // Offers three options when a library folder is set and two otherwise;
                // DialogClickListener2 with code 1 gets the chosen index, so this order is what it
                // sees.
                String[] opts = PdfLibrary.hasLibFolder()
                        ? new String[]{"导入 PDF 谱子（也可以选图片）", "换文件夹", "不再用这个文件夹"}
                        : new String[]{"导入 PDF 谱子（也可以选图片）", "选文件夹"};
                new AlertDialog.Builder(panel.getContext())
                        .setItems(opts, new DialogClickListener2(panel, 1))
                        .setOnCancelListener(new DialogCancelListener(panel, 0))
                        .show();
                break;
            }
            case 19: {
                ScorePanelView panel = owner;
                panel.activity.pickFolder();
                break;
            }
            case 20: {
                ScorePanelView panel = owner;
                // Steps the scale down to the next lower tenth: 1.0 gives ceil(9.9999) - 1 = 9, so
                // 0.9, and 1.05 gives 11 - 1 = 10, so 1.0; the 1e-4 keeps a value that is on a
                // tenth but carries a tiny float error from being rounded a whole step.
                panel.applySearchScale((float) (Math.ceil((double) (ScorePanelView.getSearchScale() * 10.0f) - 1.0E-4d) - 1.0d) / 10.0f);
                break;
            }
            case 21:
                // Steps the scale up to the next higher tenth: 1.0 gives floor(10.0001) + 1 = 11,
                // so 1.1, and 1.05 gives 10 + 1, so also 1.1.
                owner.applySearchScale((float) (Math.floor((double) (ScorePanelView.getSearchScale() * 10.0f) + 1.0E-4d) + 1.0d) / 10.0f);
                break;
            case 22:
                owner.activity.closeSongPanel();
                break;
            default: {
                ScorePanelView panel = owner;
                // Stores an empty string as the search history, then refreshes the results so the
                // change shows.
                UiStyle.prefs.edit().putString("searchHistory", "").apply();
                panel.refreshSearchResults();
                break;
            }
        }
    }
}
