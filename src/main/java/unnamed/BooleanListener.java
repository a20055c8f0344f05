/*
 * Callback interface that reports one on/off state through onChanged.
 */
package unnamed;

public interface BooleanListener {

    void onChanged(boolean enabled);
}
