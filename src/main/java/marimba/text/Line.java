package marimba.text;

/**
 * One laid-out line of a TextView. pos is its first position, posV the end of the text shown
 * (trailing line breaks and wrapped spaces left out), posE the end of what it measured and pos1
 * the start of the next line. x is where drawing starts and spaceShim the extra width a fill
 * justified line adds to each space.
 */
class Line {
    int pos;
    int posV;
    int posE;
    int pos1;
    int y;
    /**
     * short: a height or ascent above 32767 does not fit.
     */
    short height;
    short ascent;
    float x;
    float spaceShim;
    int tabCount;
    int styleIndex;
    /**
     * A new Line starts out modified.
     */
    boolean modified = true;
    boolean ymodified;

    /**
     * Copies every field, both flags included, so this line fully takes the place of line.
     */
    void copy(Line line) {
	pos = line.pos;
	posV = line.posV;
	posE = line.posE;
	pos1 = line.pos1;
	y = line.y;
	height = line.height;
	ascent = line.ascent;
	x = line.x;
	spaceShim = line.spaceShim;
	tabCount = line.tabCount;
	styleIndex = line.styleIndex;
	modified = line.modified;
	ymodified = line.ymodified;
    }

    public String toString() {
	return getClass().getName() + "[pos=" + pos + ", posV=" + posV + ", posE=" + posE +
	    ", pos1=" + pos1 + ", y=" + y + ", height=" + height + ", ascent=" + ascent +
	    ", x=" + x + ", spaceShim=" + spaceShim + ", tabCount=" + tabCount +
	    ", styleIndex=" + styleIndex + ", modified=" + modified +
	    ", ymodified=" + ymodified + "]";
    }
}
