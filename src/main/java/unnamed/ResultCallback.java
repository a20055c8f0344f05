/*
 * Receives a string payload together with a boolean flag.
 */
package unnamed;

public interface ResultCallback {
	void onResult(String payload, boolean odd);
}
