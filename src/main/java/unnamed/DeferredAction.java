/*
 * Runs one of several ActivationView operations, chosen by an action code. Codes 0 and 2 rebuild,
 * 1 refreshes, and 3 and 5 show the activation dialog. Every other code, including 4, opens the
 * add-service dialog.
 */
package unnamed;

public final class DeferredAction implements Runnable {
    public final int action;
    public final ActivationView owner;

    public DeferredAction(ActivationView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
            case 2:
                owner.rebuild();
                break;
            case 1:
                owner.refresh();
                break;
            case 3:
            case 5:
                owner.showActivationDialog();
                break;
            default:
                // The null second argument is passed as is to showAddServiceDialog.
                ContactPanel.showAddServiceDialog(owner.activity, null);
                break;
        }
    }
}
