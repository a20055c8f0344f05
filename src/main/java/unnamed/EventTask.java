/*
 * Runnable that picks one of many small UI and MIDI actions by kind, with first and second holding
 * that action's two arguments, cast back to whatever type each case expects. Most cases forward to
 * another object: they edit a BPM keypad, remove or detach views, scroll, save a preference, send
 * bank messages or import a document from a URI. Case 8 is the largest: it parses incoming MIDI
 * bytes per listener and per port, collects SysEx messages and tracks bank select. It reacts to
 * program changes by capturing them or by switching the current marker, then debounces per-port
 * processing. Arguments of the wrong type for a kind fail with ClassCastException when run.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class EventTask implements Runnable {
	/**
	 * Selects the branch in run; kinds 0 to 17 each have a case, and any other value goes to the
	 * default branch.
	 */
	public final int kind;
	public final Object first;
	public final Object second;

	public EventTask(Object first, Object second, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	/**
	 * Overload resolution picks this constructor when the second argument's static type is String;
	 * it stores the String in first and the other object in second, so the cases that read a
	 * String from first (0, 1, 14) can be built as (owner, text, kind), e.g. new EventTask(dialog,
	 * "⌫", 1) gives first = "⌫", second = dialog.
	 */
	public EventTask(Object first, String second, int kind) {
		this.kind = kind;
		this.first = second;
		this.second = first;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				String tool = (String) this.first;
				Callback2 callback = (Callback2) this.second;
				PenPresets.selectTool(tool);
				callback.applyIfCurrent();
				break;
			}
			case 1: {
				BpmInputDialog dialog = (BpmInputDialog) this.second;

				String label = (String) this.first;
				// Backspace clears the whole input while visible is set, otherwise removes one
				// character; an empty input stays empty.
				if (label.equals("⌫")) {
					if (dialog.visible) {
						dialog.input = "";
					} else if (!dialog.input.isEmpty()) {
						dialog.input = dialog.input.substring(0, dialog.input.length() - 1);
					}
					dialog.visible = false;
				} else if (label.equals("清空")) {
					dialog.input = "";
					dialog.visible = false;
				} else {
					// With visible set, the next digit replaces the shown input instead of
					// extending it.
					if (dialog.visible) {
						dialog.input = "";
						dialog.visible = false;
					}
					// Input is capped at three characters: with "12", pressing "0" gives "120" and
					// a further "5" is ignored.
					if (dialog.input.length() < 3) {
						dialog.input = new StringBuilder().append(dialog.input).append(label).toString();
					}
				}
				// Every key path ends here, so the display reflects both input and the cleared
				// visible flag.
				dialog.refresh();
				break;
			}
			case 2: {
				BpmInputDialog dialog = (BpmInputDialog) this.first;
				ViewGroup parent = (ViewGroup) this.second;

				parent.removeView(dialog);
				break;
			}
			case 3: {
				PianoPairManager manager = (PianoPairManager) this.first;
				ProgramSender sender = (ProgramSender) this.second;

				// The manager takes the sender's current port list, drops pending values and
				// re-matches devices before listeners are notified with code 1, so they see the
				// matched state.
				manager.devices = sender.ports;
				manager.pendingValues.clear();
				manager.autoMatchDevices();
				manager.notifyListeners(1);
				break;
			}
			case 5: {
				PianoPanelView panel = (PianoPanelView) this.first;
				DeviceConfig config = (DeviceConfig) this.second;

				int level;
				String[] segments = new String[16];
				int index = 1;
				// Builds 16 labels for pages 1 to 16; level is 0 when the loop exits and goes to
				// IndexConsumer with the panel and config.
				while (true) {
					level = 0;
					if (index > 16) {
						break;
					}
					segments[index - 1] = new StringBuilder().append("第 ").append(index).append(" 页（16 格）").toString();
					index += 1;
				}
				panel.showChoiceSheet("按页建格子", segments, -1,
						new IndexConsumer(panel, config, level));
				break;
			}
			case 8: {
				MidiForwarder receiver = (MidiForwarder) this.first;
				byte[] data = (byte[]) this.second;

				ProgramSender sender = receiver.host.session;
				int portId = receiver.port;
				// 把收到的 MIDI 字节交给每个监听者按端口解析：SysEx、Bank Select、Program Change
				for (StateHolder listener : new ArrayList<StateHolder>(sender.outbox)) {
					PianoPairManager manager = listener.state;
					HashMap<Integer, SysexBuffer> parsers = manager.parsers;
					// One SysexBuffer per port is created lazily and kept in the manager, so
					// running status and a partial SysEx carry over between separate chunks from
					// that port.
					SysexBuffer parser = parsers.get(portId);
					if (parser == null) {
						parser = new SysexBuffer(manager, portId);
						parsers.put(portId, parser);
					}
					for (int pos = 0; pos < data.length; pos++) {
						int value = data[pos] & 0xff;
						// 实时消息（0xF8 及以上）不影响解析状态
						if (value >= 248) {
							continue;
						}
						// 0xF0 starts a fresh SysEx buffer, dropping any unfinished one.
						if (value == 240) {
							parser.sysexBuffer = new ByteArrayOutputStream();
							parser.sysexBuffer.write(240);
							continue;
						}
						PianoPairManager owner = parser.owner;
						// 0xF7 closes the open SysEx; without one it is ignored.
						if (value == 247) {
							if (parser.sysexBuffer != null) {
								parser.sysexBuffer.write(247);
								byte[] sysex = parser.sysexBuffer.toByteArray();
								parser.sysexBuffer = null;
								StateAdapter hook = owner.reloadCallback;
								if (hook != null) {
									SysexBankReader target = (SysexBankReader) hook.target;
									// Only a SysEx longer than 10 bytes with the expected header
									// bytes at indexes 1, 3 and 4 is passed on, and only when a
									// reloadCallback is set.
									if (sysex.length > 10 && sysex[1] == 67 && sysex[3] == 127 && sysex[4] == 28) {
										// The high nibble of byte 2 picks the layout: 0x00 reads
										// four values from bytes 8–11 with the payload from 12 to
										// length-2, 0x10 reads bytes 6–9 with the payload from 10
										// to length-1; any other nibble is ignored.
										int group = sysex[2] & 0xf0;
										if (group == 0 && sysex.length > 14 && sysex[7] == 13) {
											target.ready = true;
											target.onSysexData(sysex[8], sysex[9], sysex[10], sysex[11], 12,
													sysex.length - 2, sysex);
										} else if (group == 16 && sysex[5] == 13 && sysex.length > 11) {
											target.ready = true;
											target.onSysexData(sysex[6], sysex[7], sysex[8], sysex[9], 10,
													sysex.length - 1, sysex);
										}
									}
								}
							}
							continue;
						}
						// Inside a SysEx, data bytes are collected; any status byte other than
						// 0xF7 aborts it and is then handled as an ordinary status below.
						if (parser.sysexBuffer != null) {
							if (value < 128) {
								parser.sysexBuffer.write(value);
								// 过长的 SysEx 直接丢弃
								if (parser.sysexBuffer.size() > 70000) {
									parser.sysexBuffer = null;
								}
								continue;
							}
							parser.sysexBuffer = null;
						}
						// Channel status bytes 0x80–0xEF set running status and restart data
						// counting; system common bytes 0xF1–0xF6 clear it, so the data bytes
						// after them are dropped until a new channel status.
						if (value >= 128) {
							if (value < 240) {
								parser.runningStatus = value;
								parser.dataCount = 0;
							} else {
								parser.runningStatus = 0;
							}
							continue;
						}
						int status = parser.runningStatus;
						if (status == 0) {
							continue;
						}
						int type = status & 0xf0;
						// Program Change (0xC0) and Channel Pressure (0xD0) carry one data byte;
						// every other channel message carries two.
						int needed = (type == 192 || type == 208) ? 1 : 2;
						int count = parser.dataCount;
						if (count == 0) {
							parser.firstData = value;
						}
						count++;
						parser.dataCount = count;
						if (count != needed) {
							continue;
						}
						// A complete message is handled here and dataCount is reset at the end, so
						// running status lets further data bytes form the next one; e.g. B0 00 05
						// 20 01 C0 0A stores bank MSB 5 and LSB 1 on channel 0, then handles
						// program 10.
						int data1 = parser.firstData;
						int data2 = needed == 2 ? value : 0;
						int channel = status & 0xf;
						int port = parser.portId;
						// Controllers 0 and 32 store bank MSB and LSB per port and channel in both
						// the live and captured tables; other controllers are ignored.
						if (type == 176) {
							if (data1 == 0) {
								PianoPairManager.channelRow(owner.bankMsb, port)[channel] = data2;
								PianoPairManager.channelRow(owner.capturedBankMsb, port)[channel] = data2;
							} else if (data1 == 32) {
								PianoPairManager.channelRow(owner.bankLsb, port)[channel] = data2;
								PianoPairManager.channelRow(owner.capturedBankLsb, port)[channel] = data2;
							}
						} else if (type == 192) {
							int bankMsb = PianoPairManager.channelValue(owner.bankMsb, port, channel);
							int bankLsb = PianoPairManager.channelValue(owner.bankLsb, port, channel);
							Callback2 capture = owner.activeTask;
							MidiDeviceManager mainHandler = owner.io;
							// While a capture task is active, only program changes from the port
							// equal to mode are recorded, keyed "port#channel" (port 2, channel 0
							// gives "2#0"), with the channel stored 1-based.
							if (capture != null) {
								if (port == owner.mode) {
									Bounds2 captured = new Bounds2();
									captured.left = channel + 1;
									captured.top = PianoPairManager.channelValue(owner.capturedBankMsb, port, channel);
									captured.right = PianoPairManager.channelValue(owner.capturedBankLsb, port, channel);
									captured.bottom = data1;
									owner.pendingMap.put(port + "#" + channel, captured);
									owner.statusText = "收到了，等一下…";
									// Cancelling the previous SynthActionTask before posting a new
									// one means a burst of program changes runs it once, 500 ms
									// after the last.
									SynthActionTask pending = owner.sendTask;
									if (pending != null) {
										mainHandler.removeCallback(pending);
									}
									SynthActionTask task = new SynthActionTask(owner, 2);
									mainHandler.handler.postDelayed(task, 500L);
									owner.sendTask = task;
									owner.notifyListeners(4);
								}
							} else if (SystemClock.uptimeMillis() - owner.lastSendTime > 2000L) {
								// 按收到的音色切换到匹配的标记
								boolean changed = false;
								// Outside capture, and only when more than 2000 ms have passed
								// since lastSendTime, each of the two sides connected to this port
								// takes as current the first marker that has empty colorCode and
								// note, lineNo equal to the program, a matching part (flags, or
								// config.channel when flags <= 0), and startBar/endBar equal to
								// bank MSB/LSB or negative as a wildcard.
								for (int k = 0; k < 2; k++) {
									int side = PianoPairManager.SIDES[k];
									boolean connected = false;
									for (LevelItem item : (List<LevelItem>) owner.matchVoices(side).value) {
										if (item.id == port) {
											connected = true;
										}
									}
									if (connected) {
										DeviceConfig config = owner.slotFor(side);
										int part = config.remapProgram(channel + 1);
										for (Marker marker : (ArrayList<Marker>) config.tones) {
											if (marker.colorCode.isEmpty() && marker.note.isEmpty()
													&& marker.lineNo == data1) {
												int markerPart = marker.flags;
												if (markerPart <= 0) {
													markerPart = config.channel;
												}
												if (markerPart == part
														&& (marker.startBar < 0 || marker.startBar == bankMsb)
														&& (marker.endBar < 0 || marker.endBar == bankLsb)) {
													if (!marker.key.equals(config.curId)) {
														config.curId = marker.key;
														changed = true;
													}
													// The search stops at the first matching marker even
													// when it is already current.
													break;
												}
											}
										}
									}
								}
								// A refresh is scheduled only if some side's curId actually
								// changed.
								if (changed) {
									owner.scheduleRefresh();
								}
							}
						}
						parser.dataCount = 0;
					}
				}
				boolean hasProgramChange = false;
				// A second pass sets hasProgramChange when any byte in the chunk has high nibble
				// 0xC0.
				for (int pos = 0; pos < data.length; pos++) {
					int type = data[pos] & 0xf0;
					if (type == 192) {
						hasProgramChange = true;
					}
					if (type == 144) {
						int velocityPos = pos + 2;
						if (velocityPos < data.length) {
							byte velocity = data[velocityPos];
						}
					}
				}
				// 收到 Program Change 时延迟 400ms 处理该端口，重复收到会重新计时
				if (hasProgramChange && sender.findPort(portId) != null) {
					HashMap<Integer, Object> pending = sender.entries;
					// entries holds at most one pending task per port, keyed by the boxed port id,
					// and a task is posted only when findPort still finds the port.
					Object previous = pending.remove(Integer.valueOf(portId));
					MidiDeviceManager mainHandler = sender.output;
					if (previous != null) {
						mainHandler.removeCallback(previous);
					}
					DispatchRunnable2 task = new DispatchRunnable2(sender, portId, 4);
					mainHandler.handler.postDelayed(task, 400L);
					pending.put(portId, task);
				}
				break;
			}
			case 10: {
				ScorePanelView panel = (ScorePanelView) this.first;
				SwitchView switchView = (SwitchView) this.second;

				// Stores the inverse of the switch: switched on writes hideTempPlus=false.
				UiStyle.prefs.edit().putBoolean("hideTempPlus", !switchView.checked).apply();
				panel.activity.refreshSong();
				break;
			}
			case 4: {
				Map.Entry<String, ScrollView> entry = (Map.Entry) this.first;
				Integer top = (Integer) this.second;

				entry.getValue().scrollTo(0, top);
				break;
			}
			case 6: {
				TextView[] label = (TextView[]) this.first;
				Marker marker = (Marker) this.second;

				// Rank 0 means no scene switch; any other rank is shown as the scene number.
				String text = marker.rank == 0 ? "换过来后不切场景" : "换过来后切到场景 " + marker.rank;
				label[0].setText(text);
				break;
			}
			case 11: {
				BooleanListener listener = (BooleanListener) this.first;
				SwitchView switchView = (SwitchView) this.second;

				listener.onChanged(switchView.checked);
				break;
			}
			case 7: {
				Consumer<KeyboardModel> unregister = (Consumer) this.first;
				KeyboardModel model = (KeyboardModel) this.second;

				unregister.accept(model);
				break;
			}
			case 9: {
				ProgramSender sender = (ProgramSender) this.first;
				HashSet<Integer> portIds = (HashSet) this.second;

				// Ports are sent in the order of sender.ports; ids in portIds without a matching
				// port are ignored.
				Iterator<LevelItem> it = sender.ports.iterator();
				LevelItem port;
				while (it.hasNext()) {
					port = it.next();
					if (portIds.contains(port.id)) {
						sender.sendBankMessages(sender.transpose, port);
					}
				}
				break;
			}
			case 12: {
				SwipeActionLayout row = (SwipeActionLayout) this.first;
				ReorderScrollView list = (ReorderScrollView) this.second;

				// Dragging starts only when the row has neither moved nor begun swiping, from the
				// last raw Y it saw.
				if (!row.hasMoved && !row.isSwiping) {
					row.isDragging = true;
					list.startDrag(row, row.lastRawY);
				}
				break;
			}
			case 13: {
				ClipboardImportHint hint = (ClipboardImportHint) this.first;
				LinearLayout row = (LinearLayout) this.second;

				if (hint.shownText == null) {
					// The row leaves the layout only when no text is shown.
					row.setVisibility(View.GONE);
				}
				break;
			}
			case 14: {
				ClipboardImportHint hint = (ClipboardImportHint) this.second;
				String message = (String) this.first;

				hint.activity.showToast(message);
				break;
			}
			case 17: {
				ActivationView pendingGhostColor = (ActivationView) this.first;
				Runnable colorEpoch = (Runnable) this.second;

				String[][] dataset = ShopLicense.plans;
				// The view is detached only when its parent is a ViewGroup; the callback runs
				// afterwards when it is non-null.
				if ((pendingGhostColor.getParent() instanceof ViewGroup)) {
					((ViewGroup) pendingGhostColor.getParent()).removeView(pendingGhostColor);
				}
				if (colorEpoch != null) {
					colorEpoch.run();
				}
				break;
			}
			case 15: {
				ScoreActivity activity = (ScoreActivity) this.first;
				ToolbarView toolbar = (ToolbarView) this.second;

				activity.rootLayout.removeView(toolbar);
				break;
			}
			case 16: {
				ScoreActivity activity = (ScoreActivity) this.first;
				Uri uri = (Uri) this.second;

				Handler handler = activity.uiHandler;
				try {
					// Any failure, including content that is not a PDF and that imageToPdf cannot
					// convert (null), ends in posting ScoreActivityTask kind 27; success posts the
					// bytes and cleaned title as DispatchTask2 kind 15 to uiHandler.
					InputStream in = activity.getContentResolver().openInputStream(uri);
					try {
						byte[] bytes = ScoreSession.readStream(in);

						if (!PdfLibrary.isPdf(bytes)) {
							bytes = PdfLibrary.imageToPdf(bytes);
						}

						if (bytes == null) throw new Exception();

						String title = PdfLibrary.queryDisplayName(activity, uri);
						title = PdfLibrary.cleanTitle(title);

						handler.post(new DispatchTask2(activity, bytes, title, 15));
					} catch (Throwable throwable) {
						// On failure the stream is closed, with a close error recorded as
						// suppressed, as try-with-resources does, before rethrowing to the outer
						// handler.
						if (in != null) {
							try {
								in.close();
							} catch (Throwable e) {
								throwable.addSuppressed(e);
							}
						}
						throw throwable;
					}
					in.close();
				} catch (Throwable throwable) {
					handler.post(new ScoreActivityTask(activity, 27));
				}
				break;
			}
			// Reached by every kind outside 0 to 17.
			default: {
				TransposeButton button = (TransposeButton) this.first;
				FrameLayout container = (FrameLayout) this.second;

				button.controller.ensureOverlay(container);
			}
		}
	}
}
