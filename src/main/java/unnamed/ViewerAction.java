package unnamed;

import android.content.Intent;

/**
 * The piano panel's header and sheet actions. 0, 11 rebuild; 1, 6 the accompaniment mixer; 2, 7
 * show or hide the faders; 3, 8 edit mode on or off; 4, 9 settings; 5, 10 close; 12 the settings
 * sheet closed; 13 export the piano-control config to a file.
 */
public final class ViewerAction implements Runnable {
    public final PianoPanelView panel;
    public final int id;

    public ViewerAction(PianoPanelView panel, int id) {
        this.panel = panel;
        this.id = id;
    }

    @Override
    public final void run() {
        PianoPanelView p = panel;
        switch (id) {
            case 1:
            case 6:
                PianoPanelView.showFullPage(p);
                return;
            case 2:
            case 7:
                PianoPanelView.toggleFaders(p);
                return;
            case 3:
            case 8:
                p.editing = !p.editing;
                p.rebuild();
                return;
            case 4:
            case 9:
                PianoPanelView.showSettings(p);
                return;
            case 5:
            case 10:
                if (p.dismissAction != null) p.dismissAction.run();
                return;
            case 12:
                p.controller.saveSettings();
                p.rebuild();
                return;
            case 13: {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_TITLE, "琴控配置.json");
                // Request code 2 writes the text; StateAdapter tells whether it worked.
                KeyFilePickerFragment.launchFilePicker(p.activity, intent, 2, new StateAdapter(p), p.controller.settings.toJson());
                return;
            }
            default:
                p.rebuild();
        }
    }
}
