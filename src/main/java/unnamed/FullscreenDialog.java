/*
 * Fullscreen light dialog without action bar, tied to a PianoPanelView whose dialogs list decides
 * what the back key does.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

// 全屏 Dialog：返回键先关闭最上层的弹层，没有弹层时才关闭自身
public final class FullscreenDialog extends Dialog {
	public final PianoPanelView owner;

	public FullscreenDialog(Context originalContext, PianoPanelView owner) {
		super(originalContext, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		this.owner = owner;
	}

	@Override
	public final void onBackPressed() {
		ArrayList<PopupOverlay> num = this.owner.dialogs;
		boolean broadcast = true;
		if (!num.isEmpty()) {
			// The last element of dialogs counts as the topmost overlay.
			PopupOverlay source = num.get(num.size() - 1);
			source.dismiss();
		} else {
			broadcast = false;
		}
		if (!broadcast) {
			super.onBackPressed();
		}
	}
}
