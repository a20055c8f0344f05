/*
 * Offers to import clipboard text as a new playlist through a small banner pinned to the top of
 * the score screen. attach hooks window-focus changes and adds a listener to
 * PdfLibrary.instance.listeners; gaining focus posts showRunnable after 400 ms, and losing it
 * hides the banner. showHint displays pendingText only while the window is focused and isBusy is
 * false, and posts autoHideRunnable 15 s later. hideHint(true) stores the offered text under
 * "clipHintSeen" so the same text is not offered again. importFromClipboard matches the text
 * against a library index cached by loadSetlistIndex and makes the new list current.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class ClipboardImportHint {
	public final ScoreActivity activity;
	public final ScoreSession repository;
	/**
	 * Set once attach has registered its listeners, so a second call does nothing.
	 */
	public boolean attached;
	public boolean windowFocused;
	/**
	 * Clipboard text waiting to be offered; showHint does nothing while it is null, and
	 * clearPending resets it.
	 */
	public String pendingText;
	public LinearLayout hintView;
	/**
	 * Text the banner is showing now; while it is non-null showHint will not show the banner
	 * again, and hideHint resets it.
	 */
	public String shownText;
	public SongListParser cache;
	/**
	 * Library revision the cache was built for; loadSetlistIndex rebuilds the cache when
	 * library.revision differs.
	 */
	public int cacheVersion = -1;
	/**
	 * Held as fields so removeCallbacks can cancel exactly these instances before each re-post,
	 * keeping at most one of each queued.
	 */
	public final ClipboardCheckTask showRunnable = new ClipboardCheckTask(this, 1);
	public final ClipboardCheckTask autoHideRunnable = new ClipboardCheckTask(this, 2);
	public final DelayedTask checkRunnable = new DelayedTask(this, 1);
	public String pendingLabel;
	public String pendingStamp;
	public boolean pendingHandled;

	public ClipboardImportHint(ScoreActivity activity) {
		this.repository = (this.activity = activity).player;
	}

	public final void attach() {
		if (this.attached)
			return;
		ScoreActivity score = this.activity;
		View view = score.rootLayout;
		// Returning before attached is set lets a later call retry once the root layout exists.
		if (view == null)
			return;
		this.attached = true;
		view.getViewTreeObserver().addOnWindowFocusChangeListener(new FocusListener(this));
		PdfLibrary library = PdfLibrary.instance;
		final ClipboardCheckTask listener = new ClipboardCheckTask(this, 3);
		final ArrayList listeners = library.listeners;
		// The contains check keeps a single copy, since the attach listener below may add the same
		// listener again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// Removing the listener on detach and restoring it on reattach keeps the library from
		// calling this hint while the root view is off-window.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (!listeners.contains(listener))
					listeners.add(listener);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				listeners.remove(listener);
			}
		});
		// The focus listener reports only changes, so the current focus state is applied once
		// here.
		this.onFocusChanged(score.hasWindowFocus());
	}

	/**
	 * True while following, in standby or waiting to start, or while a running metronome, an open
	 * song panel or input overlay, a version preview or a shop overlay is present; showHint keeps
	 * the banner hidden in each of these cases.
	 */
	public final boolean isBusy() {
		ScoreActivity score = this.activity;
		if (!score.following && !score.standby && !score.waitingStart) {
			Metronome tempo = score.tempo;
			if ((tempo == null || !tempo.running) && score.songPanel == null && score.inputOverlay == null) {
				VersionPreviewPanel preview = VersionPreviewPanel.instance;
				if ((preview == null || !preview.hasPreview()) && !ShopLicense.hasShopOverlay(score)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Also cancels checkRunnable; the song panel header is rebuilt only if text was actually
	 * pending and the panel is in mode 0 or 3.
	 */
	public final void clearPending() {
		boolean had = this.pendingText != null;
		this.pendingText = null;
		this.pendingStamp = null;
		ScoreActivity score = this.activity;
		score.uiHandler.removeCallbacks(this.checkRunnable);
		if (had && score.songPanel != null && (score.songPanel.mode == 0 || score.songPanel.mode == 3)) {
			score.songPanel.rebuildHeaderSections();
		}
	}

	/**
	 * Returns "t" plus the clip timestamp when it is positive, so 12345 gives "t12345"; returns
	 * null for a zero or negative timestamp, and "" when there is no clip description or the
	 * lookup throws.
	 */
	public final String readClipStamp() {
		try {
			ClipDescription desc = ((ClipboardManager) this.activity.getSystemService("clipboard"))
					.getPrimaryClipDescription();
			if (desc == null)
				return "";
			long timestamp = desc.getTimestamp();
			return timestamp > 0 ? "t" + timestamp : null;
		} catch (Throwable ignored) {
			return "";
		}
	}

	/**
	 * Joins the text of every non-empty item with newlines, so items "A", "" and "B" give "A\nB";
	 * returns null for no clip, no text or any exception.
	 */
	public final String readClipText() {
		try {
			ClipData clip = ((ClipboardManager) this.activity.getSystemService("clipboard")).getPrimaryClip();
			if (clip == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < clip.getItemCount(); i++) {
				CharSequence text;
				if ((text = clip.getItemAt(i).getText()) != null && text.length() != 0) {
					if (sb.length() > 0)
						sb.append('\n');
					sb.append(text);
				}
			}
			return sb.length() == 0 ? null : sb.toString();
		} catch (Throwable ignored) {
			return null;
		}
	}

	public final void onFocusChanged(boolean windowFocused) {
		this.windowFocused = windowFocused;
		ScoreActivity score;
		(score = this.activity).uiHandler.removeCallbacks(this.showRunnable);
		score.uiHandler.removeCallbacks(this.checkRunnable);
		if (windowFocused) {
			score.uiHandler.removeCallbacks(this.showRunnable);
			score.uiHandler.postDelayed(this.showRunnable, 400);
		} else {
			// Hides without consuming, so the same text can be offered again on the next focus
			// gain.
			this.hideHint(false);
		}
	}

	/**
	 * Passing true marks the text as handled: the shown text, or pendingText when nothing is
	 * shown, is saved as "clipHintSeen" and the pending state is cleared.
	 */
	public final void hideHint(boolean consumed) {
		this.activity.uiHandler.removeCallbacks(this.autoHideRunnable);
		if (consumed) {
			String text;
			if ((text = this.shownText) == null)
				text = this.pendingText;
			if (text != null && !text.isEmpty())
				UiStyle.prefs.edit().putString("clipHintSeen", text).apply();
			this.clearPending();
		}
		this.shownText = null;
		// Visibility 0 is View.VISIBLE; the banner fades out over 200 ms and EventTask kind 13
		// runs when the fade ends.
		if (this.hintView != null && this.hintView.getVisibility() == 0) {
			final LinearLayout view = this.hintView;
			view.animate().alpha(0.0F).setDuration(200L)
					.withEndAction(new EventTask(this, view, 13)).start();
		}
	}

	/**
	 * Only the single most recently stored text counts as seen, and null is never seen.
	 */
	public static boolean wasHintSeen(String text) {
		return text != null && text.equals(UiStyle.prefs.getString("clipHintSeen", ""));
	}

	// Short key built from the text's length and hash
	public static String makeClipKey(String s) {
		// "abc" gives "h3_96354"; different strings share a key when both their length and hash
		// match.
		return "h" + s.length() + "_" + s.hashCode();
	}

	/**
	 * With n of 0 the message either says nothing usable was found or lists the first three
	 * missing names, with an ellipsis when there are more. Otherwise it names the list and the
	 * count, adds an unsure clause when unsure is positive, and lists up to four missing names.
	 * For example, n=5, unsure=1 and six missing names gives 5, "1 首拿不准", "没找到 6 首" and four names
	 * followed by an ellipsis.
	 */
	public static String buildImportMessage(String title, int n, ArrayList<String> bad, int unsure) {
		if (n == 0) {
			if (bad.isEmpty())
				return "剪贴板里没有可用的歌单";
			return StringBuilders.join(new StringBuilder().append("谱库里一首都没找到（")
					.append(String.join("、", bad.subList(0, Math.min(3, bad.size())))),
					bad.size() <= 3 ? "" : "…",
					"）");
		} else {
			return new StringBuilder().append("已建「")
					.append(title)
					.append("」：")
					.append(n)
					.append(" 首")
					.append(unsure <= 0 ? "" : "，" + unsure + " 首拿不准（标了橙色，点开核对）")
					.append(!bad.isEmpty()
							? StringBuilders.join(new StringBuilder().append("，没找到 ").append(bad.size()).append(" 首：")
									.append(String.join("、", bad.subList(0, Math.min(4, bad.size())))),
									bad.size() <= 4 ? "" : "…",
									"（列在歌单最底下）")
							: "")
					.toString();
		}
	}

	/**
	 * Returns a message for the user rather than throwing; an empty library stops the import
	 * before any parsing.
	 */
	public final String importFromClipboard(String text) {
		if (PdfLibrary.instance.size() == 0)
			return "谱库还是空的，先到「全部谱子」把谱导进来";
		SongListParser book = this.loadSetlistIndex().parseSongList(text, new Date());
		ArrayList<SongEntry> songs = new ArrayList<SongEntry>();
		// Names the parser could not place start the missing list, and each entry for which
		// buildSong returns null adds its missingName.
		ArrayList<String> bad = new ArrayList<String>((List) book.source);
		String stamp = "l" + System.currentTimeMillis();
		int unsure = 0;
		Iterator entries = ((List) book.entries).iterator();

		while (entries.hasNext()) {
			SongResult p = (SongResult) entries.next();
			SongEntry song = this.repository.buildSong(p.path, p.title, p.singer, p.key);
			if (song == null) {
				bad.add(p.missingName);
			} else {
				// The index counts only songs that were built, so ids run "s0-l…", "s1-l…" with
				// one millisecond stamp shared by the whole import.
				song.id = "s" + songs.size() + "-" + stamp;
				song.quality = p.quality;
				song.qualityAlt = p.qualityAlt.isEmpty() ? null
						: p.qualityAlt;
				if (song.unsure = p.unsure) {
					++unsure;
				}

				songs.add(song);
			}
		}

		// Nothing is saved when no song was built, but the message still reports what was missing.
		if (songs.isEmpty()) {
			return buildImportMessage((String) book.title, 0, bad, 0);
		} else {
			String name = (String) book.title;
			ScoreSession session = this.repository;
			PlaylistData newList = new PlaylistData();
			newList.id = ScoreSession.generateId("l");
			newList.title = name;
			newList.songs.addAll(songs);
			newList.missing.addAll(bad);
			session.listStore.lists.add(newList);
			session.saveLists();
			session.tempSong = null;
			session.tempHit = null;
			session.incomingId = null;
			// The position is saved before listId moves to the new list; the "listID" preference
			// and the indices are then reset to the start of the new list.
			session.savePosition();
			session.listId = newList.id;
			UiStyle.prefs.edit().putString("listID", newList.id).apply();
			session.listIndex = 0;
			session.pageIndex = 0;
			session.scrollDirection = 0;
			// Clamping follows the resets so the list and page indices are in range for the new
			// list before onStateChanged runs.
			session.clampIndices();
			session.onStateChanged();
			songs.size();
			return buildImportMessage((String) book.title, songs.size(), bad, unsure);
		}
	}

	/**
	 * Rebuilt only when the cache is absent or library.revision has changed since the last build,
	 * so repeated imports reuse one parser.
	 */
	public final SongListParser loadSetlistIndex() {
		PdfLibrary library = PdfLibrary.instance;
		if (this.cache == null || this.cacheVersion != library.revision) {
			ArrayList<PageInfo> files = new ArrayList<PageInfo>();
			for (ImportedFile f : (ArrayList<ImportedFile>) library.files) {
				files.add(new PageInfo(f.subtitle, f.tag));
			}

			HashMap pins = new HashMap();

			// "setlistVerPick" holds a JSON object of key-to-string pins; a malformed value leaves
			// pins empty and the parser is still built.
			try {
				String str = UiStyle.prefs.getString("setlistVerPick", "{}");
				JSONObject pj = new JSONObject(str);
				Iterator<String> keys = pj.keys();

				while (keys.hasNext()) {
					String k = keys.next();
					pins.put(k, pj.optString(k));
				}
			} catch (Throwable ignored) {
			}

			this.cache = new SongListParser(files, pins);
			this.cacheVersion = library.revision;
		}
		return this.cache;
	}

	public final void showHint() {
		String text = this.pendingText;
		if (text == null)
			return;
		// Text that was already seen is dropped rather than shown.
		if (wasHintSeen(text)) {
			clearPending();
			return;
		}
		if (this.shownText != null)
			return;
		ScoreActivity score = this.activity;
		Handler uiHandler = score.uiHandler;
		DelayedTask checkRunnable = this.checkRunnable;
		// checkRunnable is posted before the busy test, so while the window is focused a check is
		// queued even when isBusy holds the banner back.
		uiHandler.removeCallbacks(checkRunnable);
		if (this.windowFocused) {
			uiHandler.postDelayed(checkRunnable, 500);
		}
		if (this.windowFocused && !this.isBusy()) {
			// The banner row is built once and kept GONE until it is positioned below.
			if (this.hintView == null) {
				LinearLayout row = new LinearLayout(score);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setBackground(UiStyle.createRoundedBackground(-1207959552, 20.0F));
				row.setPadding(UiStyle.dp(14.0F),
						UiStyle.dp(4.0F),
						UiStyle.dp(5.0F),
						UiStyle.dp(4.0F));
				row.setClickable(true);
				TextView label = UiStyle.createTextView(score, "剪贴板里像有歌单，导入吗？", 15.0F,
						-1, 1);
				label.setMaxLines(1);
				label.setEllipsize(TextUtils.TruncateAt.END);
				// Zero width with weight 1 lets the one-line, ellipsized label take the leftover
				// space so both buttons always fit.
				row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
				LinearLayout button = UiStyle.createIconRow(score, "content_paste", "粘贴", -1, 15.0F);
				((TextView) button.getChildAt(1)).setTypeface(UiStyle.mediumTypeface);
				button.setGravity(Gravity.CENTER);
				button.setBackground(UiStyle.createRoundedBackground(-16745729, 17.0F));
				button.setPadding(UiStyle.dp(12.0F), 0, UiStyle.dp(14.0F), 0);
				button.setOnClickListener(new ClickListener(this, 0));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, UiStyle.dp(34.0F));
				params.leftMargin = UiStyle.dp(10.0F);
				row.addView(button, params);
				TextView dismiss = UiStyle.createTextView(score, "不用", 14.0F, -1, 2);
				dismiss.setGravity(Gravity.CENTER);
				dismiss.setBackground(UiStyle.createRoundedBackground(-7434605, 15.0F));
				dismiss.setMinWidth(UiStyle.dp(54.0F));
				dismiss.setOnClickListener(new ClickListener(this, 1));
				UiStyle.setPressFeedback(dismiss);
				LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(-2, UiStyle.dp(30.0F));
				dismissParams.leftMargin = UiStyle.dp(10.0F);
				row.addView(dismiss, dismissParams);
				row.setVisibility(View.GONE);
				// Gravity 49 is TOP | CENTER_HORIZONTAL; the width is 392 dp or the root width
				// minus 16 dp, whichever is smaller.
				FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(Math.min(UiStyle.dp(392.0F),
						score.rootLayout.getWidth() - UiStyle.dp(16.0F)), -2, 49);
				score.rootLayout.addView(row, rowParams);
				this.hintView = row;
			}
			// Recording shownText stops later showHint calls from re-showing the banner until
			// hideHint runs.
			this.shownText = this.pendingText;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.hintView.getLayoutParams();
			// The top margin is 24 dp in landscape and 8 dp otherwise, plus the cutout's safe top
			// inset on API 28 and later.
			int margin = UiStyle.dp(UiStyle.landscapeMode ? 24.0F : 8.0F);
			try {
				// Push the hint below a display cutout where there is one
				WindowInsets insets = score.rootLayout.getRootWindowInsets();
				if (insets != null && Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
					margin += insets.getDisplayCutout().getSafeInsetTop();
				}
			} catch (Throwable ignored) {
			}
			layoutParams.topMargin = margin;
			// The width is recomputed on each show because the root width may have changed since
			// the row was built.
			layoutParams.width = Math.min(UiStyle.dp(392.0F),
					score.rootLayout.getWidth() - UiStyle.dp(16.0F));
			this.hintView.setLayoutParams(layoutParams);
			// Cancelling stops a fade-out still running from hideHint before alpha is restored to
			// full.
			this.hintView.animate().cancel();
			this.hintView.setAlpha(1.0F);
			this.hintView.setVisibility(View.VISIBLE);
			this.hintView.bringToFront();
			uiHandler.removeCallbacks(this.autoHideRunnable);
			uiHandler.postDelayed(this.autoHideRunnable, 15000);
		}
	}
}
