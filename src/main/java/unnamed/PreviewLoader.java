/*
 * Runs one of three refresh actions on a VersionPreviewPanel. Kind 0 does nothing while busy;
 * otherwise it clears the preview when songName is set but the store's temp song is absent or its
 * id differs from tempId, and else refreshes. Kind 1 refreshes; other kinds rebuild the panel,
 * then refresh.
 */
package unnamed;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class PreviewLoader implements Runnable {
	public final int kind;
	public final VersionPreviewPanel owner;

	public PreviewLoader(VersionPreviewPanel owner, int child) {
		this.kind = child;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				VersionPreviewPanel data = this.owner;
				if (!data.busy) {
					if (data.songName != null && (data.setlistStore.tempSong == null || !data.setlistStore.tempSong.id.equals(this.owner.tempId))) {
						this.owner.clearPreview();
						return;
					}
					if (this.owner.songName != null) {
						this.owner.refreshPreview();
					}
				}
				return;
			}

			case 1: {
				this.owner.refreshPreview();
				return;
			}

			default: {
				VersionPreviewPanel localWidth = this.owner;

				ScoreActivity sa = localWidth.activity;
				boolean land = UiStyle.landscapeMode
						&& (sa.rootLayout.getWidth() < sa.rootLayout.getHeight());
				localWidth.buildPanel(land);
				localWidth.refreshPreview();
			}
		}
	}
}
