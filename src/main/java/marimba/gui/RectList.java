/*
 * Keeps an ordered, growable array of Rect entries, with insertion at any index and deletion that
 * shifts later entries down.
 */
package marimba.gui;

/** @internal */
class RectList {
    int nrects;
    Rect rects[];

    void add(Rect r) {
	add(nrects, r);
    }

    void add(int index, Rect r) {
	if (rects == null) {
	    rects = new Rect[4];
	} else if (rects.length == nrects) {
	    // When full, capacity doubles.
	    Rect newrects[] = new Rect[Math.max(4, nrects * 2)];
	    System.arraycopy(rects, 0, newrects, 0, nrects);
	    rects = newrects;
	}
	// Shifts entries from index up one slot; index must lie from 0 to nrects.
	System.arraycopy(
            rects,
            index,
            rects,
            index + 1,
            nrects++ - index
        );
	rects[index] = r;
    }

    void list() {
	for (int i = 0 ; i < nrects ; i++) {
	    System.out.println(i + " : " + rects[i]);
	}
    }

    void clear() {
	while (nrects > 0) {
	    rects[--nrects] = null;
	}
    }

    void delete(int n) {
	System.arraycopy(
            rects,
            n + 1,
            rects,
            n,
            --nrects - n
        );
	// Clears the vacated last slot.
	rects[nrects] = null;
    }
}
