/*
 * Holds a single PianoPairManager reference, fixed at construction.
 */
package unnamed;

public final class StateHolder {
  public final PianoPairManager state;
  
  public StateHolder(PianoPairManager state) {
    this.state = state;
  }
}
