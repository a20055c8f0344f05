package unnamed;

/**
 * Advances one step of the owner's chain by passing step + 1, with kind choosing the call. For
 * kind 3 the fetch is deferred: while the owner is not ready, it hands over to DispatchTask 0 after
 * 800 ms.
 */
public final class StepRunnable implements Runnable {
	public final int kind;
	public final SysexBankReader owner;
	public final int step;

	public StepRunnable(SysexBankReader owner, int step, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.step = step;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		SysexBankReader owner = this.owner;
		int step = this.step;
		switch (kind) {
			case 0:
				owner.fillSlot(step + 1);
				return;

			case 1:
				owner.fillSlot(step + 1);
				return;

			case 2:
				owner.readPage(step + 1);
				return;

			case 3:
				if (!owner.ready) {
					owner.host.io.postDelayed(800L, new DispatchTask(owner, 0));
				} else {
					owner.fetchNameBlock(step + 1);
				}
				return;

			default:
				owner.fetchNameBlock(step + 1);
				return;
		}
	}
}
