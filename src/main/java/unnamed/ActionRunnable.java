/*
 * Deferred callback that applies one of two actions to a page item on the panel: action 0 calls
 * chooseHit, and any other value calls hideHit.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final ScorePanelView presenter;
    public final PageInfo item;

    @Override
    public void run() {
        if (action == 0) presenter.chooseHit(item);
        else
        presenter.hideHit(item);
    }

    public final int action;
    public ActionRunnable(ScorePanelView presenter, PageInfo item, int action) {
        this.action = action;
        this.presenter = presenter;
        this.item = item;
    }
}
