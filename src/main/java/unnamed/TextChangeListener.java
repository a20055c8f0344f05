/*
 * Forwards the whole text of an edited field to a consumer after each change, while the before and
 * during callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

public final class TextChangeListener
        implements TextWatcher {

    public final Consumer consumer;

    public TextChangeListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The consumer receives a String copy rather than the live Editable.
        this.consumer.accept(s.toString());
    }
}
