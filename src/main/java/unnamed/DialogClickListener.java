/*
 * A single dialog-button listener whose action number chooses the work. Action 0 deletes every
 * library entry that collectEntries lists and reports the count, 1 creates or renames a playlist
 * from an EditText, 2 stores a song key, and any other number renames a score's PDF. The target
 * and payload fields are untyped and each branch casts them to the types it expects, so whoever
 * builds the listener must pass objects that match the action. Every branch restores the hidden
 * system UI through the activity.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ScorePanelView owner;
    public final Object target;
    public final Object payload;

    public DialogClickListener(ScorePanelView panel, Object target, Object payload, int action) {
        this.action = action;
        this.owner = panel;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The activity goes into target and the library into payload, which matches the casts in
     * action 0.
     */
    public DialogClickListener(ScoreActivity activity, ScorePanelView panel, PdfLibrary library) {
        this.action = 0;
        this.target = activity;
        this.owner = panel;
        this.payload = library;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.action) {
            case 0: {
                // 删掉列出的文件，报删了几份
                ScoreActivity activity = (ScoreActivity) this.target;
                PdfLibrary pdfLibrary = (PdfLibrary) this.payload;
                activity.hideSystemUi();
                StringBuilder builder = new StringBuilder("删掉了 ");
                ArrayList list = new ArrayList<>();
                // collectEntries fills the list starting at the library root with an empty prefix;
                // each entry's tag, minus its first three characters, is then taken as a path
                // under libDir.
                PdfLibrary.collectEntries(pdfLibrary.libDir, "", list);
                int deleted = 0;
                for (ImportedFile entry : (ArrayList<ImportedFile>) list) {
                    if (new File(pdfLibrary.libDir, entry.tag.substring(3)).delete()) {
                        // Only files whose delete call returns true are counted, so if 5 are
                        // listed and 1 fails, the toast reports 4.
                        deleted++;
                    }
                }
                // The index is rebuilt once after the loop rather than once per file.
                pdfLibrary.rebuildIndex();
                this.owner.showToast(builder.append(deleted).append(" 份").toString());
                return;
            }
            case 1: {
                Object object = this.target;
                PlaylistData playlistData = (PlaylistData)this.payload;
                ScorePanelView scorePanelView = this.owner;
                String string2 = ((EditText)object).getText().toString().trim();
                // A blank name only restores the system UI; no list is created or renamed.
                if (string2.isEmpty()) {
                    scorePanelView.activity.hideSystemUi();
                    return;
                }
                ScoreSession session = scorePanelView.session;
                // A null payload means a new list; otherwise the payload is the list to rename,
                // looked up again by id so that a list no longer in the session is skipped.
                if (playlistData == null) {
                    String string3 = null;
                    String string4 = string2.trim();
                    if (!string4.isEmpty()) {
                        PlaylistData playlistData2 = new PlaylistData();
                        // The new list gets an id from generateId with the prefix "l" and is
                        // added, saved and announced to the session before it is selected and the
                        // panel switches to mode 0.
                        playlistData2.id = ScoreSession.generateId("l");
                        playlistData2.title = string4;
                        session.listStore.lists.add(playlistData2);
                        session.saveLists();
                        session.onStateChanged();
                        string3 = playlistData2.id;
                    }
                    session.selectList(string3);
                    scorePanelView.switchMode(0);
                    scorePanelView.showToast("已新建：" + string2);
                } else {
                    PlaylistData list = session.findList(playlistData.id);
                    String string5 = string2.trim();
                    if (list != null && !string5.isEmpty()) {
                        list.title = string5;
                        session.saveLists();
                        session.onStateChanged();
                    }
                }
                scorePanelView.activity.hideSystemUi();
                return;
            }
            case 2: {
                SongEntry songEntry = (SongEntry)this.target;
                EditText editText = (EditText)this.payload;
                ScorePanelView scorePanelView = this.owner;
                String id = songEntry.id;
                String text = editText.getText().toString();
                // The raw text is passed to setSongKey without trimming, unlike the playlist name
                // above.
                scorePanelView.session.setSongKey(id, text);
                scorePanelView.activity.hideSystemUi();
                return;
            }
        }
        EditText editText = (EditText)this.target;
        PageInfo pageInfo = (PageInfo)this.payload;
        this.owner.activity.hideSystemUi();
        String string = editText.getText().toString().trim();
        // Nothing more happens for a blank name or for one equal to the current title.
        if (string.isEmpty() || string.equals(pageInfo.title)) {
            return;
        }
        String string2 = pageInfo.path;
        PdfLibrary pdfLibrary = this.owner.library;
        String string3 = null;
        // Only paths that start with "my/" are renamed; the rest of such a path is relative to
        // libDir.
        if (string2 != null && string2.startsWith("my/")) {
            File file = new File(pdfLibrary.libDir, string2.substring(3));
            // The renamed file stays in the same folder and takes the cleaned title plus ".pdf".
            File file2 = new File(file.getParentFile(), PdfLibrary.cleanTitle(string).concat(".pdf"));
            // If the target already exists the rename is not attempted, so an existing score is
            // never overwritten and string3 stays null.
            if (!file2.exists() && file.renameTo(file2)) {
                pdfLibrary.rebuildIndex();
                // 47 is '/', so the new path keeps everything up to the last slash; for example,
                // "my/a/old.pdf" with a new file name of "new.pdf" gives "my/a/new.pdf".
                string3 = string2.substring(0, string2.lastIndexOf(47) + 1) + file2.getName();
            }
        }
        // Any failure, whether a path outside "my/", a name clash or a failed rename, shows the
        // same same-name message.
        this.owner.showToast(string3 != null ? "已改名：" + string : "改不了：已经有同名的谱");
    }
}
