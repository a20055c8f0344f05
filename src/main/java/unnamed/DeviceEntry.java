/*
 * Mutable holder of a device's name, labels, page info and note.
 */
package unnamed;

public final class DeviceEntry {
    public String name;
    public String description;
    public String channelLabel;
    public String portLabel;
    public PageInfo info;
    public String note;
}
