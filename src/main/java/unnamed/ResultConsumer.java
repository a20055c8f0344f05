/*
 * Callback that applies a chosen KeyboardModel to one slot of the owner's controller, in one of
 * two modes set by the constructor. Mode 0 also passes the entry's name as the key, shows a
 * message and hides the dialog. Mode 1 passes a null key, hides the dialog and clears the roster
 * panel.
 */
package unnamed;

public final class ResultConsumer implements java.util.function.Consumer {
    public final int mode;
    public final PianoPanelView owner;
    public final int index;
    /**
     * Holds a NamedValue in mode 0 and a KeyboardPanel in mode 1; accept casts it according to
     * mode.
     */
    public final Object payload;
    public final KeyboardPanel completion;

    public ResultConsumer(int index, NamedValue entry, KeyboardPanel dialog, PianoPanelView owner) {
        this.mode = 0;
        this.owner = owner;
        this.index = index;
        this.payload = entry;
        this.completion = dialog;
    }

    public ResultConsumer(PianoPanelView owner, int index, KeyboardPanel dialog, KeyboardPanel roster) {
        this.mode = 1;
        this.owner = owner;
        this.index = index;
        this.completion = dialog;
        this.payload = roster;
    }

    @Override
    public final void accept(Object result) {
        switch (mode) {
        case 0: {
            NamedValue entry = (NamedValue)payload;
            KeyboardModel selected = (KeyboardModel)result;
            // A null entry gives a null key.
            String key = entry != null ? (String)((NamedValue)entry).name : null;
            PianoPairManager pairState = owner.controller;
            pairState.setSlotModel(index, selected, key);
            // The message joins the slot label, fixed text and the model's shortName.
            pairState.showMessage(pairState.slotLabel(index) + "\u8bbe\u6210 " + selected.shortName, false);
            completion.hide();
            break;
        }
        default: {
            // Any mode other than 0 takes this branch.
            KeyboardPanel roster = (KeyboardPanel)payload;
            KeyboardModel selected = (KeyboardModel)result;
            owner.controller.setSlotModel(index, selected, null);
            completion.hide();
            roster.clearContent();
            break;
        }
        }
    }
}
