package unnamed;

/** A scene tab on a piano card: switches that side to the scene. */
public final class SlotClickListener implements Runnable {
    public final PianoPanelView panel;
    public final int side;
    public final int scene;

    public SlotClickListener(PianoPanelView panel, int side, int scene) {
        this.panel = panel;
        this.side = side;
        this.scene = scene;
    }

    @Override
    public final void run() {
        panel.controller.selectScene(side, scene, false);
    }
}
