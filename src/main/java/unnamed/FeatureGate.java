/*
 * Asks whether a tag is supported and whether the gate is active.
 */
package unnamed;

public interface FeatureGate {
  boolean supports(String tag);
  boolean isActive();
}
