/*
 * Holds the laid-out lines that cover text positions pos0 to pos1, reused between layouts. A
 * layout fills entries with getLineAt and ends with finishLines. Edits call notifyInsert,
 * notifyDelete or dirtyRegion to shift positions and mark lines modified. Lookups map positions or
 * y values to lines.
 */
package marimba.text;

final class LinePool { 

    int pos0;
    int pos1;
    Line[] lines = new Line[10];
    int lineCount;
    int lastIndex = -1;

    /**
     * If the last line reaches past the bottom inset, the page ends just before it starts;
     * otherwise it ends at that line's posV. The count is taken from pos0.
     */
    int getPageSize(TextView textView) {
	int l = pos1;
	if (lineCount > 1) {
	    Line line = lines[lineCount - 1];
	    if (line.y + line.height >= textView.height - textView.insets.bottom) {
		l = line.pos - 1;
	    } else {
		l = line.posV;
	    }
	}
	l -= pos0;
	return l;
    }

    public void dirtyRegion(int p0, int p1) {
	if ((p1 < pos0) || (p0 >= pos1)) {
	    return;
	}
	int i = lineIndexContainingPos(p0);
	int e = lineCount;
	// Steps back one line when the previous line's posE still reaches past p0.
	if ((i > 0) && (lines[i - 1].posE > p0)) {
	    --i;
	}
	if (i < 0) {
	    i = 0;
	}
	while (i < e) {
	    Line line = lines[i++];
	    if (line.pos > p1) {
		break;
	    }
	    line.modified = true;
	}
    }

    /**
     * Walks upward from the last line. Lines after the deleted range shift down by size, and
     * overlapping lines shrink (posE not below pos) and are marked modified. The walk stops at the
     * first line ending at or before pos.
     */
    void notifyDelete(int pos, int size) {
	if (pos > pos1) {
	    return;
	}
	int e = pos + size;
	int i = lineCount;
	while (--i >= 0) {
	    Line l = lines[i];
	    if (l.posE <= pos) {
		break;
	    } else if (l.pos >= e) {
		l.pos -= size;
		l.pos1 -= size;
		l.posV -= size;
		l.posE -= size;
	    } else {
		if ((l.posE -= size) < l.pos) {
		    l.posE = l.pos;
		}
		l.modified = true;
	    }
	}
    }

    Line lineContainingY(int y) {
	int i = lineCount;
	// Needs at least one line; a y above the first line maps to it, otherwise to the lowest line
	// starting above y.
	if (y <= lines[0].y) {
	    return lines[0];
	} else {
	    while (--i >= 0) {
		Line l = lines[i];
		if (l.y < y) {
		    return l;
		}
	    }
	}
	return null;
    }

    Line lineContainingPos(int pos) {
	int lineIndex = lineIndexContainingPos(pos);
	return lineIndex == -1 ? null : lines[lineIndex];
    }

    /**
     * Grows only when appending at the current end, and any larger index throws.
     */
    Line getLineAt(int pos) {
	if (pos >= lines.length) {
	    if (pos > lines.length) {
		throw new ArrayIndexOutOfBoundsException(pos + " " + lines.length);
	    }
	    Line[] nlines = new Line[pos + 10];
	    System.arraycopy(lines, 0, nlines, 0, lines.length);
	    lines = nlines;
	}
	Line line = lines[pos];
	if (line == null) {
	    lines[pos] = line = new Line();
	}
	if (pos >= lineCount) {
	    lineCount = pos + 1;
	}
	return line;
    }

    Line findLineAt(int pos) {
	Line line = lineContainingPos(pos);
	if ((line != null) && !line.modified && line.pos == pos) {
	    return line;
	}
	return null;
    }

    int lineIndexContainingPos(int pos) {
	if ((pos < pos0) || (pos > pos1)) {
	    return -1;
	}
	int i = 0;
	// Resumes from the previous hit when that line starts before pos, so repeated forward lookups
	// skip earlier lines.
	if ((lastIndex != -1) &&
	     (lastIndex < lineCount) &&
	     (lines[lastIndex].pos < pos)) {
	    i = lastIndex;
	}
	int e = lineCount;
	while (i < e) {
	    Line line = lines[i];
	    if (line.pos > pos) {
		return -1;
	    }
	    if (line.pos1 > pos) {
		lastIndex = i;
		return lastIndex;
	    }
	    i++;
	}
	return -1;
    }

    boolean posVisible(int pos, TextView textView) {
	if (pos < pos0) {
	    return false;
	} else if (lineCount > 1) {
	    Line line = lines[lineCount - 1];
	    if ((pos < line.pos) ||
		((pos < line.pos1) && (line.y + line.height < textView.height - textView.insets.bottom))) {
		return true;
	    }
	    return false;
	} else if (pos < pos1) {
	    return true;
	}
	return false;
    }

    void clear() {
	lines = new Line[10];
	lineCount = 0;
    }

    /**
     * Clears stale entries after count up to the first empty slot and resets the search hint.
     */
    void finishLines(int count) {
	lineCount = count;
	pos0 = lines[0].pos;
	pos1 = lines[count - 1].pos1;
	int olen = lines.length;
	while (count < olen) {
	    if (lines[count] == null) {
		break;
	    }
	    lines[count++] = null;
	}
	lastIndex = -1;
    }

    void notifyInsert(int pos, int size) {
	if (pos > pos1) {
	    return;
	}
	int i = lineCount;
	while (--i >= 0) {
	    Line l = lines[i];
	    if (l.posE < pos) {
		break;
	    } else if (l.pos <= pos) {
		l.modified = true;
	    } else {
		l.pos += size;
	    }
	    l.posE += size;
	    l.pos1 += size;
	    l.posV += size;
	}
    }


}
