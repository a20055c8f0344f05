/*
 * Click handler that stores its value as the pen width through PenPresets, then calls
 * applyIfCurrent on its callback.
 */
package unnamed;

import android.view.View;

public final class ValueClickListener2 implements View.OnClickListener {
  public final float value;
  public final Callback2 callback2;
  public ValueClickListener2(float value_, Callback2 callback2_) {
    value = value_;
    callback2 = callback2_;
  }
  @Override
  public final void onClick(View view) {
    PenPresets.setWidth(value);
    callback2.applyIfCurrent();
  }
}
