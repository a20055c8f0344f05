package unnamed;

/** A part of a keyboard (a track, a channel strip or a style track) with its channel and volume. */
public final class PartCount {
    public final String id;
    public String name;
    public int channel;
    public boolean enabled;
    public int volume = 100;

    public PartCount(String id, String name, int channel, boolean enabled) {
        this.id = id;
        this.name = name;
        this.channel = channel;
        this.enabled = enabled;
    }
}
