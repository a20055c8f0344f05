/*
 * Fills the given KeyboardPanel row by row, top to bottom, each time run is called. The selection
 * and params arrays are shared with the row callbacks, which receive the same arrays and panel;
 * selection[0] holds the chosen source kind and params holds the Pa library, category, page and
 * slot. Name, tag and number rows write straight into the Marker tone through FieldSetter and
 * FieldIntSetter. requestId is compared with the controller's pendingSlot and lastSlot to decide
 * whether a read in progress, or the hint from the last read, belongs to this button.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds the edit panel for one voice button: its name, the voice source (Bank + program number,
 * a Pa keyboard set, or raw multi-part MIDI), category and scene tags, the read-from-keyboard and
 * try actions, and for an existing button the move and delete row.
 */
public final class VoiceSettingsPanel implements Runnable {

	public final PianoPanelView host;
	public final KeyboardPanel panel;
	public final Marker tone;
	public final DeviceConfig settings;
	public final int[] selection;
	public final int[] params;
	public final int requestId;
	public final Runnable onTry;
	public final Marker nextTone;

	public VoiceSettingsPanel(PianoPanelView host, KeyboardPanel panel, Marker tone,
			DeviceConfig settings, int[] selection, int[] params, int requestId,
			PreviewLoadTask onTry, Marker nextTone) {
		this.host = host;
		this.panel = panel;
		this.tone = tone;
		this.settings = settings;
		this.selection = selection;
		this.params = params;
		this.requestId = requestId;
		this.onTry = onTry;
		this.nextTone = nextTone;
	}

	@Override
	public void run() {
			PianoPanelView panel = host;
			KeyboardPanel panelctx = this.panel;
			panelctx.addTitle(null);
			Marker tone = this.tone;
			panelctx.addEditRow("按钮上显示的名字", tone.title, new FieldSetter(tone, 0));
			ArrayList<String> src = new ArrayList<>();
			ArrayList<Integer> kinds = new ArrayList<>();
			src.add("Bank + 音色号");
			kinds.add(0);
			DeviceConfig settings = this.settings;
			if (settings.model == KeyboardModel.pa) {
				src.add("Pa 整组调用");
				kinds.add(1);
			}
			if (!tone.note.isEmpty()) {
				src.add("多声部（原样发）");
				kinds.add(2);
			}
			int[] selection = this.selection;
			// Kind 1 is offered only for Pa models and kind 2 only when tone.note is non-empty, so
			// a choice that is not offered falls back to 0. This also keeps kinds.indexOf below
			// from returning -1.
			if (!kinds.contains(selection[0])) selection[0] = 0;
			ViewGroup srcGroup = panelctx.addGroup();
			Activity activity = panel.activity;
			SegmentedControl srcPick = new SegmentedControl(activity, src.toArray(new String[0]),
					kinds.indexOf(selection[0]), new IndexConsumer2(selection, kinds, panelctx, 0));
			srcGroup.addView(srcPick, new LinearLayout.LayoutParams(0, UiScale.dp(34), 1));
			if (selection[0] == 0) {
				panelctx.addTitle("音色");
				if (settings.model == KeyboardModel.psr)
					panelctx.addIconRow(0xE030, "从 PSR 出厂音色表挑", 0xFF007AFF, new DispatchTask2(panel, tone, panelctx, 5));
				panel.addNumberRow(panelctx, "Bank MSB", tone.startBar, 0, 127, true, new FieldIntSetter(0, tone));
				panel.addNumberRow(panelctx, "Bank LSB", tone.endBar, 0, 127, true, new FieldIntSetter(1, tone));
				int lineNo = tone.lineNo;
				// lineNo is stored zero-based and shown one-based: lineNo 4 shows 5. Any negative
				// value is passed as -1 rather than lineNo+1, so lineNo -3 shows -1, not -2.
				panel.addNumberRow(panelctx, "音色号（1–128）", (lineNo < 0) ? -1 : lineNo+1, 1, 128, false, new FieldIntSetter(2, tone));
				// The TextView sits in a one-element array because the step task must be built
				// before addActionRow returns the row. diff[0] is assigned before step.run(), so
				// the first run can reach the row.
				TextView[] diff = new TextView[1];
				DispatchTask2 step = new DispatchTask2(diff, tone, settings, 6);
				diff[0] = panelctx.addActionRow("", new StepRunnable2(2, tone, step), new StepRunnable2(3, tone, step));
				step.run();
				panelctx.addNote(settings.model==KeyboardModel.psr ? "出厂音色表来自 PSR-SX900/SX700 Data List；SX920/SX720 新加的音色表里没有，用「从琴上读取」。" :
						settings.model.isYamaha() ? "MSB / LSB 不填就不发 Bank Select。雅马哈 Live Set：MSB 62、LSB = 页 - 1、音色号 = 格。" :
						"MSB / LSB 不填就不发 Bank Select。号码看琴说明书的音色表（Voice List），或点下面「从琴上读取」后在琴上选一下自动填。");
			}
		if (selection[0] == 1) {
			panelctx.addTitle("Pa 整组调用 Keyboard Set");
			// libs lists the library codes in the same order as libNames. The loop maps params[0]
			// to its display index and keeps index 0 (User) when nothing matches; for example,
			// params[0] 18 gives index 2, Direct User.
			final int[] libs = {17, 16, 18, 19};
			String libNames[] = {"User", "出厂 Factory", "Direct User", "Local"};
			int libIdx = 0;
			for (int li = 0; li < 4; li++) if (libs[li] == params[0]) libIdx = li;
			panelctx.addValueRow("库", libNames[libIdx], new BackgroundTask(panel, libNames, libIdx, params, libs, panelctx));
			// params[1] indexes CATEGORY_NAMES directly, so it must stay inside that array's
			// range.
			panelctx.addValueRow("分类", PianoPairManager.CATEGORY_NAMES[params[1]], new DispatchTask2(panel, params, panelctx, 4));
			TextView[] keyPage = new TextView[2];
			// Both counter rows share keyPage, so every CounterUpdater can reach both labels.
			// Updaters 0 and 1 sit on the page row showing params[2], and updaters 2 and 3 sit on
			// the slot row showing params[3].
			keyPage[0] = panelctx.addActionRow("第 " + params[2] + " 页", new CounterUpdater(params, keyPage, 0), new CounterUpdater(params, keyPage, 1));
			keyPage[1] = panelctx.addActionRow("第 " + params[3] + " 个", new CounterUpdater(params, keyPage, 2), new CounterUpdater(params, keyPage, 3));
			panelctx.addNote("Pa 自己调出整个 Keyboard Set（几层音色、关轨、效果都对）。在控制通道 " + settings.ctlChannel + " 发 CC0 / CC32 / PC。琴上 GLOBAL → MIDI → MIDI In Channels 要把第 " + settings.ctlChannel + " 通道设成 Control（设置里能改通道）。每页先左列上到下（1–4），再右列上到下（5–8）。");
		}
		if (selection[0] == 2) {
			panelctx.addTitle(null);
			StringBuilder layers = new StringBuilder("共 ");
			byte[] layerData = MidiUtil.parseHex(tone.note);
			int layerCount = 0;
			// A layer is counted for each MIDI Program Change status byte (high nibble C) in the
			// hex string, whatever its channel. For example, bytes C0 05 C3 10 count as 2 layers.
			for (byte layerByte : layerData) if ((layerByte & 0xF0) == 0xC0) layerCount++;
			panelctx.addHint(Color.BLACK, layers.append(layerCount).append(" 层").toString());
			panelctx.addEditRow("关掉的轨（接收通道，逗号隔开，如 4,5）", tone.label, new FieldSetter(tone, 1));
			panelctx.addNote("从音色面板导入的多声部音色，按下时把整串 MIDI 原样发给琴。");
		}
		panelctx.addTitle("分类和场景");
		panelctx.addEditRow("分类（按钮上面那排标签，可不填）", tone.tagA, new FieldSetter(tone, 2));
		if (settings.model.isYamaha()) {
			panelctx.addEditRow("场景名（逗号隔开，可不填）", tone.extra, new FieldSetter(tone, 3));
			// Same holder pattern as the step row: reg[0] is set before regTask.run() gives the
			// row its first content.
			TextView[] reg = new TextView[1];
			EventTask regTask = new EventTask(reg, tone, 6);
			reg[0] = panelctx.addActionRow("", new StepRunnable2(0, tone, regTask), new StepRunnable2(1, tone, regTask));
			regTask.run();
		}
		panelctx.addTitle(null);
		PianoPairManager controller = panel.controller;
		// While a read from the keyboard is running for this button, a spinner, the controller's
		// pendingVoice text and a stop action replace the read row.
		if (controller.pendingSlot == requestId) {
			ViewGroup busy = panelctx.addGroup();
			ProgressBar spin = new ProgressBar(activity);
			busy.addView(spin, new LinearLayout.LayoutParams(UiScale.dp(22), UiScale.dp(22)));
			View txt = UiScale.createText(activity, controller.pendingVoice, 15, Color.BLACK, 0);
			busy.addView(txt, UiScale.createMargins(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10, 0, 10, 0));
			((LinearLayout.LayoutParams) txt.getLayoutParams()).weight = 1;
			TextView stopIt = UiScale.createText(activity, "停止", 17, 0xFF007AFF, 0);
			UiScale.bindPress(stopIt, new SynthActionTask(controller, 5));
			busy.addView(stopIt);
		} else {
			panelctx.addIconRow(0xE023, "从琴上读取：选一下音色，自动填好", 0xFF007AFF, new PatchSelectTask(panel, requestId, tone, selection, 1));
			// Only the button whose slot made the last read shows the lastNoteId hint.
			if (controller.lastSlot == requestId)
				panelctx.addHint(0xFFFF9500, controller.lastNoteId);
		}
		panelctx.addIconRow(0xE1C4, "试一下（发给琴）", 0xFF007AFF, new PatchSelectTask(panel, onTry, requestId, tone));
		// The move and delete section appears only when nextTone is given and settings still finds
		// a tone with its key. The arrows and delete act on that peer from settings.tones, while
		// the rows above write to tone.
		Marker peer = (nextTone==null) ? null : settings.findTone(nextTone.key);
		if (peer != null) {
			int idx = settings.tones.indexOf(peer);
			panelctx.addTitle(null);
			ViewGroup arrows = panelctx.addGroup();
			View back = UiScale.createItemRow(panel.activity, 0xE5C4, "往前挪", 0xFF007AFF, 17, 0);
			UiScale.bindPress(back, new MoveItemRunnable(panel, settings, peer, panelctx, 0));
			View fwd = UiScale.createItemRow(panel.activity, 0xE5C8, "往后挪", 0xFF007AFF, 17, 0);
			UiScale.bindPress(fwd, new MoveItemRunnable(panel, settings, peer, panelctx, 1));
			// The ends are dimmed and disabled: index 0 cannot move back, and index size-1 cannot
			// move forward. With a single tone, both arrows are disabled.
			if (idx == 0) {back.setAlpha(0.3f); back.setEnabled(false); }
			if (idx >= settings.tones.size()-1) { fwd.setAlpha(0.3f); fwd.setEnabled(false); }
			arrows.addView(back);
			// The position is shown one-based, so idx 2 of 5 tones shows 第 3 / 5 个.
			TextView mid = UiScale.createText(activity, "第 " + (idx+1) + " / " + settings.tones.size() + " 个", 17, 0x993C3C43, 0);
			mid.setGravity(Gravity.CENTER);
			arrows.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			arrows.addView(fwd);
			panelctx.addIconRow(0xE872, "删除这个按钮", 0xFFFF3B30, new TaskRunnable(panel, tone, settings, peer, panelctx));
		}
	}
}
