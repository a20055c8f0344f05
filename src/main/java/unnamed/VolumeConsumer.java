/*
 * Sends a volume for one device channel only when the value differs from the pending one. The
 * message format is chosen by the slot's keyboard model. After sending, the value is recorded on
 * the slot and a delayed refresh is scheduled.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class VolumeConsumer implements IntConsumer {
    public final PianoPanelView owner;

    public final int channel;

    public VolumeConsumer(PianoPanelView owner, int channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public final void accept(int e) {
        PianoPanelView owner = this.owner;
        int channel = this.channel;
        PianoPairManager manager = owner.controller;
        DeviceConfig slot = manager.slotFor(channel);
        int e2 = e;
        // The key combines the model name and the slot channel. For example, yamahaM on channel 0
        // gives "volyamahaMch0" before stateKey adds the device channel.
        String key = manager.stateKey(channel, "vol" + slot.model.name() + "ch" + slot.channel);
        Integer pending = (Integer) manager.pendingValues.get(key);
        if (pending == null || pending.intValue() != e2) {
            KeyboardModel model = slot.model;
            // yamahaM gets one fixed SysEx frame and other non-Roland, non-Casio models get
            // another. Both clamp the value to 0 to 127, so 150 is sent as 127. Roland and Casio
            // models get control change 7 on the slot's channel.
            byte[] bytes = model == KeyboardModel.yamahaM
                    ? MidiUtil.buildBytes(240, 67, 16, 127, 28, 13, 0, 0, 0, 0, 0, Math.max(0, Math.min(127, e2)), 247)
                    : (model.isRolandOrCasio()
                            ? PianoPairManager.controlChange(slot.channel, 7, e2)
                            : MidiUtil.buildBytes(240, 127, 127, 4, 1, 0, Math.max(0, Math.min(127, e2)), 247));
            // The unclamped value is what gets remembered under the key and stored on the slot.
            manager.sendAndRemember(channel, key, bytes, "音量 " + e2, e2);
            slot.volume = e2;
            manager.scheduleDelayedRefresh();
        }
    }
}
