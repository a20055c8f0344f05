package unnamed;

public final class RangeSlot {
	public int index;
	public DeviceConfig start;
	public DeviceConfig end;
	/**
	 * Boxed, so null is possible besides true and false.
	 */
	public Boolean enabled;
}
