/*
 * A FeatureGate that rejects every tag and always reports itself inactive.
 */
package unnamed;

/*
 * 什么都不支持、永远不激活的空实现。
 */
public final class NullFeatureGate implements FeatureGate {
  @Override
  public final boolean supports(String tag) {
    return false;
  }
  @Override
  public final boolean isActive() {
    return false;
  }
}
