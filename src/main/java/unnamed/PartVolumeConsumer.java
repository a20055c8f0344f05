/*
 * Receives a volume value for one track on one device channel. Mode 0 finds the matching part in
 * the slot's track list and sends a control change only when the value differs from the pending
 * one. Any other mode passes the value and track id to setStyleVolume.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class PartVolumeConsumer implements IntConsumer {
    public final int mode;

    public final PianoPanelView owner;

    public final int channel;

    public final PartCount track;

    public PartVolumeConsumer(PianoPanelView owner, int channel, PartCount track, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.channel = channel;
        this.track = track;
    }

    @Override
    public final void accept(int value) {
        switch (mode) {
            case 0 -> {
                int channel = this.channel;
                String trackId = track.id;
                PianoPairManager manager = owner.controller;
                DeviceConfig slot = manager.slotFor(channel);
                // The list depends on the model: psrTracks for a PSR-family slot, tracks for pa,
                // and otherwise an empty list, so nothing is sent.
                for (PartCount part : slot.model.isPsrFamily() ? slot.psrTracks
                        : slot.model == KeyboardModel.pa ? slot.tracks : new ArrayList<PartCount>()) {
                    if (!part.id.equals(trackId)) {
                        continue;
                    }
                    // The key combines the track id and the part channel. For example, track "3"
                    // on part channel 2 gives "track3ch2" before stateKey adds the device channel.
                    String key = manager.stateKey(channel, "track" + trackId + "ch" + part.channel);
                    Integer pending = (Integer) manager.pendingValues.get(key);
                    // A value equal to the pending one is not sent again, so repeated slider
                    // values cause no duplicate messages.
                    if (pending == null || pending.intValue() != value) {
                        manager.sendAndRemember(channel, key, PianoPairManager.controlChange(part.channel, 7, value),
                                part.name + " 音量 " + value, value);
                        part.volume = value;
                        manager.scheduleDelayedRefresh();
                    }
                    // Only the first part with the matching id is handled.
                    break;
                }
            }
            default -> {
                PianoPairManager manager = owner.controller;
                String trackId = track.id;
                manager.setStyleVolume(this.channel, value, trackId);
            }
        }
    }
}
