/*
 * Saves a switch state and refreshes the owning panel: kind 0 writes "followOn" and also refreshes
 * the activity UI, while every other kind writes "centerDirect".
 */
package unnamed;

public final class PrefToggleListener implements BooleanListener {
	public final int kind;
	public final ScorePanelView owner;

	public PrefToggleListener(ScorePanelView owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onChanged(boolean on) {
		int kind = this.kind;
		ScorePanelView owner = this.owner;
		switch (kind) {
			case 0:
				ScoreUtil.saveBoolPref("followOn", on);
				owner.refresh();
				owner.activity.refreshUi();
				break;

			default:
				ScoreUtil.saveBoolPref("centerDirect", on);
				owner.refresh();
				break;
		}
	}
}
