/*
 * Runs the hint's scheduled steps against state kept on the owner. The check step derives a stamp
 * or key for the current clip and compares it with shownText, pendingLabel, pendingHandled and
 * pendingText, so the same clip is not parsed twice. Only when PdfLibrary has entries is the text
 * parsed as a song list.
 */
package unnamed;

import android.content.ClipDescription;
import android.content.ClipboardManager;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.Date;
import java.util.List;

/**
 * Tasks of the clipboard import hint. Kind 0 attaches the hint, kind 1 checks
 * the clipboard and shows the hint when the copied text matches the setlist,
 * kind 2 hides the hint, any other kind reposts the show task after a short delay.
 */
public final class ClipboardCheckTask implements Runnable {

    public final int kind;
    public final ClipboardImportHint owner;

    public ClipboardCheckTask(ClipboardImportHint owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        ClipboardImportHint that = this.owner;
        switch (this.kind) {
            case 0:
                that.attach();
                return;
            case 1:
                // The check runs only while both the owner's focus flag and the activity's window
                // focus are set; otherwise no state changes.
                if (that.windowFocused && that.activity.hasWindowFocus()) {
                    String stamp = that.readClipStamp();
                    // An empty stamp clears any pending hint, while a null stamp falls through so
                    // the key is built from the text instead.
                    if ("".equals(stamp)) {
                        that.clearPending();
                        return;
                    }
                    
                    // A clip whose description lists neither plain text nor HTML clears the
                    // pending hint; a missing description or any failure reading it lets the check
                    // continue.
                    try {
                        ClipboardManager cm = (ClipboardManager) that.activity.getSystemService("clipboard");
                        ClipDescription desc = cm.getPrimaryClipDescription();
                        if (desc != null) {
                            if (!desc.hasMimeType("text/plain")) {
                                if (!desc.hasMimeType("text/html")) {
                                    that.clearPending();
                                    return;
                                }
                            }
                        }
                    }catch(Throwable x) {
                    }
                    if (stamp != null) {
                        if (ClipboardImportHint.wasHintSeen(stamp)) {
                            that.clearPending();
                            return;
                        } else if (stamp.equals(that.shownText)) {
                            return;
                        } else {
                            // A stamp equal to pendingLabel was parsed before, and pendingHandled
                            // records whether it matched, so a match reshows the hint without
                            // parsing again.
                            if (stamp.equals(that.pendingLabel)) {
                                if (that.pendingHandled && that.pendingText != null) {
                                    that.showHint();
                                    return;
                                } else {
                                    that.clearPending();
                                    return;
                                }
                            }
                        }
                    }
                    // With an empty PdfLibrary the clip is left unexamined and no pending state
                    // changes.
                    if (PdfLibrary.instance.size() == 0) {
                        return;
                    }
                    String text = that.readClipText();
                    if (text == null) {
                        that.clearPending();
                        return;
                    }
                    // Without a stamp the key comes from the text itself, so both paths share the
                    // same seen and shown checks.
                    String key = stamp != null ? stamp : ClipboardImportHint.makeClipKey(text);

                    if (ClipboardImportHint.wasHintSeen(key)) {
                        that.clearPending();
                    } else if (key.equals(that.shownText)) {
                        // already shown for this content
                    } else {
                        boolean looksLikeList = false;
                        // Texts longer than 20000 characters are never parsed and count as not a
                        // list.
                        if (text.length() <= 20000) {
                            String trimmed = text.trim();
                            // empty text is never matched
                            boolean isUrl = trimmed.isEmpty();
                            if (!trimmed.isEmpty()) {
                                boolean multiLine = false;
                                for (int i = 0; i < trimmed.length(); i++) {
                                    if (Character.isWhitespace(trimmed.charAt(i))) {
                                        multiLine = true;
                                        break;
                                    }
                                }
                                if (!multiLine) {
                                    String lower = trimmed.toLowerCase();
                                    isUrl = lower.startsWith("http://") || lower.startsWith("https://")
                                            || lower.startsWith("www.") || lower.contains("://");
                                }
                            }
                            if (!isUrl) {
                                try {
                                    // The text counts as a list only when parseSongList returns at
                                    // least one entry; any exception counts as no match.
                                    looksLikeList = !((List) that.loadSetlistIndex().parseSongList(text, new Date()).entries).isEmpty();
                                } catch (Throwable e) {
                                    looksLikeList = false;
                                }
                            }
                        }
                        
                        // Recording these before branching lets a later check with the same stamp
                        // take the shortcut above.
                        that.pendingLabel = key;
                        that.pendingHandled = looksLikeList;
                        if (!looksLikeList) {
                          that.clearPending();
                        } else {
                          // Only a new key replaces the pending hint: the old one is hidden with
                          // hideHint(false), pendingStamp keeps the raw text a tap later imports,
                          // and a song panel in mode 0 or 3 rebuilds its header sections.
                          if (!key.equals(that.pendingText)) {
                              that.hideHint(false);
                              that.pendingText = key;
                              that.pendingStamp = text;
                              ScorePanelView pv = that.activity.songPanel;
                              if (pv != null && (pv.mode == 0 || pv.mode == 3)) {
                                  pv.rebuildHeaderSections();
                              }
                          }
                          that.showHint();
                        }
                    }
                }
                return;
            case 2:
                that.hideHint(true);
                return;
            default:
                // Removing before reposting collapses repeated calls within 300 ms into one
                // pending run.
                if (that.windowFocused && that.pendingText == null) {
                    ScoreActivity activity = that.activity;
                    activity.uiHandler.removeCallbacks(that.showRunnable);
                    activity.uiHandler.postDelayed(that.showRunnable, 300L);
                }
                return;
        }
    }
}
