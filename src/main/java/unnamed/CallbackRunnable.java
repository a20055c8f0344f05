package unnamed;

public final class CallbackRunnable implements Runnable {

    public final ConfigImportTask task;
    public final int kind;

    public CallbackRunnable(int kind, ConfigImportTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ConfigImportTask task = this.task;
        // Kind 0 and every other kind both call applyIfCurrent(), so all kinds behave the same.
        switch (kind) {
            case 0:
                task.applyIfCurrent();
                break;
            default:
                task.applyIfCurrent();
                break;
        }
    }
}
