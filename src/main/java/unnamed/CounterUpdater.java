package unnamed;

import android.widget.TextView;

/**
 * Steps a Pa Keyboard Set position in the button editor: 0/1 the page (1–16), 2/3 the place on
 * the page (1–8), and shows the new value.
 */
public final class CounterUpdater implements Runnable {
    public final int[] params;
    public final TextView[] labels;
    public final int kind;

    public CounterUpdater(int[] params, TextView[] labels, int kind) {
        this.params = params;
        this.labels = labels;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                params[2] = Math.max(1, params[2] - 1);
                break;
            case 1:
                params[2] = Math.min(16, params[2] + 1);
                break;
            case 2:
                params[3] = Math.max(1, params[3] - 1);
                break;
            default:
                params[3] = Math.min(8, params[3] + 1);
                break;
        }
        labels[0].setText("第 " + params[2] + " 页");
        labels[1].setText("第 " + params[3] + " 个");
    }
}
