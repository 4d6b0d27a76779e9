package marimba.gui;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.QuickSort;

/**
 * This widget displays data in a two dimensional arrangement of rows and columns using TableRow and TableColumn objects.
 <modname>marimba.desktop</modname>
 <pubdesc>Displays data in a two dimensional arrangement of rows and columns using TableRow and TableColumn objects.</pubdesc>
 */
public class TableWidget extends ScrollingContainerWidget 
{
	protected static final Font defaultHdrFont = new Font("Dialog", 0, 10);
	
	/**
	 * 9 is the "none" code in all three option sets.
	 */
	protected static Options headerStyleOptions = new Options();
	static {
		headerStyleOptions.add("none", NONE);
		headerStyleOptions.add("plain", PLAIN);
		headerStyleOptions.add("outline", OUTLINE);
		headerStyleOptions.add("raised", RAISED);
	}

	protected static Options sortModeOptions;
	static {
		sortModeOptions = new Options();
		sortModeOptions.add("none", NONE);
		sortModeOptions.add("ascending", ASCENDING);
		sortModeOptions.add("descending", DESCENDING);
		sortModeOptions.add("both", BOTH);
	}

	protected static Options selectModeOptions;
	static {
		selectModeOptions = new Options();
		selectModeOptions.add("none", NONE);
		selectModeOptions.add("exclusive", EXCLUSIVE);
		selectModeOptions.add("multiple", MULTIPLE);
	}
	
	protected static Options colHeadersOptions;
	static {
		// colHeaders is an alias of headerStyle, so both share one option set.
		colHeadersOptions = headerStyleOptions;
	}
	
	/**
	 * The header sort mode.  May be none, ascending, descending or both (see sortModeOptions).  Default is both.
	 */
	public int sortMode = BOTH;

	/**
	 * Whether to unsort when the header sort order reaches the end of the sequence (as specified by the sortMode).  Default is <b>true</b>.
	 */
	public boolean unsort = true;

	/**
	 * Whether or not to show which column is sorted with a graphical symbol.  Default is <b>true</b>.
	 */
	public boolean sortSymbol = true;

	/**
	 * The font used to draw the headers.
	 */
	public Font hdrFont = defaultHdrFont;

	/**
	 * The row selection mode.  May be none, exclusive or multiple (see selectModeOptions).  Default is exclusive.  This variable is updated by setSelectMode().
	 */
	public int selectMode = EXCLUSIVE;

	/**
	 * Whether the columns may be dragged with the mouse.  Default is <b>true</b>.
	 */
	public boolean columnDrag = true;

	/**
	 * Whether lines are drawn between the columns.  Default is <b>false</b>.
	 */
	public boolean columnLine = false;

	/**
	 * Whether the columns are resized with the mouse.  Default is <b>true</b>.
	 */
	public boolean columnResize = true;

	/**
	 * The style of headers.  May be none, plain, outline or raised (see headerStyleOptions).  Default is raised.  This variable is updated by setHeaderStyle().
	 */
	public int headerStyle = RAISED;
	private int oldHeaderStyle = headerStyle;  // for name aliasing

	/**
	 * Whether the headers are filled against the background with the <i>background</i> color.  Default is <b>false</b>.
	 */
	public boolean fillHeaders = false;

	/**
	 * Whether to force the widget to be wide enough to contain cells.  Default is <b>false</b>.
	 */
	public boolean sizeToCell = false;

	/**
	 * Whether to outline the active row in the TableWidget when it does not contain the input focus.  Default is <b>false</b>.
	 */
	public boolean outlineHighlight = false;

	/**
	 * The number of pixels between the rows.  Default is <b>4</b>.
	 */
	public int rowPadding = 4;

	/**
	 * The number of pixels to pad the cells horizontally on both sides.  Default is <b>4</b>.
	 */
	public int colPadding = 4;

	/**
	 * The display index of the current row.
	 */
	public int currentRowIndex = -1;

	/**
	 * An array of columns.
	 */
	protected TableColumn columns[] = new TableColumn[4];

	/**
	 * An array of rows.
	 */
	protected TableRow rows[] = new TableRow[4];

	/**
	 * An array of the indices (row numbers) of the selected rows.
	 */
	protected int selectedRows[] = new int[0];

	/**
	 * A mapping from the display index to the actual index of the columns.
	 */
	protected int columnMap[] = new int[4];

	/**
	 * A mapping from the display index to the actual index of the rows.
	 */
	protected int rowMap[] = new int[4];

	/**
	 * The number of rows stored in this widget.
	 */
	protected int rowCount = 0;

	/**
	 * The number of columns stored in this widget.
	 */
	protected int columnCount = 0;

	/**
	 * The current sort mode.
	 */
	protected int sortMethod = NONE;

	/**
	 * The actual index of the currently sorted column.
	 */
	protected int sortIndex = -1;

	/**
	 * whether buttons or other cell components trigger row selection
	 */
	protected boolean selectOnWidget;

	/**
	 * Holds the 1-based display position of the pressed header column, the negative border code
	 * while resizing, or 0.
	 */
	protected int downButton = 0;
	/**
	 * Display position the dragged column would drop at, or -1.
	 */
	protected int moveColumn = -1;
	protected boolean down = false;
	/**
	 * Pointer x at the last resize step.
	 */
	protected int oldX;

	protected boolean addRemoveWidgets = true;
	
	/**
	 * -1 means no fill column; setFillColumn refuses values at or above columnCount.
	 */
	int fillColumn = -1;

	public int colHeaders = headerStyle;

	public TableWidget() {
		horzmode = OPTIONAL;
		vertmode = OPTIONAL;
	}

	protected Widget newContent() {
		GroupWidget content = new TableContent();
		content.lineMode = LOWERED;
		return content;
	}

	/**
	 * Draws a bevelled triangle s px tall. Ascending puts the apex at (x, y) with the base along y
	 * - s; descending puts the apex at y - s with the base along y. Any other mode draws nothing.
	 */
	protected void paintSortSymbol(Graphics g, int x, int y, int s, int mode) {
		int w = s/2 + 1;
		if (mode == ASCENDING) {  // ascending
			g.setColor(background.brighter());
			g.drawLine(x + w - 1, y - s, x, y);
					   
			g.setColor(background.darker());
			g.drawLine(x - 1, y, x - w, y - s);
			g.drawLine(x - w, y - s, x + w - 1, y - s);					
		}
		else if (mode == DESCENDING) {  // descending
			g.setColor(background.brighter());
			g.drawLine(x - 1, y - s, x - w, y);
					   
			g.setColor(background.darker());
			g.drawLine(x + w - 1, y, x, y - s);
			g.drawLine(x - w, y, x + w - 1, y);
		}
	}

	/**
	 * Deselect the given row, if selected.  This method is a conveince to deselectRow(int), and instead takes a reference to a TableRow object.
	 */
	public void deselectRow(TableRow row) {
		if (row == null) {
			paramError( "deselectRow(TableRow)", "null object specified" );
			return;
		}

		// The display index is mapped to an actual index because deselectRowAt takes actual
		// indices.
		deselectRowAt(getRowIndex(row.displayIndex));
	}

	/**
	 * Returns the currently focused row, or <b>null</b> if none is selected.
	 */
	public TableRow getCurrentRow() {
		// With no current row (-1), getRowIndex reports an error and getRow then returns null.
		return getRow(getRowIndex(currentRowIndex));
	}

	/**
	 * Sets the currently focused row.  This method is a conveince to setCurrentRowIndex(int), which uses the display index of the TableRow given.
	 */
	public void setCurrentRow(TableRow row) {
		if (row == null) {
			paramError( "setCurrentRow(TableRow)", "no row specified (null)");
			return;
		}

		if (currentRowIndex != row.displayIndex) {
			currentRowIndex = row.displayIndex;
			content.repaint();
		}
	}

	/**
	 * Returns a copy, so changing it does not change the selection.
	 */
	public int[] getSelectedRowIndexes() {
		int[] ds = new int[selectedRows.length];
		System.arraycopy(selectedRows, 0, ds, 0, selectedRows.length);
		return ds;
	}

	public void layout() {
		updateHeaderStyle();
		// The header is the font height plus 4 px, or 0 with no header.
		hdrHeight = (headerStyle == NONE)? 0 : getFontMetrics(hdrFont).getHeight() + 4;
		content.layout();
		contHeight = ((TableContent)content).getRowsHeight();
		
		int contWidth = 0;
		for (int i = 0; i < columnCount; i++) {
			// The content width counts sizes only; fills are added afterwards by doFills, after
			// the base layout.
			contWidth += getColumn(i).size;
		}
		
		super.contWidth = contWidth;
		super.layout();
		if (fillColumn >= 0 && fillColumn < columnCount) {
			((TableContent)content).doFills();
		}
		
		// Unless headers are plain, the vertical scrollbar is moved: below the header when there
		// is a corner, otherwise stretched up over the header area.
		if (headerStyle != PLAIN && vert != null) {
			if (corner) {
				vert.setBounds(vert.x, hdrHeight, vert.width, vert.height);
			}
			else {
				vert.setBounds(vert.x, 0, vert.width, vert.height + vert.y);
			}
		}
	}

	public void paramString(StringBuffer buf) {
		super.paramString(buf);
		buf.append( ",columnCount=" );
		buf.append( getColumnCount() );
		buf.append( ",rowCount=" );
		buf.append( getRowCount() );
	}

	/**
	 * Returns the column index of the given one.  Should rarely be necessary, but might be useful if columns are reorderable and you are not sure what column a particular index refers to.
	 */
	public int getColumnIndex(int displayIndex) { return columnMap[displayIndex]; }
	public static Options getHeaderStyleOptions() { return headerStyleOptions; }
	public static Options getSortModeOptions() { return sortModeOptions; }

	public Font getHdrFont() { return hdrFont; }
	public void setHdrFont(Font hdrFont) {
		if (hdrFont != null && !hdrFont.equals(this.hdrFont)) {
			this.hdrFont = hdrFont;
			invalidate();
			repaint();
		}
	}

	/**
	 * Returns a Vector of the TableRows which are currently selected.
	 */
	public Vector getSelectedRows() {
		Vector vector = new Vector();
		for (int i = 0; i < selectedRows.length; i++) {
			vector.addElement(getRow(selectedRows[i]));
		}
		return vector;
	}

	/**
	 * Takes no focus with selection off, when disabled, or when there are no rows.
	 */
	public boolean focusInterest() {
		if (selectMode == NONE || disabled || getRowCount() <= 0) {
			return false;
		}
		return true;
	}

	public String getColumnLabelAt(int columnPosition){
		if (columnPosition >= columnCount || columnPosition < 0) {
			paramError("getColumnLabelAt(int)","column index out of range");
			return null;
		}
		return getColumn(columnPosition).label;
	}

	public void setColumnLabelAt(String label, int column){
		if (column >= columnCount || column < 0) {
			paramError("setColumnLabelAt(String,int)","column index out of range");
			return;
		}
		if(label == null){
			label = "";
		}
		if(!label.equals(getColumn(column).label)){
			(getColumn(column)).label = label;
			repaint();
		}
	}

	protected ScrollbarWidget newScrollbar(int orientation) {
		ScrollbarWidget sb = super.newScrollbar(orientation);
		sb.setFilled(fillMode == SCROLLBAR || fillMode == 26);
		return sb;
	}

	/* serialize */

	public void getProperties(PropertyList p) {
		super.getProperties(p);
		p.setFont("hdrfont", hdrFont, defaultHdrFont);
		p.setBoolean("fillHeaders", fillHeaders, false);
		p.setOption("headerStyle", headerStyleOptions, headerStyle, RAISED);
		p.setOption("selectMode", selectModeOptions, selectMode, EXCLUSIVE);
		p.setBoolean("selectOnWidget", selectOnWidget, false);
		p.setObjectArray("rowArray", rowCount, rows);
		p.setObjectArray("columnArray", columnCount, columns);
		
		// Only the used slots of each map are written; setProperties reads back as many ints as
		// the row and column counts say.
		FastOutputStream colMapOS = new FastOutputStream();
		for(int i = 0; i < columnCount; i++){
			colMapOS.writeInt(columnMap[i]);
		}
		p.setByteArray("columnMap", colMapOS.getByteArray(), null);
		
		FastOutputStream rowMapOS = new FastOutputStream();
		for(int i = 0; i < rowCount; i++){
			rowMapOS.writeInt(rowMap[i]);
		}
		p.setByteArray("rowMap", rowMapOS.getByteArray(), null);

		p.setString("columns", getColumnHeaders(), "");
		p.setBoolean("columnDrag", columnDrag, true);
		p.setBoolean("columnLine", columnLine, false);
		p.setBoolean("columnResize", columnResize, true);
		p.setInteger("rowPadding", rowPadding, 4);
		p.setInteger("colPadding", colPadding, 4);
		p.setBoolean("outlineHighlight", outlineHighlight, false);
		p.setBoolean("sizeToCell", sizeToCell, false);
		p.setOption("sortMode", sortModeOptions, sortMode, BOTH);
		p.setBoolean("unsort", unsort, true);
		p.setBoolean("sortSymbol", sortSymbol, true);
		p.setInteger("fillColumn", fillColumn, -1);
	}

	public void setProperties(PropertyList p) {
		super.setProperties(p);
		hdrFont = p.getFont("hdrfont", defaultHdrFont);
		fillHeaders = p.getBoolean("fillHeaders", false);
		headerStyle = p.getOption("headerStyle", headerStyleOptions, RAISED);

		// Older data may carry colHeaders. It takes over only when headerStyle is still the
		// default, raised (4).
		int colHeaders = p.getOption("colHeaders", headerStyleOptions, RAISED);
		if (headerStyle == RAISED && colHeaders != RAISED) {
			headerStyle = colHeaders;
		}
		// All three header fields are made equal so updateHeaderStyle sees no pending change.
		oldHeaderStyle = this.colHeaders = headerStyle;

		Object[] rowobj = p.getObjectArray("rowArray", new TableRow[4]);
		// rows is sized exactly to the stored count, so the next insert grows it.
		this.rows = new TableRow[rowobj.length];
		this.rowCount = rowobj.length;
		System.arraycopy(rowobj, 0, this.rows, 0, rowobj.length);
		
		Object[] colobj = p.getObjectArray("columnArray", new TableColumn[4]);
		this.columns = new TableColumn[colobj.length];
		this.columnCount = colobj.length;
		System.arraycopy(colobj, 0, this.columns, 0, colobj.length);
		
		// Each map is read as columnCount or rowCount 4-byte ints, matching what getProperties
		// writes, so both counts must be set before this.
		columnMap = new int[columnCount];
		byte[] columnMapData = p.getByteArray("columnMap", null);
		FastInputStream colMapIn = new FastInputStream(columnMapData);
		for(int i = 0; i < columnCount; i++){
			columnMap[i] = colMapIn.readInt();
		}
		rowMap = new int[rowCount];
		byte[] rowMapData = p.getByteArray("rowMap", null);
		FastInputStream rowMapIn = new FastInputStream(rowMapData);
		for(int i = 0; i < rowCount; i++){
			rowMap[i] = rowMapIn.readInt();
		}
		
		// Restored widget cells become content children again; cells past the column count are not
		// added.
		if(addRemoveWidgets){
			for (int i = 0; i < rowCount; i++) {
				Vector cElements = rows[i].data;
				int size = Math.min(columnCount, cElements.size());
				for (int j = 0; j < size; j++) {
					Object obj = cElements.elementAt(j);
					if(obj != null && obj instanceof Widget){
						content.add((Widget)obj);
					}
				}
			}
		}

		// An older boolean exclusive=false means multiple selection and overrides selectMode.
		if (!p.getBoolean("exclusive", true)) {
			setSelectMode(MULTIPLE);
		}
		else {
			setSelectMode(p.getOption("selectMode", selectModeOptions, EXCLUSIVE));
		}
		selectOnWidget = p.getBoolean("selectOnWidget", false);

		// This runs after the columns are restored, so it relabels and resizes them instead of
		// creating new ones.
		setColumnHeaders(p.getString("columns", ""));
		columnDrag = p.getBoolean("columnDrag", true);
		columnLine = p.getBoolean("columnLine", false);
		columnResize = p.getBoolean("columnResize", true);
		rowPadding = p.getInteger("rowPadding", 4);
		colPadding = p.getInteger("colPadding", 4);
		sizeToCell = p.getBoolean("sizeToCell", false);
		setOutlineHighlight(p.getBoolean("outlineHighlight", false));
		setSortMode(p.getOption("sortMode", sortModeOptions, BOTH));
		unsort = p.getBoolean("unsort", true);
		sortSymbol = p.getBoolean("sortSymbol", true);
		// setFillColumn ignores values at or above columnCount, so it must follow the column
		// restore.
		setFillColumn(p.getInteger("fillColumn", -1));
		       
		// A non-empty table comes back with actual row 0 selected and display row 0 current.
		if (rowCount > 0) {
			selectRowAt(0);
			currentRowIndex = 0;
		}
		
		invalidate();
		repaint();
		content.repaint();
	}	

	protected void debugPrint(Object msg){
		System.out.println(msg);
	}

	/**
	 * Returns whether the given row is selected.
	 */
	public boolean rowIsSelected(TableRow row) {
		if (row == null) {
			paramError( "rowIsSelected(TableRow)", "null object specified" );
			return false;
		}
		return rowIsSelectedAt(getRowIndex(row.displayIndex));
	}

	/**
	 * Returns an integer representing the spacing between each row (horizontally).
	 */
	public int getRowPadding() { return rowPadding; }
	/**
	 * Sets the spacing between each row (horizontally).
	 */
	public void setRowPadding(int rowPadding){
		rowPadding = Math.max(0, rowPadding);
		if (rowPadding != this.rowPadding) {
			this.rowPadding = rowPadding;
			invalidate();
			repaint();
			content.repaint();
		}
	}

	/**
	 * Returns an integer representing the spacing between each column vertically in a row.
	 */
	public int getColPadding() { return colPadding; }
	/**
	 * Sets the spacing between each column vertically in a row.
	 */
	public void setColPadding(int colPadding){
		colPadding = Math.max(0, colPadding);
		if (colPadding != this.colPadding) {
			this.colPadding = colPadding;
			invalidate();
			repaint();
			content.repaint();
		}
	}
	
	/**
	 * Switch the two columns at the given positions.  A position is the same as an index before any columns are reordered (with moveColumn(int,int) or switchColumns(int,int)).
	 */
	public void switchColumns(int columnPosition, int columnPosition2) {
		if (columnPosition < 0 || columnPosition >= columnCount) {
			paramError( "switchColumns(int,int)", "columnPosition " + columnPosition + " does not exist" );
			return;
		}
		else if (columnPosition2 < 0 || columnPosition2 >= columnCount) {
			paramError( "switchColumns(int,int)", "columnPosition " + columnPosition2 + " does not exist" );
			return;
		}
		else {
			// Working from the lower to the upper display position lets the loop below shift every
			// column between them, including the one that moved up.
			int columnPos = Math.min(columnPosition, columnPosition2);
			int columnPos2 = Math.max(columnPosition, columnPosition2);
			int col = getColumnIndex(columnPos);
			int col2 = getColumnIndex(columnPos2);
			
			TableColumn column = getColumn(col);
			TableColumn column2 = getColumn(col2);
			
			int dispTmp = column.displayIndex;
			column.displayIndex = column2.displayIndex;
			column2.displayIndex = dispTmp;

			// Each column's new display slot points back to its own actual index.
			columnMap[column.displayIndex] = col;
			columnMap[column2.displayIndex] = col2;
					
			int tmp = column.pos;
			column.pos = column2.pos;
			column2.pos = tmp;
			
			// Worked example: A is 10 px wide at pos 0 and B is 30 px wide at pos 10. After the
			// swap, B is at 0 and A at 10, and widthDiff is 20, so A, now at display 1, moves to
			// 30.
			int widthDiff = (column2.size + column2.fill) - (column.size + column.fill);
			for (int i = columnPos + 1; i <= columnPos2; i++) {
				getColumn(getColumnIndex(i)).pos += widthDiff;
			}

			invalidate();
			repaint();
		}
	}

	/**
	 * Whether lines are drawn around the columns.
	 */
	public boolean getColumnLine() { return columnLine; }
	/**
	 * Sets whether to draw lines around the columns.
	 */
	public void setColumnLine(boolean columnLine) {
		if (this.columnLine != columnLine) {
			this.columnLine = columnLine;
			content.repaint();
		}
	}

	/**
	 * Returns the sort direction of the currently sorted column, as set by sortOnColumn(TableColumn,int) or sortOnColumnAt(int,int).
	 */
	public int getSortMethod() { return sortMethod; }

	/**
	 * Remove the given row, if it is contained in the widget.  This method is a conveince to removeRowAt(int), and instead takes a reference to a TableRow object.
	 */
	public synchronized void removeRow(TableRow row) {
		if (row == null) {
			paramError( "removeRow(row)", "null row specified" );
			return;
		}

		// deselect if necessary
		if (rowIsSelected(row)) {
			deselectRow(row);
		}

		// remove row from the array of rows
		int rowIndex = getRowIndex(row.displayIndex);
					
		System.arraycopy(rows, rowIndex + 1, rows, rowIndex, rowCount - rowIndex - 1);
		rowCount--;
		rows[rowCount] = null;

		// Keeps the current display index inside the shorter table; it becomes -1 when the only
		// row goes.
		if (currentRowIndex >= rowCount) {
			currentRowIndex--;
		}

		// fix row mapping (move down)
		if (row.displayIndex != rowCount) {
			System.arraycopy(rowMap, row.displayIndex + 1, rowMap, row.displayIndex, rowCount - row.displayIndex);
		}

		// fix row mapping (shift)
		for (int i = 0; i < rowCount; i++) {
			if (rowMap[i] > rowIndex) {
				rowMap[i]--;
			}
		}

		// fix selected actual indices (shift)
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] > rowIndex) {
				selectedRows[i]--;
			}
		}

		// fix positions
		int dh = row.size + row.fill;
		for (int i = rowCount - 1; i >= row.displayIndex; i--) {
			TableRow rw = getRow(getRowIndex(i));
			rw.pos -= dh;
			rw.displayIndex--;
		}
		
		if(addRemoveWidgets){
			Vector cElements = row.data;
			for (int i = 0; i < cElements.size(); i++) {
				Object obj = cElements.elementAt(i);
				if(obj != null && obj instanceof Widget){
					content.remove((Widget)obj);
				}
			}
		}
		
		invalidate();
		repaint();
		content.repaint();
	}

	/**
	 * If the row specified is visible, this method positions the focus (viewport) directly on the specified row.<br>
	 * See: focusContent(int, int, int, int)
	 */
	public void focusAtRow(int row) {
		if (row < 0 || row >= rowCount) {
			paramError( "focusAtRow(int)", "invalid row index specified" );
			return;
		}

		// Validates first so row positions are current. This takes an actual index, unlike
		// focusAtRowDisplay.
		validate();
		TableRow r = getRow(row);
		focusContent(-content.tx, r.pos, 1,  r.size + 2);
	}

	/**
	 * Remove the row at the given index, if it is contained in the widget.
	 */
	public void removeRowAt(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			paramError( "removeRowAt(int)", "row index " + rowIndex + " does not exist" );
			return;
		}

		removeRow(getRow(rowIndex));
	}
	
	public int getColumnCount() {
		return columnCount;
	}
	
	public void scrollContent(int dx, int dy) {
		super.scrollContent(dx, dy);
		
		// The header follows horizontal scrolling, so its strip is repainted.
		if (headerStyle != NONE) {
			this.repaint(0, 0, this.width, hdrHeight);
		}
	}

	public void paint(Graphics g, int x, int y, int w, int h) {
		updateHeaderStyle();
		super.paint(g, x, y, w, h);
		
		int i = 0;
		boolean pre_max = false;
		int contx = -content.tx;
		FontMetrics fm = g.getFontMetrics(hdrFont);
		
		// Everything below draws the header strip. There is nothing to do when there is no header
		// or the clip starts below it.
		if (headerStyle == NONE || y >= hdrHeight) {
			return;
		}
		
		// Plain headers span the whole widget. A fill column also stretches them when the content
		// is narrower than the widget.
		int finalWidth = (headerStyle == PLAIN) ? width : content.width;
		finalWidth = (fillColumn != -1 && content.width < width) ? width : finalWidth;
		
		if (fillHeaders) {
			g.setColor(background);
			g.fillRect(0, 0, finalWidth, hdrHeight);
		}
		
		g.setFont(hdrFont);
		int ascent = fm.getAscent();
		for (i = 0; i < columnCount; i++) {
			TableColumn column = getColumn(getColumnIndex(i));
			int columnPos = column.pos;
			int width = column.size + column.fill;
			int cx = content.tx + columnPos;
			// A column crossing the content's right edge is widened to finalWidth, so its header
			// reaches the end of the strip.
			if (cx + column.size > content.width) {
				width = finalWidth - columnPos - content.tx;
			}
			
			// don't clip or draw if column is not in view
			if (cx < -column.size) {
				continue;
			}
			
			Graphics g2d = g.create();
			try {
				g2d.clipRect(cx, 0, width + 1, hdrHeight);
				
				// draw the columns		
				boolean colDown = (down && i == downButton - 1); // dragging button with mouse
				if (headerStyle == OUTLINE && !colDown) {
					g2d.setColor(foreground);
					g2d.drawRect(columnPos - contx, 0, column.size + column.fill, hdrHeight + 1);
				}

				if (headerStyle == RAISED || colDown) {
					g2d.setColor(background);
					Bevel.drawBorder(g2d, columnPos - contx, 0, column.size + column.fill, hdrHeight + 1, !colDown);
				}
			
				// draw a dot border if column is being moved
				if (columnDrag && !colDown && i == moveColumn) {
					g.setColor(getFocusColor());
					Dash.drawFocusRect(g, columnPos - contx + 2, 2, column.size + column.fill - 4, hdrHeight - 3);
				}
			
				// draw the text
				g2d.setColor(foreground);
				// A pressed header draws its text 1 px down and right.
				int drop = (colDown) ? 1 : 0;
				int textX = columnPos + 5 - contx + drop;
				switch (column.align) {
					case CENTER: {  // center
						// There is a 5 px inset on each side. A 100 px column with a 40 px centred
						// label gives 5 + (100 - 10 - 40) / 2 = 30 px from the column's left.
						textX += (column.size + column.fill - 10 - fm.stringWidth(column.label)) / 2;
						break;
					}
					case RIGHT: {  // right
						textX += column.size + column.fill - 10 - fm.stringWidth(column.label);
						break;
					}
				}

				g2d.drawString(getKey(column.label), textX, ascent + drop + 3);

				// draw the sort direction arrow
				if (sortSymbol && getColumnIndex(i) == sortIndex) {
					// The arrow sits 10 px past the end of the label; right-aligned columns mirror
					// it to the left.
					int symbolX = columnPos + 15 - contx + fm.stringWidth(column.label);
					switch (column.align) {
						case CENTER:  // center
							symbolX += (column.size + column.fill - 10 - fm.stringWidth(column.label)) / 2;
							break;
						case RIGHT:  // right
							symbolX = columnPos + column.size + column.fill - (symbolX - columnPos);
							break;
					}

					// Keeps the arrow inside the border: 2 px for outline, 3 px for raised.
					int headerBorder = 0;
					if (headerStyle == OUTLINE) {
						headerBorder += 2;
					}
					else if (headerStyle == RAISED) {
						headerBorder += 3;
					}
				
					Graphics g2d2 = g2d.create();
					try {
						g2d2.clipRect(cx + headerBorder, 0, width + 1 - headerBorder * 2, hdrHeight);
						paintSortSymbol(g2d2, symbolX + drop, ascent - 1 + drop, (hdrHeight - 4) / 2, sortMethod);
					}
					finally {
						g2d2.dispose();
					}
				}
			}
			finally {
				g2d.dispose();
			}
			
			// The loop stops one column after the first column that reaches the content's right
			// edge.
			if (pre_max) {
				break;
			}
			if (cx + column.size >= content.width) {
				pre_max = true;
			}
		}
		
		// shouldn't paint if we are filling last column
		if ((headerStyle == RAISED || headerStyle == OUTLINE) && fillColumn == -1) {
			Graphics g2d = g.create();
			try {
				if (i == 0) {
					int borderWidth = content.width + ((vert == null) ? -1 : 10);
				
					g2d.clipRect(0, 0, content.width, hdrHeight);  // clip to front of header
					if (headerStyle == RAISED) {
						g2d.setColor(background);
						Bevel.drawBorder(g2d, 0, 0, borderWidth, hdrHeight + 1, true);
					}
					else {
						g2d.setColor(foreground);
						g2d.drawRect(0, 0, borderWidth, hdrHeight + 1);
					}
				}
				else if (i == columnCount) {
					TableColumn column = getColumn(getColumnIndex(i - 1));
					int columnPos = content.tx + column.pos;
					int borderWidth = content.width - columnPos - column.size;
					g2d.clipRect(columnPos + column.size, 0, borderWidth + 1, hdrHeight);  // clip to end of header
					borderWidth += (vert == null) ? -1 : 10;
					
					if (headerStyle == RAISED) {
						g2d.setColor(background);
						Bevel.drawBorder(g2d, columnPos + column.size, 0, borderWidth, hdrHeight + 1, true);
					}
					else {
						g2d.setColor(foreground);
						g2d.drawRect(columnPos + column.size, 0, borderWidth, hdrHeight + 1);
					}
				}
			}
			finally {
				g2d.dispose();
			}
		}
	}
	
	/**
	 * Returns the number of columns in this widget.
	 */
	public int columnCount() { return columnCount; }

	/**
	 * Returns the number of rows in this widget.
	 */
	public int rowCount() { return rowCount; }

	/**
	 * Move the column occurring at <i>fromColumnPosition</i> to displayed <i>toColumnPosition</i>.  This is used to reorder columns by dragging with the mouse, where the <i>displayIndex</i> of each column is updated.
	 */ 
	public void moveColumn(int fromColumnPosition, int toColumnPosition) {
		if (fromColumnPosition < 0 || fromColumnPosition >= columnCount) {
			paramError( "moveColumn(int,int)", "columnPosition " + fromColumnPosition + " does not exist" );
			return;
		}
		else if (toColumnPosition < 0 || toColumnPosition >= columnCount) {
			paramError( "switchColumns(int,int)", "columnPosition " + toColumnPosition + " does not exist" );
			return;
		}
		else {
			if (fromColumnPosition < toColumnPosition) {
				// Done as adjacent swaps so positions and maps stay consistent; moving from 1 to 3
				// swaps 1 with 2, then 2 with 3.
				for (int i = fromColumnPosition; i <= toColumnPosition - 1; i++) {
					switchColumns(i, i + 1);
				}
			}
			else if (fromColumnPosition > toColumnPosition) {
				for (int i = fromColumnPosition; i > toColumnPosition; i--) {
					switchColumns(i, i - 1);
				}
			}
		}
	}
	
	public void setFillColumn(int fillColumn) {
		// High out-of-range values are ignored and negative values turn the fill off. Existing
		// fills are reset in either case.
		if (fillColumn >= columnCount) {
			return;
		}

		resetFills();
		this.fillColumn = fillColumn;
	}
	
	/**
	 * Add a blank column.
	 */
	public void addColumn() {
		addColumn(null);
	}
	
	/**
	 * Add a column to this widget with the given label.
	 */
	public void addColumn(String label) {
		insertColumnAt(label, getColumnCount());
	}

	/**
	 * Add a column to this widget with the given label and column size.
	 */
	public void addColumn(String label, int width) {
		insertColumnAt(label, getColumnCount(), width);
	}
	
	/**
	 * Sort the given column. Sort methods are ascending or descending.  This method is a conveince to sortOnColumnAt(int,int), and instead takes a reference to a TableColumn object.
	 */
	public void sortOnColumn(TableColumn column, int sortMethod) {
		if (column == null) {
			paramError("sortOnColumn(TableColumn)", "null column specified");
			return;
		}

		sortOnColumnAt(getColumnIndex(column.displayIndex), sortMethod);
	}
	
	/**
	 * Returns the headers of this widget as a comma separated string, with names followed by their widths if these differ from the label width (e.g. thisisnamed,thisisanothername/20).  A "/" in a name is written as "//".
	 */
	public String getColumnHeaders() {
		// Headers are written as label/width, and the width is left out when it equals the label
		// width plus 10. A "/" in a label is doubled: "a/b" at 40 px gives "a//b/40".
		FontMetrics fm = getFontMetrics(hdrFont);
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0, size = getColumnCount(); i < size; i++) {
			if (i > 0) {
				sb.append(',');
			}
			TableColumn column = getColumn(i);
			int pixelWidth = fm.stringWidth(column.label) + 10;
			String label = new String(column.label);
			
			int start = label.indexOf("/", 0);
			while (start >= 0) {
				StringBuffer sb2 = new StringBuffer();
				sb2.append(label.substring(0, start));
				sb2.append("//");
				sb2.append(label.substring(start + 1, label.length()));
				label = sb2.toString();
				start = label.indexOf("/", start + 2);
			}
			sb.append(label);
			if (column.size != pixelWidth) {  // append width if it differs from the label width
				sb.append('/');
				sb.append(column.size);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Set the TableColumns corresponding to a comma separated String, where each header contains an optional size value. <br>
	 * The widget will automatically remove columns if necessary, depending on what currently exists contained in this widget.  If, for example, there are 10 column headers and you call <i>setColumnHeaders</i>("name,date,size"), the last 7 columns will be removed, including any data filed under them.
	 */
	public synchronized void setColumnHeaders(String headers) {
		if (headers == null) {
			paramError("setColumnHeaders(String)", "null string specified");
			return;
		}
		
		if (headers.length() > 0) {
			FontMetrics fm = getFontMetrics(hdrFont);
			// StringTokenizer skips empty tokens, so "a,,b" makes two columns.
			StringTokenizer st = new StringTokenizer(headers, ",");
							
			int i;
			for (i = 0; st.hasMoreTokens(); i++) {
				TableColumn column = (i < columnCount) ? getColumn(i) : null;
				String name = st.nextToken();
				int pixelWidth = 0;
				int offset = 0;
								
				// Turns "//" back into "/". offset marks the position just past the last unescaped
				// slash, so that slash is not mistaken for the width separator.
				int start = name.indexOf("//", 0);  // see if there's an actual "/", two is the escape sequence
				while (start >= 0) {
					StringBuffer newName = new StringBuffer();
					newName.append(name.substring(0, start));
					newName.append('/');
					newName.append(name.substring(start + 2, name.length()));
					name = newName.toString();
					offset = start + 1;
					start = name.indexOf("//", offset);
				}
								
				pixelWidth = fm.stringWidth(name) + 10;
								
				// check to see if a width was specified (if '/' is found), if NaN, set equal to width of name column itself
				int slash = name.indexOf('/', offset);
				if (slash >= 0) {
					String sWidthValue = name.substring(slash + 1);
					if (sWidthValue.length() > 0) {
						try {
							pixelWidth = Integer.parseInt(sWidthValue);
						}
						catch (NumberFormatException nfe) {
							pixelWidth = fm.stringWidth(name.substring(0, slash)) + 10;
						}
					}
					else {
						pixelWidth = fm.stringWidth(name.substring(0, slash)) + 10;
					}
					name = name.substring(0, slash);
				}
			
				if (column != null) {
					column.label = name;
					// Existing columns keep their cells and only change label and width. The width
					// is at least 1 here, and setColumnWidth then raises it to 2.
					changeColumnWidth(i, Math.max(1, pixelWidth) - column.size);
				}
				else {
					addColumn(name, pixelWidth);
				}
			}

			// remove leftover columns
			for(int y = columnCount - 1; y >= i; y--) {
				removeColumnAt(y);
			}

			invalidate();
			repaint();
			content.repaint();
		}
		else {
			// An empty string removes all columns and, with them, all rows.
			removeAllColumns();
		}
	}

	/**
	 * Returns <b>true</b> if column labels are filled against the background with the <i>background</i> color.  Default is <b>false</b>.
	 */
	public boolean getFillHeaders() { return fillHeaders; }

	/**
	 * Sets whether column labels are filled against the background with the <i>background</i> color.  Default is <b>false</b>.
	 */	
	public void setFillHeaders(boolean fillHeaders) {
		if (this.fillHeaders != fillHeaders) {
			this.fillHeaders = fillHeaders;
			repaint();
		}
	}

	protected String getColString() {
		String str = "";
		for (int i = 0; i < this.columnCount; i++) {
			str += (getColumn(i)).toString() + "\n";
		}
		return str;
	}

	/**
	 * Returns the actual index of the column currently being sorted.
	 */
	public int getSortIndex() { return sortIndex; }

	/**
	 * Retrieves the row index of a row at a particular display index.
	 */
	public int getRowIndex(int displayIndex) {
		// Out of range reports an error and returns the argument unchanged, so callers get back an
		// index that is still out of range.
		if (displayIndex < 0 || displayIndex >= rowCount) {
			paramError("getRowIndex(int)", "displayIndex " + displayIndex + " out of range");
			return displayIndex;
		}
		
		return rowMap[displayIndex];
	}

	/**
	 * Returns <b>true</b> if the row at the given index is selected, otherwise it returns <b>false</b>.
	 */
	public boolean rowIsSelectedAt(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			paramError("rowIsSelectedAt(int)", "row index " + rowIndex + " out of range");
			return false;
		}

		boolean isSelected = false;
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] == rowIndex) {
				isSelected = true;
				break;								
			}
		}
		return isSelected;
	}

	/**
	 * Set the rows of this widget corresponding to an array of Vector objects.  If you wish to set the rows individually and/or to point to a specific TableRow, see insertRowAt(TableRow,int).
	 */
	public void setRows(Vector[] cData) {
		TableRow[] rowData = new TableRow[cData.length];
		for (int i = 0; i < cData.length; i++) {
			TableRow row = new TableRow();
			row.data = cData[i];
			rowData[i] = row;
		}
		
		setRows(rowData);
	}

	/**
	 * Sets the rows of this widget with an array of TableRow objects.
	 */
	public void setRows(TableRow[] rowData) {
		// Clearing first also removes every content child when addRemoveWidgets is set.
		removeAllRows();

		// The given array itself becomes rows. Its length is the row count, and display order
		// starts equal to actual order.
		this.rows = rowData;
		this.rowMap = new int[rowData.length];
		for (int i = 0; i < rowData.length; i++) {
			this.rowMap[i] = i;
			rowData[i].displayIndex = i;

			if(addRemoveWidgets){
				Vector cElements = rowData[i].data;
				for (int j = 0; j < cElements.size(); j++) {
					Object obj = cElements.elementAt(j);
					if(obj != null && obj instanceof Widget){
						content.add((Widget)obj);
					}
				}
			}
		}

		this.rowCount = rowData.length;
		// An active sort is reapplied to the new rows.
		if (sortIndex >= 0) {
			sortOnColumnAt(sortIndex, sortMethod);
		}
		
		invalidate();
		repaint();
	}

	/**
	 * Remove all rows in this widget (but not columns).
	 */
	public void removeAllRows() {
		// Scrolls back to the top-left before the rows go.
		focusContent(0, 0, 1, 1);
		rows = new TableRow[4];
		rowCount = 0;
		currentRowIndex = -1;

		rowMap = new int[4];
		selectedRows = new int[0];
		
		if (addRemoveWidgets) {
			content.removeAll();
		}
				
		invalidate();
		repaint();
		content.repaint();
	}

	public int getNewContentWidth() {
		int pixels = 0;
		for (int i = 0; i < columnCount; i++) {
			pixels += getColumn(i).size;
		}
		return pixels;
	}

	public int columnsWidth() {
		int pixels = 0;
		for (int i = 0; i < columnCount; i++) {
			pixels += getColumn(i).size;
		}
		return pixels;
	}

	/**
	 * Returns the header style.
	 */
	public int getHeaderStyle() {
		updateHeaderStyle();
		return headerStyle;
	}

	/**
	 * Update the style property of the headers.  <i>style</i> may be none, plain, outline or raised (see headerStyleOptions).
	 */
	public void setHeaderStyle(int headerStyle) {
		if (headerStyle != this.headerStyle) {
			this.headerStyle = headerStyle;
			layout();
		}
	}

	/**
	 * Whether an Event is within the headers.
	 * @param   event the Event to investigate.
	 */
	protected boolean eventInHeader(Event event) {
		if (getColumnCount() == 0) {
			return false;
		}
		
		TableColumn column = getColumn(getColumnIndex(columnCount - 1));
		// The header area runs up to 5 px past the last column's right edge so that border can be
		// grabbed, but never past the content width; y = 0 is outside it.
		int absX = Math.min(content.tx + column.pos + column.size + column.fill + 5, content.width);
		if (event.y <= 0 || event.y > hdrHeight || event.x < 0 || event.x > absX) {
			return false;
		}
		return true;
	}

	/**
	 * Add a blank row (empty vector for cells) to the bottom of the widget.
	 */
	public void addRow() {
		addRow(new Vector());
	}
	
	/**
	 * Add a row (onto the end) to the widget with the given Vector of cell objects.
	 */
	public void addRow(Vector cellObjects) {
		insertRowAt(cellObjects, getRowCount());
	}

	/**
	 * Add the given TableRow to the row at the bottom of this widget.  This method is equivalent to call insertRowAt(row, getRowCount());
	 */
	public void addRow(TableRow row) {
		insertRowAt(row, getRowCount());
	}

	/**
	 * Insert a row at a given display index, with the given Vector of cell objects.
	 */
	public void insertRowAt(Vector cellObjects, int displayIndex) {
		insertRowAt(new TableRow("", 0, 0, displayIndex, cellObjects), displayIndex);
	}

	/**
	 * Insert a given TableRow at a display index.  If <i>row</i> is null, an empty row is inserted.
	 */
	public synchronized void insertRowAt(TableRow row, int displayIndex) {
		if (displayIndex < 0 || displayIndex > rowCount) {
			paramError("insertRowAt(TableRow,int)", "invalid rownumber specified");
			return;
		}

		// expand rows and rowMap arrays if necessary
		if (rowCount + 1 >= this.rows.length) {
			TableRow[] newarray = new TableRow[Math.max(rowCount * 2, 4)];
			System.arraycopy(rows, 0, newarray, 0, rowCount);
			rows = newarray;

			int[] newarray2 = new int[Math.max(rowCount * 2, 4)];
			System.arraycopy(rowMap, 0, newarray2, 0, rowCount);
			rowMap = newarray2;
		}

		// make room for the new row
		System.arraycopy(rows, displayIndex, rows, displayIndex + 1, rowCount - displayIndex);
		
		if (row == null) {
			row = new TableRow("", 0, 0, displayIndex, null);
		}
		else {
			row.displayIndex = displayIndex;
		}
		rows[displayIndex] = row;

		// insert row mapping
		System.arraycopy(rowMap, displayIndex, rowMap, displayIndex + 1, rowCount - displayIndex);
		// The new row is stored at actual index displayIndex and shown at the same display
		// position. Every other mapped actual index at or past it moves up one because rows was
		// shifted. Example: rowMap {1,0} with an insert at 1 becomes {2,1,0}.
		rowMap[displayIndex] = displayIndex;
		
		// fix display ID shifting
		for (int i = 0; i <= rowCount; i++) {
			if (i != displayIndex && rowMap[i] >= displayIndex) {
				rowMap[i]++;
			}
		}

		rowCount++;

		// shift display indexes of the following rows
		for (int i = rowCount - 1; i > displayIndex; i--) {
			TableRow rw = getRow(getRowIndex(i));
			rw.displayIndex++;
		}

		// sort the new row set
		if (sortIndex >= 0) {
			sortOnColumnAt(sortIndex, sortMethod);
		}
		
		// Cells holding widgets are added to content as children; other cells are left as plain
		// data.
		if(addRemoveWidgets){
			Vector cElements = row.data;
			for (int i = 0; i < cElements.size(); i++) {
				Object obj = cElements.elementAt(i);
				if(obj != null && obj instanceof Widget){
					content.add((Widget)obj);
				}
			}
		}

		invalidate();
		repaint();
		content.repaint();
	}

	/**
	 * Deselect the row at the given index, if selected.
	 */
	public void deselectRowAt(int index) {
		if (index < 0 || index >= rowCount) {
			paramError("deselectRow(int)", "row index " + index + " out of range");
			return;
		}

		int p = 0;
		for (; p < selectedRows.length; p++) {
			if (selectedRows[p] == index) {
				break;
			}
		}
				
		// When the index is found, the array is rebuilt without it; otherwise the selection is
		// unchanged.
		if (p < selectedRows.length) {
			int[] newrows = new int[selectedRows.length - 1];
			System.arraycopy(selectedRows, 0, newrows, 0, p);
			System.arraycopy(selectedRows, p + 1, newrows, p, selectedRows.length - p - 1);
			selectedRows = newrows;
			content.repaint();
		}
	}

	/**
	 * Errors are only printed. Callers then return null, -1 or false, or do nothing.
	 */
	protected void paramError(String methodName) {
		System.out.println("ERROR: " + methodName + " - incorrect parameters");
	}
	
	protected void paramError(String methodName, String description) {
		System.out.print("ERROR: " + methodName + " - incorrect parameters");
		System.out.println(", " + description);
	}

	/**
	 * Whether to outline the active row in the TableWidget when it does not contain the input focus.
	 */
	public boolean getOutlineHighlight() {
		return outlineHighlight;
	}
	
	/**
	 * Sets whether to outline the active row in the TableWidget when it does not contain the input focus.  Default is <b>false</b>.
	 */	
	public void setOutlineHighlight(boolean outlineHighlight){
		this.outlineHighlight = outlineHighlight;
	}
	
	/**
	 * Remove all columns in this widget.
	 */
	public void removeAllColumns() {
		this.columns = new TableColumn[4];
		this.columnCount = 0;
		this.columnMap = new int[4];
		// Rows are dropped too, and any sort is cleared.
		removeAllRows();
		unSort();

		repaint();
	}

	/**
	 * Add a column at the specified position (0 == front), and attempt to size it according to necessity.  The <i>label</i> may be null.
	 */
	public void insertColumnAt(String label, int columnPosition) {
		int width = 20;
		if (label != null) {
			width = getFontMetrics(hdrFont).stringWidth(label) + 10;
		}
		insertColumnAt(label, columnPosition, width);
	}
		
	/**
	 * Add a column at the specified position (0 == front).  The <i>label</i> may be null.
	 */
	public synchronized void insertColumnAt(String label, int columnPosition, int columnWidth) {
		if (columnPosition > columnCount || columnPosition < 0 || columnWidth < 0) {
			paramError("insertColumnAt(String,int,int)");
			return;
		}
		
		if (label == null) {
			label = "";
		}
		
		// The new column takes the pixel offset of the column now at its display position, or the
		// end of all columns when it is appended; later columns are pushed right below.
		int pos = getNewContentWidth();
		if (columnPosition <= getColumnCount() - 1) {
			pos = getColumn(getColumnIndex(columnPosition)).pos;
		}
			
		// expand columns and columnMap arrays if necessary
		if (columnCount + 1 >= this.columns.length) {
			TableColumn[] newarray = new TableColumn[Math.max(columnCount * 2, 4)];
			System.arraycopy(columns, 0, newarray, 0, columnCount);
			columns = newarray;

			int[] newarray2 = new int[Math.max(columnCount * 2, 4)];
			System.arraycopy(columnMap, 0, newarray2, 0, columnCount);
			columnMap = newarray2;
		}

		// make room for the new column
		System.arraycopy(columns, columnPosition, columns, columnPosition + 1, columnCount - columnPosition);
		columns[columnPosition] = new TableColumn(label, pos, columnWidth, columnPosition);
		columnCount++;

		// insert column mapping
		System.arraycopy(columnMap, columnPosition, columnMap, columnPosition + 1, columnCount - columnPosition);
		columnMap[columnPosition] = columnPosition;

		// fix display columnPosition shifting
		for (int i = 0; i < columnCount; i++) {
			if (i != columnPosition && columnMap[i] >= columnPosition) {
				columnMap[i]++;
			}
		}

		// fix positions
		for (int i = columnCount - 1; i > columnPosition; i--) {
			getColumn(getColumnIndex(i)).pos += columnWidth;
			getColumn(getColumnIndex(i)).displayIndex++;
		}

		// add an element to each row if necessary
		if (columnPosition + 1 < columnCount) {
			for (int i = 0; i < rowCount; i++) {
				Vector cElements = getRowData(i);
				// add cell link points up to the front of the row
				for (int j = cElements.size(); j < columnPosition; j++) {
					cElements.addElement(null);
				}
				cElements.insertElementAt(null, columnPosition);
			}
		}

		invalidate();
		repaint();
	}

	/**
	 * Returns the selection mode.  It may be none, exclusive or multiple (see selectModeOptions).  Multiple selection allows for multiple rows to be selected.
	 */
	public int getSelectMode() { return selectMode; }
	public static Options getSelectModeOptions() { return selectModeOptions; }
	public void setSelectMode(int selectMode) {
		if (this.selectMode != selectMode) {
			this.selectMode = selectMode;
			switch (selectMode) {
				case NONE:  // none
					deselectAllRows();
					break;
				// Entering exclusive mode leaves only the current row selected; switching to
				// multiple keeps the selection.
				case EXCLUSIVE:  // exclusive
					if (currentRowIndex >= 0) {
						selectRowAt(getRowIndex(currentRowIndex));
					}
					break;
			}
		}
	}

	/**
	 * Whether to unsort when the header sort order reaches the end of the sequence (as specified by the sortMode).
	 */
	public boolean getUnsort() { return unsort; }

	/**
	 * Set whether to unsort when the header sort order reaches the end of the sequence (as specified by the sortMode).
	 */
	public void setUnsort(boolean unsort) {
		this.unsort = unsort;
	}

	/**
	 * Retrieves a Vector of the cells of the column at the given index, one for each row.
	 */
	public Vector getColumnData(int columnPosition) {
		if (columnPosition < 0 || columnPosition >= columnCount) {
			paramError("getColumnData(int)", "column number " + columnPosition + " does not exist");
			return null;
		}

		Vector data = new Vector();
		for (int r = 0; r < rowCount; r++) {
			data.addElement(getCell(columnPosition, r));
		}

		return data;
	}
	
	public Object getValue() { return new Integer(getIntegerValue()); }
	public void setValue(Object obj) {
		if (obj instanceof Number) {
			setValue(((Number)obj).intValue());
		}
		else if (obj instanceof String) {
			// A non-numeric string throws NumberFormatException.
			setValue(Integer.parseInt((String)obj));
		}
		else if (obj instanceof TableRow) {
			this.selectRow((TableRow)obj);
		}
		else if (obj == null) {
			deselectAllRows();
		}
	}
	public void setValue(int index) {
		selectRowAt(index);
	}

	/**
	 * Returns the text alignment for the column at the specified position: left, right or center.
	 */
	public int getColumnAlignAt(int columnPosition){
		if (columnPosition >= columnCount || columnPosition < 0) {
			paramError("getColumnAlignAt(int)","column index out of range");
			return -1;
		}
		return getColumn(columnPosition).align;
	}

	/**
	 * Sets the text alignment for the column at the specified position.  Acceptable alignment values are left, right or center.
	 */
	public void setColumnAlignAt(int align, int columnPosition){
		// 11 = left, 12 = right, 10 = center
		if(align != LEFT && align != RIGHT && align != CENTER){
			paramError("setColumnAlignAt(int,int)","given alignment was not left, right or center");
			return;
		}
		if (columnPosition >= columnCount || columnPosition < 0) {
			paramError("setColumnAlignAt(int,int)","column index out of range");
			return;
		}
		if(getColumn(columnPosition).align != align){
			(getColumn(columnPosition)).align = align;
			repaint();
		}
	}

	protected String getColMappingString() {
		String colMappingStr = "display: ";
		for (int i = 0; i < this.columnCount; i++) {
			colMappingStr += String.valueOf(i) + " ";
		}
		colMappingStr += "\n actual: ";
		for (int i = 0; i < this.columnCount; i++) {
			int colIndex = getColumnIndex(i);
			String colIndexStr = String.valueOf(colIndex);
			if (colIndex == i) {
				colIndexStr = "-";
			}
			colMappingStr += colIndexStr + " ";
		}
		colMappingStr += "\n";
		return colMappingStr;
	}
	
	protected String getRowMappingString() {
		String rowMappingStr = "display: ";
		for (int i = 0; i < this.rowCount; i++) {
			rowMappingStr += String.valueOf(i) + " ";
		}
		rowMappingStr += "\n actual: ";
		for (int i = 0; i < this.rowCount; i++) {
			int rowIndex = getRowIndex(i);
			String rowIndexStr = String.valueOf(rowIndex);
			if (rowIndex == i) {
				rowIndexStr = "-";
			}
			rowMappingStr += rowIndexStr + " ";
		}
		rowMappingStr += "\n";
		return rowMappingStr;
	}

	public boolean getSelectOnWidget() { return this.selectOnWidget; }
	public void setSelectOnWidget(boolean selectOnWidget) {
		this.selectOnWidget = selectOnWidget;
	}
	
	public void setColumnWidth(int columnPosition, int columnWidth) {
		if (columnPosition >= columnCount || columnPosition < 0) {
			paramError("setColumnWidth(int,int)", "no column at position " + columnPosition);
			return;
		}
		
		// A column is never narrower than 2 px.
		columnWidth = Math.max(2, columnWidth);
		
		TableColumn column = getColumn(columnPosition);
		// A positive diff means the column shrank, and columns after it in display order move left
		// by that amount.
		int widthDiff = column.size - columnWidth;
		if (widthDiff != 0) {
			column.size = columnWidth;
			
			// move all others down
			for (int i = column.displayIndex + 1; i < columnCount; i++) {
				getColumn(getColumnIndex(i)).pos -= widthDiff;
			}
			
			invalidate();
			repaint();
		}
	}

	public void changeColumnWidth(int columnPosition, int columnWidthDelta) {
		if (columnPosition >= columnCount || columnPosition < 0) {
			paramError("changeColumnWidth(int,int)", columnPosition + " and " + columnWidthDelta);
			return;
		}
		setColumnWidth(columnPosition, getColumn(columnPosition).size + columnWidthDelta);
	}

	/**
	 * Returns the cell associated with the given column and row.
	 */
	 public Object getCell(int colIndex, int rowIndex) {
	 	if(colIndex < 0 || colIndex >= columnCount 
			|| rowIndex < 0 || rowIndex >= rowCount ){
			paramError("getCell(int,int)", "(colIndex, rowIndex) = (" + colIndex + "," + rowIndex + ") does not exist"); 
			return null;
		}
	 		 
		Vector cElements = getRowData(rowIndex);
		Object obj = (colIndex < cElements.size()) ? cElements.elementAt(colIndex) : null;
		
		return obj;
	 }
	
	/**
	 * Sets the cell associated with the given column and row.
	 */
	 public void setCell(Object obj, int colIndex, int rowIndex) {
	 	if(colIndex < 0 || colIndex >= columnCount 
			|| rowIndex < 0 || rowIndex >= rowCount ){
			paramError("setCell(int,int)", "(colIndex, rowIndex) = (" + colIndex + "," + rowIndex + ") does not exist"); 
			return;
		}
	 	
	 	Vector cElements = getRowData(rowIndex);
		
		int size = cElements.size();
		// Short rows are padded with nulls up to the target column.
		for(int i = size; i <= colIndex; i++){
			cElements.addElement(null);
		}
		
		// The replaced widget leaves content, and a new widget joins it.
		if(addRemoveWidgets){
			Object removeObj = cElements.elementAt(colIndex);
			if(removeObj != null && removeObj instanceof Widget){
				content.remove((Widget)removeObj);
			}
			if(obj instanceof Widget){
				content.add((Widget)obj);
			}
		}
		cElements.setElementAt(obj, colIndex);
		
		invalidate();
		repaint();
		content.repaint();
	}

	/**
	 * Posts an ACTION_EVENT carrying the row, then calls the overridable action() hook.
	 */
	public void action(int id, int row) {
		postEvent(new Event(this, Event.ACTION_EVENT, new Integer(row)));
		action();
	}
	public void action() {}
	
	public TableRow getRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			paramError("getRow(int)", "row number " + rowIndex + " does not exist");
			return null;
		}

		return rows[rowIndex];
	}

	/**
	 * Select the given row, adjusting for the selection mode.  This method is a conveience to selectRowAt(int), and instead takes a reference to a TableRow object.
	 */
	public void selectRow(TableRow row) {
		if (row == null) {
			paramError( "selectRow(TableRow)", "null object specified" );
			return;
		}

		selectRowAt(getRowIndex(row.displayIndex));
	}

	/**
	 * Select the row at an index, adjusting for the selection mode.
	 */
	public void selectRowAt(int index) {
		if (index >= 0 && index < rowCount) {
			// Exclusive and none modes clear the selection first; in none mode nothing is selected
			// afterwards.
			if (selectMode != MULTIPLE) {  // not multiple
				deselectAllRows();
			}
			
			if (selectMode != NONE && !rowIsSelectedAt(index)) {			
				// select the row
				int[] newrows = new int[selectedRows.length + 1];
				System.arraycopy(selectedRows, 0, newrows, 0, selectedRows.length);
				newrows[newrows.length - 1] = index;
				selectedRows = newrows;
				content.repaint();
			}
		}
		else {
			paramError("selectRow(int)", "row index " + index + " out of range");
			return;
		}
	}

	public boolean handleEvent(Event event) {
		switch (event.id) {
			case Event.MOUSE_DOWN: {
				if (disabled || !eventInHeader(event)) {
					break;
				}
				
				// something in the header was clicked
				if (event.target == this) {
					oldX = event.x;
					
					int column = findColumn(event.x);
					// event in a column
					if (column > 0) {
						downButton = column;
						down = true;
						repaint();
					}
					// event on a column border
					else if (column < 0 && columnResize) {
						downButton = column;
					}
				}
				break;
			}
			
			case Event.MOUSE_UP: {
				// A release only sorts when the press stayed on its own column without starting a
				// move and sorting is not turned off.
				if (downButton > 0 && down && moveColumn < 0 && sortMode != NONE) {
					// handle sorting: 49 = ascending, 50 = descending, 51 = both
					if (getColumnIndex(downButton - 1) == sortIndex) {
						if (sortMethod == ASCENDING) {
							if (sortMode == BOTH) {
								sortOnColumnAt(getColumnIndex(downButton - 1), DESCENDING);
							}
							else if (unsort) {
								unSort();
							}
						}
						else if (sortMethod == DESCENDING) {
							if (unsort) {
								unSort();
							}
							else if (sortMode == BOTH) {
								sortOnColumnAt(getColumnIndex(downButton - 1), ASCENDING);
							}
						}
						else {
							if (sortMode == DESCENDING) {
								sortOnColumnAt(getColumnIndex(downButton - 1), DESCENDING);
							}
							else {
								sortOnColumnAt(getColumnIndex(downButton - 1), ASCENDING);
							}
						}
					}
					else {
						if (sortMode == DESCENDING) {
							sortOnColumnAt(getColumnIndex(downButton - 1), DESCENDING);
						}
						else {
							sortOnColumnAt(getColumnIndex(downButton - 1), ASCENDING);
						}					
					}
				}
				// handle moving columns
				else if (columnDrag && downButton > 0 && moveColumn >= 0){
					moveColumn(downButton - 1, moveColumn);
				}
				
				if (downButton > 0) {
					downButton = 0;
					moveColumn = -1;
					repaint();
				}
				// handle autoscrolling
				else if (downButton < 0) {
					TableColumn column = getColumn(getColumnIndex(-downButton - 1));
					int cx = -content.tx;
					int cy = -content.ty;
					
					if (getContWidth() <= width) {
						focusContent(0, cy, 1, 1);
					}
					else if (column.pos + column.size < cx) {  // if too far left
						focusContent(column.pos + column.size - 1, cy,  column.pos + column.size, 1);
					}					
		            else if ((column.pos + column.size) > (cx + width)) {  // if too far right
						if (column.size <= width) {
							focusContent(column.pos, cy, column.size, 1);
						}
						else {
							cx = column.pos + column.size - content.width;
							focusContent(cx, cy, column.size, 1);
						}
		            }
					
					layout();
					downButton = 0;
					resetCursor();
				}
				
				break;
			}
			
			case Event.MOUSE_DRAG: {
				if (downButton > 0) { // down inside header				
					// Without column dragging, tracking continues only while the pointer stays on
					// the pressed column.
					if (eventInHeader(event) && (columnDrag || findColumn(event.x) - 1 == downButton - 1)) {
						int column = findColumn(event.x);
						
						// dragging inside the original column
						if (column == downButton) {
							if (!down || moveColumn >= 0) {
								down = true;
								moveColumn = -1;
								repaint();
							}
						}
						// new column found; changed columns
						else if (column > 0) {
							if (!down || moveColumn != column - 1) {
								moveColumn = column - 1;
								down = true;
								repaint();
							}
						}
						// drag outside of a column
						else {
							if (moveColumn >= 0) {
								moveColumn = -1;
								repaint();
							}
						}
					}					
					// event not in header, but still dragging
					else {
						// was down, but now;
						if (down) {
							down = false;
							moveColumn = -1;
							repaint();
						}
					}
				}
				// drag to resize a column
				else if (downButton < 0 && columnResize) {
					setCursor(Cursor.E_RESIZE_CURSOR);
					int n = -downButton - 1;				
					// changeColumnWidth and getColumn take actual indices, so the display position
					// is mapped first.
					changeColumnWidth(getColumnIndex(n), event.x - oldX);
					TableColumn column = getColumn(getColumnIndex(n));
					// Example: the column sits at its 2 px minimum with its right edge at 95, and
					// the pointer is dragged to 80. oldX becomes 95, so moving back right only
					// grows the column once the pointer passes its actual edge.
					oldX = Math.max(event.x, content.tx + column.pos + column.size + column.fill); // remember the farthest right-drag from the original click
				}
				
				break;
			}
			
			case Event.MOUSE_MOVE: {
				if (disabled || event.target != this || getPlayerPanel().editing() || !eventInHeader(event)) {
					break;
				}
				
				int column = findColumn(event.x);
				// moving over a column border
				if (column < 0 && columnResize) {
					setCursor(Cursor.E_RESIZE_CURSOR);
				}
				else {
					resetCursor();
				}
				
				break;
			}
			
			case Event.MOUSE_EXIT:
				if (downButton >= 0 && event.target == this) {
					resetCursor();
				}
				break;
			case Event.GOT_FOCUS:
				content.repaint();
				break;
			case Event.LOST_FOCUS:
				content.repaint();
				break;
			case Event.KEY_PRESS:
            // Enter fires action for the current display row and is consumed.
            if (event.key == '\n' && currentRowIndex >= 0) {
                action(-1, currentRowIndex);
                return true;
            }
				break;
			case Event.KEY_ACTION:
				switch(event.key){
					case Event.DOWN:
						// Arrow keys move a single selection one display row, scroll it into view
						// and post LIST_SELECT with the display index. At either end the current
						// row is reselected. Any multiple selection is cleared.
						deselectAllRows();
						if( currentRowIndex < rowCount - 1 ) {
							currentRowIndex++;
							focusAtRowDisplay( currentRowIndex );
							selectRowAt(getRowIndex(currentRowIndex));
                     postEvent(new Event(this, Event.LIST_SELECT, new Integer(currentRowIndex)));
						}
						else{
							selectRowAt(getRowIndex(currentRowIndex));
						}
							
						break;
					case Event.UP:
						deselectAllRows();
						if(currentRowIndex > 0){
							currentRowIndex--;
							focusAtRowDisplay( currentRowIndex );
							selectRowAt(getRowIndex(currentRowIndex));
                     postEvent(new Event(this, Event.LIST_SELECT, new Integer(currentRowIndex)));
						}
						else{
							selectRowAt(getRowIndex(currentRowIndex));
						}							
						break;
					default:
						break;
				}
				if (downButton >= 0 && event.target == this) {
					resetCursor();
				}
			break;
		}
		
		return super.handleEvent(event);
	}

	/**
	 * Returns the TableColumn at the given index.
	 */
	public TableColumn getColumn(int column) {
		if (column < 0 || column >= columnCount) {
			paramError("getColumn(int)", "column number " + column + " does not exist");
			return null;
		}
		
		return columns[column];
	}

	/**
	 * Returns the 1-based display position of the column whose label area contains <i>x</i>,
	 * a negative or zero value for a column border, or 0 if none.
	 */
	protected int findColumn(int x) {
		int col = 0;
		TableColumn column;
		
		if (x > content.width) {
			return col;
		}
		
		int cx = -content.tx;
		int i = 0;
		// stop once x is to the left of the current column
		for (; i < columnCount && x >= getColumn(getColumnIndex(i)).pos - cx; i++) {
			column = getColumn(getColumnIndex(i));
			// A hit needs x at least 5 px inside both edges, because the 5 px bands belong to the
			// borders.
			if (x >= column.pos + 5 - cx && x <= column.pos + column.size + column.fill - 5 - cx) {
				col = i + 1;
				break;
			}
		}

		// Nothing was hit here, so i counts the columns starting at or left of x. Being within 5
		// px of the left edge of column i-1 gives -(i-1); otherwise any x up to 5 px past the last
		// column's right edge gives -i. Callers recover the column left of the border as -col - 1.
		// Example: A at 0 and B at 50, both 50 wide, no scroll: x=52 gives -1 (resize A), x=98
		// gives -2 (resize B), and x=2 gives 0, since there is no border left of the first column.
		if (col == 0 && columnCount > 0) {
			column = getColumn(getColumnIndex(i - 1));
			if (x >= column.pos - 5 - cx && x <= column.pos + 5 - cx) {
				col = -(i - 1);
			}
			else {
				column = getColumn(getColumnIndex(columnCount - 1));
				if (x <= column.pos + column.size + column.fill + 5 - cx) {
					col = -i;
				}
			}
		}

		return col;
	}

	public int getColHeaders() {
		return getHeaderStyle();
	}

	/**
	 * Remove the column at the given index.
	 */
	public synchronized void removeColumnAt(int columnPosition) {
		if (columnPosition >= 0 && columnPosition < columnCount) {
			// remove column from the array of columns
			TableColumn column = getColumn(columnPosition);
			System.arraycopy(columns, columnPosition + 1, columns, columnPosition, columnCount - columnPosition - 1);
			columnCount--;
			columns[columnCount] = null;

			// fix columnMap (move down)
			if (column.displayIndex != columnCount) {
				// Same compaction as for rows: close the gap in columnMap unless the removed
				// column was shown last.
				System.arraycopy(columnMap, column.displayIndex + 1, columnMap, column.displayIndex, columnCount - column.displayIndex);
			}

			// fix columnMap (shift - only in place of what was removed)
			for (int i = 0; i < columnCount; i++) {
				// Actual indices above the removed column shift down, so their map entries follow.
				if (columnMap[i] > columnPosition) {
					columnMap[i]--;
				}
			}

			// fix displayed positions
			for (int i = columnCount - 1; i >= column.displayIndex; i--) {
				TableColumn col = getColumn(getColumnIndex(i));
				col.pos -= column.size + column.fill;
				col.displayIndex--;
			}
			
			// remove appropriate cells from each row
			for (int i = 0; i < rowCount; i++) {
				Vector cElements = this.getRowData(i);
				// A row may hold fewer cells than there are columns, and rows too short to have
				// this cell are left alone.
				if (cElements.size() >= columnPosition + 1) {
					if(addRemoveWidgets){
						Object obj = cElements.elementAt(columnPosition);
						if(obj != null && obj instanceof Widget){
							content.remove((Widget)obj);
						}
					}
					cElements.removeElementAt(columnPosition);
				}
			}

			// Removing the sorted column clears the sort.
			if (this.getSortIndex() == columnPosition) {
				unSort();
			}
			
			this.invalidate();
			this.repaint();
		}
		else {
			paramError("removeColumnAt(int)", "columnPosition " + columnPosition + " does not exist");
			return;
		}
	}

	public void setColHeaders(int style) { setHeaderStyle(style); }

	public boolean getColumnDrag() { return columnDrag; }
	public void setColumnDrag(boolean columnDrag) { this.columnDrag = columnDrag; }

	public static Options getColHeadersOptions() { return getHeaderStyleOptions(); }

	/**
	 * Locate the cell which contains the widget <i>widget</i>, if any.  If widget is not a child of
	 * this widget's content, this method returns null.
	 * @param   widget the Widget to find in this container.
	 * @see Widget
	 * @see Cell
	 */
	public Cell locate(Widget widget) {
		// Only direct children of the content can sit in a cell.
		if (widget.parent == getContent()) {
			return ((TableContent)content).findCell(widget.x, widget.y);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Deselect all rows.
	 */
	public void deselectAllRows(){
		if(selectedRows.length > 0){
			selectedRows = new int[0];
			content.repaint();
		} 
	}
	
	/**
	 * headerStyle and colHeaders are two public fields for one setting, and oldHeaderStyle holds
	 * the last value they agreed on, so whichever field moved away from it wins. Example: all
	 * three are 4 and a caller sets colHeaders to 3, so headerStyle becomes 3; had headerStyle
	 * been set to 3 instead, colHeaders follows. If both changed, colHeaders wins.
	 */
	private void updateHeaderStyle() {
		if (headerStyle != colHeaders) {
			if (oldHeaderStyle == colHeaders) {
				colHeaders = headerStyle;
			}
			else {
				headerStyle = colHeaders;
			}
			oldHeaderStyle = headerStyle;
		}
	}

	/**
	 * Returns the height in pixels of all the rows in this widget.
	 */
	public int rowsHeight() {
		return ((TableContent)content).getRowsHeight();
	}
	
	/**
	 * Returns the number of rows stored in this widget.
	 */
	public int getRowCount() { return this.rowCount; }
	
	/**
	 * Removes all sorts and sets displayIndex to actual index
	 */
	public void unSort() {
		// Already unsorted, so there is nothing to do.
		if (sortMethod == NONE && sortIndex < 0) {
			return;
		}
		
		sortIndex = -1;
		sortMethod = NONE;
		
		if (rowCount <= 0) {
			return;
		}
		
		// Turns the current display index into the actual index, which equals the display index
		// once order is reset.
		if (currentRowIndex >= 0) {
			currentRowIndex = rowMap[currentRowIndex];
		}

		// reset the display order
		for (int i = 0; i < rowCount; i++) {
			rowMap[i] = i;
			rows[i].displayIndex = i;
		}
		
		invalidate();
		repaint();
		content.repaint();
	}

	public boolean getSortSymbol() {
		return sortSymbol;
	}

	/**
	 * Whether to show which column is sorted with an arrow or not.
	 */
	public void setSortSymbol(boolean sortSymbol) {
		if (this.sortSymbol != sortSymbol) {
			this.sortSymbol = sortSymbol;
			repaint();
		}
	}

	/**
	 * Sort ascending moves from top-left to bottom-right; sort descending moves from bottom-right to top-left.
	 */
	public void sortOnColumnAt(int sortIndex, int sortMethod) {
		if (sortIndex < 0 || sortIndex >= columnCount) {
			paramError( "sortOnColumnAt(int)", "column position " + sortIndex + " does not exist" );
			return;
		}
		
		if (rowCount <= 0) {
			return;
		}
		
		// The current row is remembered by its actual index across the sort and translated back to
		// its new display index afterwards, so focus follows the row rather than the position.
		int actualCurrentRowIndex = -1;
		if (currentRowIndex >= 0) {
			actualCurrentRowIndex = rowMap[currentRowIndex];
		}
		
		// Sorting works on a copy, so rows keeps its actual order and actual indices stay valid;
		// only rowMap and each row's displayIndex change.
		TableRow arr[] = new TableRow[rowCount];
		
		System.arraycopy(rows, 0, arr, 0, rowCount);
		
		QuickSort.sort(arr, 0, rowCount, new Integer(sortIndex));

		// The new map keeps rowMap's full length rather than rowCount. insertRowAt checks only
		// rows.length before growing, so rowMap must stay at least that long.
		int newArr[] = new int[rowMap.length];
		switch (sortMethod) {
			case DESCENDING: {  // descending
				// update new order
				for (int i = 0; i < rowCount; i++) {
					TableRow row = arr[rowCount - 1 - i];
					// getRowIndex reads the old rowMap through the row's old display index, which
					// gives its actual index. This must happen before displayIndex is overwritten
					// and before rowMap is replaced.
					newArr[i] = getRowIndex(row.displayIndex);
					row.displayIndex = i;
				}
				break;
			}
			case ASCENDING: {  // ascending
				// update new order
				for (int i = 0; i < rowCount; i++) {
					TableRow row = arr[i];
					newArr[i] = getRowIndex(row.displayIndex);
					row.displayIndex = i;
				}
				break;
			}
			// Any method other than ascending or descending clears the sort instead.
			default:
				unSort();
				return;
		}
		
		rowMap = newArr;
		this.sortIndex = sortIndex;
		this.sortMethod = sortMethod;
		
		if (currentRowIndex >= 0) {
			currentRowIndex = getRow(actualCurrentRowIndex).displayIndex;
		}
		
		invalidate();
		repaint();
		content.repaint();
	}
	
	public void resetFills() {
		for (int i = 0; i < columnCount; i++) {
			columns[i].fill = 0;
		}
	}
	
	/**
	 * Returns the header sort mode.
	 */
	public int getSortMode() { return sortMode; }

	/**
	 * Sets the header sort mode to none, ascending, descending or both (default).  Changing it clears the current sort method.
	 */
	public void setSortMode(int sortMode) {
		if (this.sortMode != sortMode) {
			this.sortMode = sortMode;
			// Only the method is cleared. sortIndex and the row order stay, so the next header
			// click on that column starts a new cycle.
			this.sortMethod = NONE;
		}
	}
	
	public int getCurrentRowIndex() { return currentRowIndex; }
	public void setCurrentRowIndex(int currentRowIndex) { 
		if (currentRowIndex < 0 || currentRowIndex >= this.rowCount ) {
			paramError("setCurrentRowIndex(int)", "invalid row index specified");
			return;
		}
		
		if (this.currentRowIndex != currentRowIndex) {
			this.currentRowIndex = currentRowIndex;
			content.repaint();
		}
	}

	/**
	 * Whether the columns are resized with the mouse.
	 */
	public boolean getColumnResize() { return columnResize; }
	public void setColumnResize(boolean columnResize) { this.columnResize = columnResize; }

	/**
	 * Retrieves the Vector of cells of the row at the given index.
	 */ 
	public Vector getRowData(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			paramError("getRowData(int)", "row number " + rowIndex + " does not exist");
			return null;
		}
		
		return this.getRow(rowIndex).data;
	}

	protected void focusAtRowDisplay(int rowDisplayIndex) {
		if (rowDisplayIndex < 0 || rowDisplayIndex >= rowCount) {
			paramError( "focusAtRowDisplay(int)", "invalid row index specified" );
			return;
		}

		validate();
		TableRow r = getRow(getRowIndex(rowDisplayIndex));
		focusContent(-content.tx, r.pos, 1,  r.size + 2);
	}

	/**
	 * Returns the number of the selected row, or -1 if none is selected.
	 */
	public int getIntegerValue() {
		int selected = -1;
		Vector rows = this.getSelectedRows();
		if (rows != null && rows.size() > 0) {
			// based on the first selected row
			selected = getRowIndex(((TableRow)getSelectedRows().firstElement()).displayIndex);
		}
		return selected;
	}
}
