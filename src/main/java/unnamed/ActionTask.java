/*
 * Runs one playlist action chosen by mode. Mode 0 selects the item's list in the host session and
 * switches the host to mode 0. Mode 1 removes the list from the session's list store, then saves
 * and reports the change. Any other value opens the host's setlist name dialog for the item.
 */
package unnamed;

/*
 * 歌单的三个动作：切换到该歌单、删除该歌单、交给面板另行处理。
 */
public final class ActionTask implements Runnable {
  public final int mode;
  public final ScorePanelView host;
  public final PlaylistData item;

  public ActionTask(ScorePanelView host, PlaylistData item, int mode) {
    this.mode = mode;
    this.host = host;
    this.item = item;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        host.session.selectList(item.id);
        host.switchMode(0);
        break;
      case 1: {
        String id = item.id;
        ScoreSession session = host.session;
        /* "live" 歌单删不掉；删的是当前歌单就先切回 "live" */
        if (!"live".equals(id) && session.findList(id) != null) {
          if (id.equals(session.listId)) {
            session.selectList("live");
          }
          session.listStore.lists.remove(session.findList(id));
          session.saveLists();
          session.onStateChanged();
        }
        break;
      }
      default:
        host.showSetlistNameDialog(item);
        break;
    }
  }
}
