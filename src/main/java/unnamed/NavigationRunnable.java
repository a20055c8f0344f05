/*
 * Runnable that performs one toolbar command on the target's controller, chosen by the action code
 * fixed at construction.
 */
package unnamed;

public final class NavigationRunnable implements Runnable {
    public final int action;
    public final AnnotationToolbar target;

    public NavigationRunnable(AnnotationToolbar annotationToolbar, int action) {
        this.action = action;
        this.target = annotationToolbar;
    }

    @Override
    public final void run() {
        // Codes 2 and 4 both turn back one page and codes 3 and 5 both turn forward. Codes 0 and 1
        // toggle the settings and stamps panels, and any other code toggles the width panel.
        switch (this.action) {
            case 0:
                this.target.controller.togglePanel("settings");
                break;
            case 1:
                this.target.controller.togglePanel("stamps");
                break;
            case 2:
                this.target.controller.turnPage(-1);
                break;
            case 3:
                this.target.controller.turnPage(1);
                break;
            case 4:
                this.target.controller.turnPage(-1);
                break;
            case 5:
                this.target.controller.turnPage(1);
                break;
            default:
                this.target.controller.togglePanel("width");
                break;
        }
    }
}
