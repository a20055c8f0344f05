/*
 * Access-ordered map holding at most four PdfRenderers; adding a fifth closes and drops the least
 * recently used one, ignoring any close error.
 */
package unnamed;

import android.graphics.pdf.PdfRenderer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RendererCache extends LinkedHashMap {
	public RendererCache() {
		super(8, 0.75F, true);
	}

	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		if (size() > 4) {
			try {
				((PdfRenderer) eldest.getValue()).close();
			} catch (Throwable ignored) {
			}

			return true;
		} else {
			return false;
		}
	}
}
