/*
 * Handles clicks for several score-screen buttons, with one listener instance per button and the
 * mode picking the action. The actions are closing the song panel, saving or adding an incoming
 * score, and toggling follow, reposition mode, the metronome or its sound. Actions that produce a
 * message collect it in msg, and a toast appears only when msg is non-empty.
 */
package unnamed;

import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

/*
 * 谱面界面各按钮的点击响应，按 mode 分派到对应的动作。
 */
public final class ScoreClickListener implements View.OnClickListener {
  public final int mode;
  public final ScoreActivity activity;

  public ScoreClickListener(ScoreActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    String msg = "";
    ScoreActivity activity = this.activity;
    switch (mode) {
      case 0:
        activity.closeSongPanel();
        break;
      case 1: {
        /* 把召回的谱存进本机谱库 */
        ScoreSession s = activity.player;
        // Only an incoming score is saved; otherwise nothing is read and no toast shows, but the
        // save button is still hidden below.
        if (s.isIncoming()) {
          byte[] bytes = null;
          boolean read = false;
          try {
            bytes = ScoreSession.readFile(s.pdfFile(s.tempSong.sha));
            read = true;
          } catch (Throwable t) {
            /* 读不到就当存不进去 */
          }
          String path = null;
          if (read) {
            PdfLibrary lib = PdfLibrary.instance;
            path = lib.savePdf(bytes, s.tempSong.title);
            // A null path from savePdf counts as failure, and the index is rebuilt only for a
            // non-null path.
            if (path != null) lib.rebuildIndex();
          }
          if (path != null) {
            // tempSong and tempHit both take the new path, so each points at the file saved in the
            // library.
            s.tempSong.path = path;
            if (s.tempHit != null) s.tempHit.path = path;
            s.incomingId = null;          /* 退出召回态 */
            s.onStateChanged();
            msg = "已存进谱库：" + s.tempSong.title;
          } else {
            msg = "存不进去，空间可能不够";
          }
        }
        if (!msg.isEmpty()) activity.showToast(msg);
        activity.saveButton.setVisibility(View.GONE);
        break;
      }
      case 2:
        activity.toggleFollow();
        break;
      case 3:
        activity.repositionMode = !activity.repositionMode;
        UiStyle.performHaptic(activity.rootLayout, false);
        activity.refreshUi();
        break;
      case 4: {
        /* 节拍器：还没设速度就先提示，否则开停切换 */
        Metronome mt = activity.tempo;
        if (mt.bpm == null) {
          activity.showStartPrompt(false);
        } else if (mt.running) {
          mt.stop();
        } else {
          mt.start(false);
        }
        break;
      }
      case 5: {
        /* 切换节拍器出声/静音 */
        Metronome mt = activity.tempo;
        mt.soundOn = !mt.soundOn;
        mt.saveSettings();
        activity.showToast(activity.tempo.soundOn ? "节拍器出声" : "节拍器静音（只闪）");
        activity.refreshTempoBadge();
        break;
      }
      default: {
        /* 召回谱→加进歌单：本机没这首谱时先存进谱库，
           然后插到歌单当前歌的下一首并跳过去。 */
        ScoreSession s = activity.player;
        SongEntry tempSong = s.tempSong;
        if (tempSong != null) {
          // Saves to the library only when the incoming score has no path yet; if reading or
          // saving fails, the entry is still added with a null path.
          if (s.isIncoming() && tempSong.path == null) {
            byte[] bytes = null;
            try { bytes = ScoreSession.readFile(s.pdfFile(tempSong.sha)); }
            catch (Throwable t) { /* 读不到就不存 */ }
            String path2 = bytes == null ? null
              : PdfLibrary.instance.savePdf(bytes, tempSong.title);
            if (path2 != null) PdfLibrary.instance.rebuildIndex();
            if (path2 != null) tempSong.path = path2;
          }
          int page = s.tempPage;
          SongEntry added = new SongEntry();
          added.id = ScoreSession.generateId("s");
          added.title = tempSong.title;
          added.sha = tempSong.sha;
          added.src = "ipad";
          added.path = tempSong.path;
          PlaylistData list = s.currentList();
          // Inserts right after the current song, clamped to the list end: listIndex 2 in a 3-song
          // list gives 3, which appends, and an empty list gives 0.
          int at = Math.min(s.listIndex + 1, list.songs.size());
          list.songs.add(at, added);
          s.saveLists();
          s.tempSong = null;
          s.tempHit = null;
          s.incomingId = null;
          // The new entry becomes current and opens at tempPage, and clampIndices then keeps both
          // indexes in range.
          s.listIndex = at;
          s.pageIndex = page;
          s.scrollDirection = 0;
          s.clampIndices();
          s.onStateChanged();
          msg = "已加进歌单：" + added.title;
        }
        if (!msg.isEmpty()) activity.showToast(msg);
        break;
      }
    }
  }
}
