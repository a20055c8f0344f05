/*
 * Click handler for a song list entry: kind 0 opens the entry's page info in a temporary session
 * and closes the song panel, while other kinds add the entry to a list and show the returned
 * message.
 */
package unnamed;

import android.view.View;

public final class ItemClickListener2 implements View.OnClickListener
{
  public final int kind;
  public final ItemListAdapter owner;
  public final DeviceEntry item;
  
  public ItemClickListener2(ItemListAdapter owner, DeviceEntry item, int kind)
  {
    this.kind = kind;
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onClick(View v) {
    switch(this.kind) {
      case 0 : {
        ScorePanelView host = (ScorePanelView)owner.host;
        PageInfo info = item.info;
        // Static fields record the entry's display name and title before opening, and the stored
        // selected title is cleared.
        ScorePanelView.pendingScrollTarget = info.getDisplayName();
        ScorePanelView.pendingSelection = info.title;
        ScorePanelView.selectedTitle = null;
        host.hideKeyboard();
        String message = host.session.openTemp(info);
        // An empty result closes the song panel; otherwise the text is shown and the panel stays
        // open.
        if(message.isEmpty()) {
          host.activity.closeSongPanel();
        }
        else {
          host.showToast(message);
        }
        break;
      }
      default: {
        // Haptic feedback comes first; the text returned by addToList is always shown as a toast.
        UiStyle.performHaptic(v, false);
        ScorePanelView host = (ScorePanelView)owner.host;
        host.showToast(host.session.addToList(item.info));
      }
    }
  }
}
