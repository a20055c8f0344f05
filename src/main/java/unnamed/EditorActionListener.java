/*
 * Handles the keyboard action key of a ScorePanelView text field, with the behaviour chosen by n.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** 输入框的回车 / 搜索键处理 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final ScorePanelView owner;
    public final int n;

    public EditorActionListener(ScorePanelView owner, int n) { this.owner = owner; this.n = n; }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (n) {
            case 0:
                // A search action or an Enter key saves the history, runs the search and hides the
                // keyboard. Returning false for any other action leaves it to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    owner.saveSearchHistory();
                    owner.runSearch();
                    owner.hideKeyboard();
                    return true;
                }
                return false;
            // Any other n only hides the keyboard and consumes the action.
            default: owner.hideKeyboard(); return true;
        }
    }
}
