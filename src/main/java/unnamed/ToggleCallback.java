/*
 * Applies a metronome panel switch and saves the Metronome settings at once. Turning the metronome
 * off also stops it. Both modes then call switchMode(4), and mode 0 also refreshes the tempo
 * badge.
 */
package unnamed;

/*
 * 节拍器面板上两个开关的回调：mode 0 开关节拍器，其余开关重音。
 */
public final class ToggleCallback implements BooleanListener {
  public final int mode;
  public final ScorePanelView host;
  public final Metronome player;

  public ToggleCallback(ScorePanelView host, Metronome player, int mode) {
    this.mode = mode;
    this.host = host;
    this.player = player;
  }

  @Override
  public final void onChanged(boolean value) {
    switch (mode) {
      case 0: {
        player.metronomeOn = value;
        player.saveSettings();
        if (!value) player.stop();
        host.switchMode(4);
        host.activity.refreshTempoBadge();
        break;
      }
      default: {
        player.accentOn = value;
        player.saveSettings();
        host.switchMode(4);
        break;
      }
    }
  }
}
