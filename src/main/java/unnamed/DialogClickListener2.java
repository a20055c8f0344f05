package unnamed;

import android.content.DialogInterface;

import cn.torrolix.yueshou.android.ScoreActivity;

/**
 * Dialog buttons that need no input. Every id first restores immersive mode. 1 is the import
 * menu (0 pick files, 1 pick a folder, 2 stop using the folder) and 4 clears the recently viewed
 * list; the other ids are a plain "好" or "取消". Id 7 takes the activity as owner, the others the
 * song panel.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int id;

    public DialogClickListener2(Object owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (id == 7) {
            ((ScoreActivity) owner).hideSystemUi();
            return;
        }
        ScorePanelView panel = (ScorePanelView) owner;
        panel.activity.hideSystemUi();
        switch (id) {
            case 1:
                if (which == 0) panel.activity.pickFiles();
                else if (which == 1) panel.activity.pickFolder();
                else new HiddenHitsTask(panel.library, panel, 0).run();
                break;
            case 4:
                panel.session.recentScores.clear();
                panel.session.saveRecent();
                panel.refresh();
                break;
            default:
                break;
        }
    }
}
