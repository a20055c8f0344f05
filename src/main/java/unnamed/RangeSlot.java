/*
 * Mutable holder of an index, upper and lower DeviceConfig, and a nullable single flag.
 */
package unnamed;

public final class RangeSlot {
	public int index;
	public DeviceConfig upper;
	public DeviceConfig lower;
	public Boolean single;
}
