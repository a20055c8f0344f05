/*
 * Runs a deferred action on a ScorePanelView. Mode 0 stores the entry's id as pendingQuery and
 * calls switchMode(15), doing nothing for a null entry. Every other mode opens showTuneDialog with
 * the entry.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
	public final int mode;
	public final ScorePanelView target;
	public final SongEntry data;
	public DispatchRunnable(ScorePanelView target, SongEntry data, int mode) {
		this.mode = mode; this.target = target; this.data = data;}
	@Override
	public void run() {
		switch (mode) {
		case 0:
			if (data != null) {target.pendingQuery = data.id; target.switchMode(15);}
			break;
		case 1:
			target.showTuneDialog(data);
			break;
		case 2:
		default:
			target.showTuneDialog(data);
			break;
		}
	}
}
