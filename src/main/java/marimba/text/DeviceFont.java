/*
 * A Font that fetches its AWT metrics and width table on first use and keeps them for later calls.
 */
package marimba.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

public class DeviceFont extends Font {
    FontMetrics metrics;
    int widths[];

    DeviceFont(String name, int style, int size) {
	super(name, style, size);
    }

    final int[] getWidths() {
	if (widths == null) {
	    widths = getMetrics().getWidths();
	}
	return widths;
    }

    FontMetrics getMetrics() {
	if (metrics == null) {
	    Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
	    metrics = toolkit.getFontMetrics(this);
	}
	return metrics;
    }
}
