/*
 * Builds and edits .xls workbooks through Apache POI's HSSF model, writing titles, header rows,
 * typed values, formulas, cell comments and named cell styles into one current sheet at a time.
 * Callers first run createWorkbook or openWorkbook, which set the workbook and the current sheet
 * that the sheet-level methods use; createWorkbook also builds the predefined styles that named
 * styles are cloned from. A shared rowIndex lets writeTitle, appendRow and exportCursor stack
 * content downward, while the col/row setters address cells directly. exportCursor walks an
 * Android Cursor through a ColumnMapping and an optional CursorCallback. saveWorkbook evaluates
 * formulas when any were set, then writes the file.
 */
package com.norvevo.excel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.CursorColumnTypes;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.files.FileExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class SheetExporter {
	/**
	 * Hooks for exportCursor. beforeCell runs once per mapped column before any data row, with the
	 * row index just above the data. handleCell runs for each data cell, and returning true skips
	 * the built-in write for that cell. afterCell runs once per column after the last row, with
	 * the index of the first row below the data.
	 */
	public interface CursorCallback {
		boolean handleCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
		void beforeCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
		void afterCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
	}
	/**
	 * Ordered list of cursor columns to export. The position in the list becomes the sheet column,
	 * so the third added column lands in sheet column C whatever its cursor index is.
	 */
	public static class ColumnMapping {
		private class ColumnSpec {
			private int index;
			private String title;
			/**
			 * Scale factor for the column's current width, as applied by setColumnWidths; zero
			 * hides the column instead.
			 */
			private double width;
			
			public ColumnSpec(int index, double width) {
				this.index = index;
				this.width = width;
			}

			public ColumnSpec(int index, String title, double width) {
				this(index, width);
				this.title = title;
			}
		}
		/**
		 * Becomes true once any titled column is added. getTitles then returns an entry for every
		 * column, with null for columns added without a title.
		 */
		boolean hasTitles = false;
		private Cursor c;
		private List<ColumnSpec> list;
		private Activity activity;
		public int getColumnCount() {
			return list.size();
		}
		public void addTitledColumn(String columnName, String columnTitle, double width) {
			// Cursor.getColumnIndex returns -1 for an unknown name, and that -1 is stored as is.
			int idx = c.getColumnIndex(columnName);
			list.add(new ColumnSpec(idx, columnTitle, width));
			hasTitles = true;
		}
		
		public ColumnMapping(Activity activity, Cursor c) {
			this.c = c;
			this.activity = activity;
			list = new ArrayList<ColumnSpec>();
		}
		public void addColumn(String columnName, double width) {
			int idx = c.getColumnIndex(columnName);
			list.add(new ColumnSpec(idx, width));
		}
		
		public void addColumnByResource(String columnName, int resId, double width) {
			// The title comes from the activity's string resources, so only this method needs the
			// activity.
			String columnTitle = activity.getString(resId);
			addTitledColumn(columnName, columnTitle, width);
		}
		public int[] getColumnIndexes() {
			// An empty mapping yields null rather than an empty array; getTitles and getWidths do
			// the same.
			if (list.size() == 0)
				return null;
			int[] res = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				res[i] = list.get(i).index;
			}
			return res;
		}
		public String[] getTitles() {
			if (list.size() == 0)
				return null;
			if (!hasTitles)
				return null;
			String[] res = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				res[i] = list.get(i).title;
			}
			return res;
		}
		public double[] getWidths() {
			if (list.size() == 0)
				return null;
			double[] res = new double[list.size()];
			for (int i = 0; i < list.size(); i++) {
				res[i] = list.get(i).width;
			}
			return res;
		}
		
	}
	
	public enum StyleType {
		StyleTitle,
		StyleSubTitle,
		StyleHeader,
		StyleFooter,
		StyleCell
	}
	private Activity activity;
	/**
	 * Next row for the sequential writers (writeTitle, writeSubTitle, writeLabelAt, appendRow,
	 * nextRow and exportCursor); the col/row setters neither read nor move it.
	 */
	protected int rowIndex = 0;
	private File outputDir;
	private String baseName;
	private final String fileExtension = ".xls";
	private Workbook workbook;
	private Sheet sheet;
	/**
	 * Set by setFormula; saveWorkbook then evaluates all formulas before writing, so the file
	 * holds cached results.
	 */
	private boolean needsRecalc = false;
	/**
	 * Bold 10-point font shared by the header, footer, subtitle and sum styles, and reused by
	 * setColumnBold and defineStyleWithFont.
	 */
	private Font baseFont;
	/**
	 * Holds styles registered by the defineStyle methods and format-keyed styles made by
	 * getOrCreateStyle; created lazily on first use.
	 */
	private Map<String, CellStyle> styleCache;
	
    /**
     * Predefined styles built by initStyles. They stay null until createWorkbook runs, and the
     * named styles clone from them.
     */
    private CellStyle cellStyle;
    private CellStyle headerStyle;
    private CellStyle footerStyle;
    private CellStyle subTitleStyle;
    private CellStyle titleStyle;
    private CellStyle sumStyle;
    

    
    /**
     * Maps a StyleType to its predefined style field. sumStyle has no StyleType, so it cannot
     * serve as a base for named styles.
     */
    private CellStyle styleFor(StyleType type) {
		switch (type) {
		case StyleTitle:
			return titleStyle;
		case StyleSubTitle:
			return subTitleStyle;
		case StyleHeader:
			return headerStyle;
		case StyleFooter:
			return footerStyle;
		case StyleCell:
			return cellStyle;
		}
		return null;
	}
	/**
	 * Regular 10-point Times font, created anew on each call.
	 */
	private Font createDefaultFont() {
		Font res = workbook.createFont();
		res.setFontHeightInPoints((short) 10);
		res.setFontName("Times");
		return res;
	}

	/**
	 * getFormat returns the index of a format string the workbook already knows, or registers the
	 * string and returns its new index.
	 */
	private short getFormatIndex(String format) {
		return workbook.createDataFormat().getFormat(format);
	}

	/**
	 * Always calls createRow, so unlike getOrCreateRow it does not reuse a row already present at
	 * that index.
	 */
	private Row getRow(Sheet sheet, int row) {
		return sheet.createRow(row);
	}

	/**
	 * outputDir and baseName stay null with this constructor, so saving has to go through
	 * saveWorkbook with an explicit file.
	 */
	public SheetExporter(Activity activity) {
		this.activity = activity;
	}
	
	public SheetExporter(Activity activity, String baseName) {
		this(activity, FileExporter.getExportFolder(activity), baseName);
	}

	/**
	 * Characters not allowed in file names are stripped from baseName here, so nextAvailableFile
	 * can use it directly.
	 */
	public SheetExporter(Activity activity, File outputDir, String baseName) {
		this.activity = activity;
		this.outputDir = outputDir;
		this.baseName = FileExporter.removeIllegalChars(baseName);
	}
	
	/**
	 * Reuses a comment already on the cell. Otherwise it anchors a new comment over the box from
	 * (col,row) to (col+1,row+1).
	 */
	public void setCellComment(int col, int row, String text) {
		Cell cell = getCellAt(sheet, col, row);
		Comment comment = cell.getCellComment();
		if (comment == null) {
			ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
			anchor.setCol1(col);
			anchor.setRow1(row);
			anchor.setCol2(col + 1);
			anchor.setRow2(row + 1);
			comment = sheet.createDrawingPatriarch().createCellComment(anchor);
			cell.setCellComment(comment);
		}
		HSSFRichTextString richString = new HSSFRichTextString(text);
		comment.setString(richString);
	}

	/**
	 * Sums the column from startRow down to the row just above row. With col 2, startRow 2 and row
	 * 10, C11 gets SUM(C3:C10).
	 */
	public void setIntAboveRow(int col, int row, int startRow) {
		writeColumnSum(col, row, startRow, row - 1);
	}

	/**
	 * The bounds may come in either order. With left 9 and right 2, v 5 is inside and v 10 is
	 * outside.
	 */
	private boolean isOutside(int v, int left, int right) {
		if (left <= right)
			return v < left || right < v;
		else
			return v < right || left < v;
	}
	
	private String cellRange(int cellLeft, int rowTop, int cellRight, int rowBottom) {
		return getCellAddress(cellLeft, rowTop) + ":" + getCellAddress(cellRight, rowBottom);
	}
	
	/**
	 * Zero-based col and row become an A1 reference, so col 2 with row 0 gives "C1".
	 */
	public String getCellAddress(int col, int row) {
		String res;
		res = getColumnLetter(col);
		res += (row + 1);
		return res;
	}

	/**
	 * Columns 0..25 map to A..Z. Col 26 gives first index 0 and second index 0, so "AA"; col 52
	 * gives "BA". The first letter stays within the alphabet only while col is at most 701 ("ZZ").
	 */
	public String getColumnLetter(int col) {
		String res;
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		if (col < alphabet.length())
			res = String.valueOf(alphabet.charAt(col));
		else {
			int secondLetter = col % alphabet.length();
			int firstLetter = col / alphabet.length() - 1;
			res = String.valueOf(alphabet.charAt(firstLetter)) + String.valueOf(alphabet.charAt(secondLetter));
		}
		return res;
	}

	private String sumRange(int cellLeft, int rowTop, int cellRight, int rowBottom) {
		return wrapFunction("SUM", cellLeft, rowTop, cellRight, rowBottom);
	}

	/**
	 * For "SUM" with corners (1,0) and (1,4) this yields "SUM(B1:B5)".
	 */
	private String wrapFunction(String funcName, int cellLeft, int rowTop, int cellRight, int rowBottom) {
		return funcName + "(" + cellRange(cellLeft, rowTop, cellRight, rowBottom) + ")";
	}
	
	private Cell getCell(int col, Row row) {
		return row.createCell(col);
	}
	
	private Cell getStyledCell(int col, Row row, CellStyle style) {
		Cell cell = getCell(col, row);
		cell.setCellStyle(style);
		return cell;
	}
	
	/**
	 * Returns the existing cell at that position and creates the row or cell only when absent, so
	 * an existing value and style survive.
	 */
	private Cell getCellAt(Sheet sheet, int col, int row) {
		Row rowObj = getOrCreateRow(sheet, row);
		Cell cell = getOrCreateCell(col, rowObj);
		return cell;
	}
	
	private Row getOrCreateRow(Sheet sheet, int row) {
		Row rowObj = sheet.getRow(row);
		if (rowObj == null) {
			rowObj = getRow(sheet, row);
		}
		return rowObj;
	}

	private Cell getOrCreateCell(int col, Row row) {
		Cell cell = row.getCell(col);
		if (cell == null) {
			cell = getCell(col, row);
		}
		return cell;
	}

	/**
	 * int and long values are stored as double, the only numeric value an HSSF cell holds.
	 */
	private void setIntCell(int col, Row row, int v, CellStyle style) {
		getStyledCell(col, row, style).setCellValue((double) v);
	}
	
	private void setLongCell(int col, Row row, long v, CellStyle style) {
		getStyledCell(col, row, style).setCellValue((double) v);
	}
	
	private void setDoubleCell(int col, Row row, Double v, CellStyle style) {
		getStyledCell(col, row, style).setCellValue(v);
	}
	
	private void setStringCell(int col, Row row, String v, CellStyle style) {
		getStyledCell(col, row, style).setCellValue(v);
	}
	
	/**
	 * createSafeSheetName replaces characters not allowed in sheet names and cuts the name to the
	 * 31-character limit.
	 */
	private String sanitizeName(String baseName) {
		return WorkbookUtil.createSafeSheetName(baseName);
	}

	/**
	 * When the sanitized name is taken, tries " 2", " 3" and so on; with "Data" and "Data 2"
	 * present, the result is "Data 3".
	 */
	private String uniqueSheetName(String baseName) {
		String res = sanitizeName(baseName);
		if (workbook.getSheet(res) != null) {
			int idx = 2;
			String sheetName = res;
			while (workbook.getSheet(sheetName.concat(" ").concat(String.valueOf(idx))) != null) {
				idx++;
			}
			sheetName = sheetName.concat(" ").concat(String.valueOf(idx));
			res = sheetName;
		}
		return res;
	}
	
	/**
	 * Accepts only numeric strings of exactly eight characters laid out as yyyyMMdd, with year
	 * 1900..2199, month 1..12 and day 1..31.
	 */
	private boolean isDateString(String v) {
		boolean res = false;
		if (StringUtils.isNumber(v)) 
			if (v.length() == 8) {
				int year = Integer.valueOf(v.substring(0, 4));
				int month = Integer.valueOf(v.substring(4, 6));
				int day = Integer.valueOf(v.substring(6));
				if ((year >= 1900) && (year <= 2199))
					if ((month >= 1) && (month <= 12))
						if ((day >= 1) && (day <= 31))
							res = true;
			}
		return res;
	}

	/**
	 * Expects a string that has passed isDateString. The month is handed to CalendarDate minus
	 * one.
	 */
	private CalendarDate parseDate(String v) {
		int year = Integer.valueOf(v.substring(0, 4));
		int month = Integer.valueOf(v.substring(4, 6));
		int day = Integer.valueOf(v.substring(6));
		CalendarDate date = new CalendarDate(year, month - 1, day);
		return date;
	}

	/**
	 * A column default style set through setColumnStyle, setColumnBold or setColumnTextFormat
	 * wins; otherwise the plain cellStyle is used.
	 */
	private CellStyle getColumnStyle(int idx) {
		CellStyle res = sheet.getColumnStyle(idx);
		if (res == null)
			res = cellStyle;
		return res;
	}
	
	/**
	 * The style name doubles as the data format. A missing "0.00" creates a style with format
	 * "0.00" and caches it under that name, while a name registered earlier by a defineStyle
	 * method is returned with its own format.
	 */
	private CellStyle getOrCreateStyle(String styleName) {
		CellStyle res = findStyle(styleName);
		if (res == null) {
			res = workbook.createCellStyle();
			res.setDataFormat(getFormatIndex(styleName));
			styleCache.put(styleName, res);
		}
		return res;
	}
	
	/**
	 * The first call only creates the map and reports a miss. Later calls return the cached style
	 * or null.
	 */
	private CellStyle findStyle(String styleName) {
		if (styleCache == null)
			styleCache = new HashMap<String, CellStyle>();
		else
			if (styleCache.containsKey(styleName))
				return styleCache.get(styleName);
		return null;
	}
	
	/**
	 * evaluateAll stores each formula's result in its cell. Failures, Errors included, are
	 * reported and saving continues.
	 */
	private void recalculate() {
		try {
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		} catch (Error e) {
			ErrorReporter.reportError(e, activity);
		} catch (Exception e) {
			ErrorReporter.reportError(e, activity);
		}
	}
	
	private void setFormula(Sheet sheet, int col, int row, String formula) {
		Cell cell = getCellAt(sheet, col, row);
		// setCellFormula also makes it a formula cell (type 2)
		cell.setCellFormula(formula);
		needsRecalc = true;
	}
	
	/**
	 * Tries baseName.xls, then baseName_1.xls, baseName_2.xls and so on, and stops at the first
	 * name with no existing file.
	 */
	private File nextAvailableFile() {
		File res;
		int index = 0;
		res = new File(outputDir, baseName.concat(fileExtension));
		while (res.isFile()) {
			index++;
			res = new File(outputDir, baseName.concat("_").concat(String.valueOf(index)).concat(fileExtension));
		}
		return res;
	}

	/**
	 * The codes follow HorizontalAlignment.forInt (0 GENERAL, 1 LEFT, 2 CENTER, 3 RIGHT), so
	 * undefined falls back to general alignment.
	 */
	private short alignmentCode(Alignment alignment) {
		switch (alignment) {
		case left:
			return 1;
		case center:
			return 2;
		case right:
			return 3;
		default:
			return 0;
		}
	}

	public enum Alignment {
		undefined,
		left,
		center,
		right,
	}
	private void enlargeRow(Row row) {
		scaleRowHeight(row, 1.2);
	}
	/**
	 * Heights are in twips and the cast truncates, so a height of 255 scaled by 1.5 becomes 382.
	 */
	private void scaleRowHeight(Row row, double scale) {
		row.setHeight((short) (row.getHeight() * scale));
	}

	/**
	 * Keeps any style the cell already has, unlike setStringAt, which applies subTitleStyle.
	 */
	public void setTextAt(int col, int row, String text) {
		Cell cell = getCellAt(sheet, col, row);
		cell.setCellValue(text);
	}
	
	/**
	 * Puts a fresh row at that index with header-styled cells starting at column 0, then enlarges
	 * it 1.2 times.
	 */
	public void writeRow(int row, String[] data) {
		Row rowObj = getRow(sheet, row);
		int col = 0;
		for (String s : data) {
			setStringCell(col, rowObj, s, headerStyle);
			col++;
		}
		enlargeRow(rowObj);
	}
	
	/**
	 * Writes at rowIndex and moves on, so successive calls stack rows; exportCursor uses it for
	 * the title row.
	 */
	public void appendRow(String[] data) {
		writeRow(rowIndex, data);
		rowIndex++;
	}
	
	private void putStyle(String styleName, CellStyle style) {
		if (styleCache == null)
			styleCache = new HashMap<String, CellStyle>();
		styleCache.put(styleName, style);
	}
	
	private void applyFooterStyle(Sheet sheet, int col, int row) {
		getCellAt(sheet, col, row).setCellStyle(footerStyle);
	}
	
	public void applyFooterAt(int col, int row) {
		applyFooterStyle(sheet, col, row);
	}
	public void applyFooterRange(int colFrom, int colTo, int row) {
		for (int col = colFrom; col <= colTo; col++) {
			applyFooterAt(col, row);
		}
	}
	
	/**
	 * Replaces any previous workbook. An empty name lets POI pick the sheet name. initStyles must
	 * run after this because the style objects belong to the new workbook.
	 */
	public Boolean createWorkbook(String baseName) {
		workbook = new HSSFWorkbook();
		sheet = StringUtils.isEmpty(baseName) ? workbook.createSheet() : workbook.createSheet(sanitizeName(baseName));
		initStyles();
		return true;
	}
	
	public Boolean createDefaultWorkbook() {
		return createWorkbook("");
	}
	
	/**
	 * Creates fresh style objects in the current workbook. Calling it again replaces the fields,
	 * but the earlier styles stay on cells already written.
	 */
	public void initStyles() {
		Font font = createDefaultFont();
		cellStyle = workbook.createCellStyle();
		cellStyle.setFont(font);
		baseFont = workbook.createFont();
		baseFont.setFontHeightInPoints((short) 10);
		baseFont.setFontName("Times");
		baseFont.setBold(true);
		headerStyle = workbook.createCellStyle();
		headerStyle.setFont(baseFont);
		headerStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		headerStyle.setBorderBottom(BorderStyle.THIN);
		
		footerStyle = workbook.createCellStyle();
		footerStyle.setFont(baseFont);
		footerStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		footerStyle.setBorderTop(BorderStyle.THIN);

		subTitleStyle = workbook.createCellStyle();
		subTitleStyle.setFont(baseFont);

		sumStyle = workbook.createCellStyle();
		sumStyle.setFont(baseFont);
		sumStyle.setAlignment(HorizontalAlignment.RIGHT);
		Font titleFont = workbook.createFont();
		titleFont.setFontHeightInPoints((short) 14);
		titleFont.setFontName("Times");
		titleFont.setBold(true);
		titleStyle = workbook.createCellStyle();
		titleStyle.setFont(titleFont);
		
	}
	
	/**
	 * Only the first sheet becomes current, and initStyles is not run, so the predefined style
	 * fields keep what they held before. An Exception shows a dialog and an Error is reported;
	 * both return false.
	 */
	public Boolean openWorkbook(File baseFileSpec) {
		Boolean res = false;
		try {
			FileInputStream fis = new FileInputStream(baseFileSpec);
			workbook = new HSSFWorkbook(fis);
			sheet = workbook.getSheetAt(0);
			res = true;
		} catch (Exception e) {
			showOpenError(baseFileSpec, e);
		} catch (Error e) {
			ErrorReporter.reportError(e, activity);
		}
		return res;
	}
	
	/**
	 * runOnUiThread lets this be called from any thread, since the dialog must be shown on the UI
	 * thread. OK passes the file to FileExporter.openFile; Cancel only closes the dialog.
	 */
	private void showOpenError(final File baseFileSpec, Exception e) {
		try {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final String title = baseFileSpec.getName();
					new AlertDialog.Builder(activity)
						.setTitle(title)
						.setIcon(AppUtils.resolveThemeResourceId(activity, AppResources.ColorRes.com_ic_warning))
						.setMessage(ErrorReporter.formatMessage(
								activity, AppResources.StringIds.com_ErrorOpenExcel1, 
								baseFileSpec.getAbsolutePath(), 
								AppResources.StringIds.com_ErrorOpenExcel2))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FileExporter.openFile(baseFileSpec, activity, title);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				}
			});
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, activity);
		}
	}

	/**
	 * Uses one index both for the active sheet and for the first visible tab.
	 */
	public void activateSheet(int index) {
		activateSheetAt(index, index);
	}
	
	/**
	 * The title row is 1.5 times its height, and rowIndex skips one blank row after it;
	 * writeSubTitle does the same with a factor of 1.2.
	 */
	public void writeTitle(String title) {
		Row row = getRow(sheet, rowIndex);
		setStringCell(0, row, title, titleStyle);
		row.setHeight((short)(row.getHeight() * 1.5));
		rowIndex += 2;
	}
	
	public void writeSubTitle(String subTitle) {
		Row row = getRow(sheet, rowIndex);
		setStringCell(0, row, subTitle, subTitleStyle);
		enlargeRow(row);
		rowIndex += 2;
	}
	
	/**
	 * Mutates the shared headerStyle, so header cells already written change as well.
	 */
	public void boldHeader() {
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setWrapText(true);		
	}
	
	public void setCellValue(int col, int row, String s) {
		Row rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, s, getColumnStyle(col));
	}

	public void setStringAt(int col, int row, String s) {
		Row rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, s, subTitleStyle);
	}
	
	public void setHeaderCell(int col, int row, String v) {
		Row rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, v, headerStyle);
	}

	/**
	 * An existing cell keeps its style; only a new cell gets the column style. setIntAt and
	 * setIntegerAt work the same way.
	 */
	public void setDoubleAt(int col, int row, double v) {
		Row rowObj = getOrCreateRow(sheet, row);
		Cell cell = rowObj.getCell(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.setCellValue(v);
	}
	
	/**
	 * decimalPlace 2 gives format "0.00". Cells with the same format share one cached style, and
	 * the cell is always created anew.
	 */
	public void setDecimalAt(int col, int row, double v, int decimalPlace) {
		String format = "0.".concat(StringUtils.repeat("0", decimalPlace));
		Row rowObj = getOrCreateRow(sheet, row);
		Cell cell = getStyledCell(col, rowObj, getOrCreateStyle(format));
		cell.setCellValue(v);
	}
	
	public void writeColumnSum(int col, int row, int rowTop, int rowBottom) {
		// the sum cell must not lie inside its own range
		if (isOutside(row, rowTop, rowBottom)) {
			// With col 3, rowTop 1, rowBottom 8 and row 9, D10 gets SUM(D2:D9). A row inside the
			// range writes nothing.
			String formula = sumRange(col, rowTop, col, rowBottom);
			setFormula(sheet, col, row, formula);
		}
	}

	/**
	 * Sums across one row. With col 6, row 4, cellLeft 1 and cellRight 5, G5 gets SUM(B5:F5). A
	 * col inside the range writes nothing.
	 */
	public void writeSumIfOutside(int col, int row, int cellLeft, int cellRight) {
		if ((col < cellLeft) || (cellRight < col)) {
			String formula = sumRange(cellLeft, row, cellRight, row);
			setFormula(sheet, col, row, formula);
		}
	}
	
	/**
	 * writeSubTitle advances rowIndex by two, so rowIndex - 2 is the label's own row. The value
	 * goes into column col, bold and right-aligned.
	 */
	public void writeLabelAt(String label, String v, int col) {
		writeSubTitle(label);
		setStringCell(col, getOrCreateRow(sheet, rowIndex - 2), v, sumStyle);
	}
	
	public int getColumnWidth(int col) {
		return sheet.getColumnWidth(col);
	}
	
	public void setColumnWidth(int col, int width) {
		sheet.setColumnWidth(col, width);
	}
	
	/**
	 * Widths are in 1/256 of a character, so a width of 2048 scaled by 1.5 becomes 3072.
	 */
	public void scaleColumnWidth(int col, double scale) {
		setColumnWidth(col, (int) (getColumnWidth(col) * scale));
	}
	
	/**
	 * Entry i applies to sheet column i, matching ColumnMapping order.
	 */
	public void setColumnWidths(double[] widths) {
		for (int i = 0; i < widths.length; i++) {
			if (widths[i] == 0) {
				setColumnHidden(i, true);
			} else {
				scaleColumnWidth(i, widths[i]);
			}
		}
	}
	
	public void setColumnHidden(int col, boolean hidden) {
		sheet.setColumnHidden(col, hidden);
	}
	
	/**
	 * Only finds styles registered by a defineStyle method; unlike setStyleAt, the name is not
	 * turned into a format here.
	 */
	public void setStringStyled(int col, int row, String v, String customStyle) {
		Cell cell = getCellAt(sheet, col, row);
		cell.setCellValue(v);
		cell.setCellStyle(findStyle(customStyle));
	}
	
	public void setIntWithStyle(int col, int row, int v, String customStyle) {
		Row rowObj = getOrCreateRow(sheet, row);
		getStyledCell(col, rowObj, findStyle(customStyle)).setCellValue((double) v);
	}
	
	/**
	 * Renames the current sheet, adding " 2" and so on when another sheet already has the name.
	 */
	public void setSheetName(String name) {
		String uniqueName = uniqueSheetName(name);
		workbook.setSheetName(workbook.getSheetIndex(sheet), uniqueName);
	}

	public void nextRow() {
		rowIndex++;
	}

	/**
	 * Never overwrites an existing file, because nextAvailableFile skips names that are taken.
	 */
	public File saveToDefaultFile() {
		return saveWorkbook(nextAvailableFile());
	}
	/**
	 * Returns baseFile on success and null after any exception.
	 */
	public File saveWorkbook(File baseFile) {
		File res = null;
		try {
			if (needsRecalc)
				recalculate();
			FileOutputStream fos = new FileOutputStream(baseFile);
			try {
				workbook.write(fos);
			} finally {
				// The stream is closed even if the write throws. In that case null is returned and
				// the error is reported.
				fos.close();
			}
			res = baseFile;
		} catch (Exception e) {
			ErrorReporter.reportError(e, activity);
		}
		return res;
	}
	
	/**
	 * A missing row or cell, or a cell that is neither numeric nor string, gives a CalendarDate
	 * from the no-argument constructor. A numeric cell is first read as a yyyyMMdd integer and
	 * otherwise as an Excel serial date. A string that is not yyyyMMdd is parsed by CalendarDate
	 * with the activity.
	 */
	public DateUtils.CalendarDate getCellDate(int col, int row) {
		CalendarDate res = null;
		Row rowObj = sheet.getRow(row);
		if (rowObj == null)
			res = new CalendarDate();
		else {
			Cell cell = rowObj.getCell(col);
			if (cell == null)
				res = new CalendarDate();
			else {
				switch (cell.getCellType().getCode()) {
				case 0: // numeric
					// The cast drops fractions, so a serial value with a time part is tested by
					// its whole days.
					String dateStr = String.valueOf((long) cell.getNumericCellValue());
					if (isDateString(dateStr)) {
						res = parseDate(dateStr);
					} else {
						Date sysDate = cell.getDateCellValue();
						res = new CalendarDate(sysDate);
					}
					break;
				case 1: // string
					dateStr = cell.getStringCellValue();
					if (isDateString(dateStr)) {
						res = parseDate(dateStr);
					} else {
						res = new CalendarDate(dateStr, activity);
					}
					break;
				default:
					res = new CalendarDate();
					break;
				}
			}
		}
		return res;
	}

	public void setIntAt(int col, int row, int v) {
		Row rowObj = getOrCreateRow(sheet, row);
		Cell cell = rowObj.getCell(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.setCellValue((double) v);
	}
	
	/**
	 * A null v throws NullPointerException when it is unboxed.
	 */
	public void setIntegerAt(int col, int row, Integer v) {
		Row rowObj = getOrCreateRow(sheet, row);
		Cell cell = rowObj.getCell(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.setCellValue((double) v);
	}

	public void exportCursor(Cursor c, final ColumnMapping columnMap, final CursorCallback callback) {
		Row row;
		int[] columnTypes;
		String[] titles = columnMap.getTitles();
		if (titles != null) {
			appendRow(titles);
		}
		
		// An empty cursor writes only the title row, with no callbacks and no column widths.
		if (c.moveToFirst()) {
			final int[] indexes = columnMap.getColumnIndexes();
			if (callback != null) {
				// One above the first data row; this is the title row when titles were appended.
				int headerRow = this.rowIndex - 1;
				for (int ri = 0; ri < indexes.length; ri++) {
					callback.beforeCell(SheetExporter.this, c, indexes[ri], ri, headerRow);
				}
			}
			// Types are read once, at the first row, and reused for all rows.
			columnTypes = AppUtils.getColumnTypes(c);
			do {
				row = getRow(SheetExporter.this.sheet, rowIndex);
				int rowNum = row.getRowNum();
				// ci is the sheet column and colIndex the cursor column.
				for (int ci = 0; ci < indexes.length; ci++) {
					final int colIndex = indexes[ci];
					if ((callback != null) && (callback.handleCell(SheetExporter.this, c, colIndex, ci, rowNum)))
						continue;
					// A null in the first row would leave the column without a type. The resolved
					// type replaces it in columnTypes, so later rows reuse it.
					if ((columnTypes[colIndex] == Cursor.FIELD_TYPE_NULL) && (AppUtils.getSdkVersion() >= 11)) {
								columnTypes[colIndex] = CursorColumnTypes.getColumnType(c, c.getColumnName(colIndex), colIndex);
					}
					switch (columnTypes[colIndex]) {
					case Cursor.FIELD_TYPE_STRING:
						String strVal = c.getString(colIndex);
						setStringCell(ci, row, strVal, getColumnStyle(ci));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
							// A column such as "YearStart" is written as text: CalendarDate is
							// built from the cursor with the rest of the name, here "Start".
							if (c.getColumnName(colIndex).startsWith("Year")) {
								String monthColumnName = c.getColumnName(colIndex).substring(4);
								DateUtils.CalendarDate date = new CalendarDate(c, monthColumnName);
								String formattedDate = date.formatDate(activity);
								setStringCell(ci, row, formattedDate, getColumnStyle(ci));
								break;
							}
							int intVal = c.getInt(colIndex);
							setIntCell(ci, row, intVal, getColumnStyle(ci));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							double doubleVal = c.getDouble(colIndex);
							setDoubleCell(ci, row, doubleVal, getColumnStyle(ci));
							break;
						case 8:
							// long values; columns named "data..." hold timestamps
							strVal = null;
							if (c.getColumnName(colIndex).toLowerCase().startsWith("data")) {
								long sysDate = c.getLong(colIndex);
								DateUtils.CalendarDate date = new CalendarDate(sysDate);
								strVal = date.formatDate(activity);
							} else {
								long integerVal = c.getLong(colIndex);
								setLongCell(ci, row, integerVal, getColumnStyle(ci));
								break;
							}
							setStringCell(ci, row, strVal, getColumnStyle(ci));
							break;
						// Other types, such as blobs or nulls that stay unresolved, leave the cell
						// unwritten.
						default:
							break;
						}
					}
				rowIndex++;
			} while (c.moveToNext());
			if (callback != null) {
				for (int ri = 0; ri < indexes.length; ri++) {
					// rowIndex now points one past the last data row, where a callback can place
					// totals.
					callback.afterCell(SheetExporter.this, c, indexes[ri], ri, rowIndex);
				}
			}
			setColumnWidths(columnMap.getWidths());
		}
	}
	
	/**
	 * A formula cell is read by its cached result type. A whole number drops ".0" (3.0 gives "3",
	 * 2.5 gives "2.5"), a boolean becomes "1" or "0", blank and error cells give null, and strings
	 * return their text.
	 */
	public String getCellText(int col, int row) {
		String res;
		Row rowObj = sheet.getRow(row);
		if (rowObj == null)
			return null;
		else {
			Cell cell = rowObj.getCell(col);
			if (cell == null) {
				return null;
			} else {
				int cellType = cell.getCellType().getCode();
				if (cellType == 2) // formula
					cellType = cell.getCachedFormulaResultType().getCode();
				switch (cellType) {
				case 4: // boolean
					if (cell.getBooleanCellValue()) {
						res = "1";
					} else {
						res = "0";
					}
					break;
				case 0: // numeric
					double d = cell.getNumericCellValue();
					long i = (long) d;
					if (d == i) {
						res = String.valueOf(i);
					} else {
						res = String.valueOf(d);
					}
					break;
				case 3: // blank
				case 5: // error
					res = null;
					break;
				default:
					res = cell.getStringCellValue();
				}
			}

		}
		return res;
	}
	
	/**
	 * Returns a COUNTA formula counting the cells that are not empty in a specified range
	 */
	public String countRange(int cellLeft, int rowTop, int cellRight, int rowBottom) {
		// countRange(0, 1, 0, 9) yields "COUNTA(A2:A10)".
		String funcName = "COUNTA";
		return wrapFunction(funcName, cellLeft, rowTop, cellRight, rowBottom);
	}
	
	/**
	 * An existing column style is changed in place, so anything sharing that style object also
	 * wraps. Otherwise a copy of cellStyle is made.
	 */
	public void setColumnTextFormat(int col) {
		CellStyle style = sheet.getColumnStyle(col);
		if (style == null) {
			style = workbook.createCellStyle();
			style.cloneStyleFrom(cellStyle);
		}
		style.setWrapText(true);
		sheet.setDefaultColumnStyle(col, style);
	}
	
	public void createRow(int row) {
		getOrCreateRow(sheet, row);
	}

	public void mergeRegion(int colLeft, int rowTop, int colRight, int rowBottom) {
		// CellRangeAddress takes the rows before the columns. The top-left cell's style is then
		// copied to each cell of the region, so borders and fill cover the whole merged area.
		sheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(rowTop, rowBottom, colLeft, colRight));
		CellStyle style = getCellAt(sheet, colLeft, rowTop).getCellStyle();
		for (int row = rowTop; row <= rowBottom; row++) {
			Row rowObj = getOrCreateRow(sheet, row);
			for (int col = colLeft; col <= colRight; col++) {
				getOrCreateCell(col, rowObj).setCellStyle(style);
			}
		}
	}
	
	public void scaleRowAt(int row, double scale) {
		Row rowObj = getOrCreateRow(sheet, row);
		scaleRowHeight(rowObj, scale);
	}
	
	public void createHeaderRow(int row) {
		Row rowObj = getRow(sheet, row);
		enlargeRow(rowObj);
	}
	
	public int getFirstRow() {
		return sheet.getFirstRowNum();
	}
	
	public int getLastRow() {
		return sheet.getLastRowNum();
	}
	
	public int getRowCount() {
		// Counts from the first to the last row number, so gaps between rows are counted too.
		return getLastRow() - getFirstRow() + 1;
	}

	/**
	 * The index of the last column holding a cell in any row, or -1 for an empty sheet.
	 */
	public int getLastColumn() {
		int res = -1;
		for (Row rowObj : sheet) {
			// getLastCellNum is one past the last cell index and -1 for a row without cells, so
			// subtracting one gives the last index.
			res = Math.max(res, rowObj.getLastCellNum() - 1);
		}
		return res;
	}
	
	public void autoSizeColumn(int col, boolean useMergedCells) {
		sheet.autoSizeColumn(col, useMergedCells);
	}
	
	/**
	 * New cells of the column take a copy of its style with the bold font.
	 */
	public void setColumnBold(int col) {
		CellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(getColumnStyle(col));
		style.setFont(baseFont);
		sheet.setDefaultColumnStyle(col, style);
	}
	
	public void addRow(int row) {
		// Like createRow, except it does not reuse a row already at that index.
		getRow(sheet, row);
	}
	
	public void setColumnStyle(int col, String customStyle) {
		// When the name is not yet cached, it becomes the data format of a new style.
		sheet.setDefaultColumnStyle(col, getOrCreateStyle(customStyle));
	}

	public void setCellStyleByName(int col, int row, String customStyle) {
		Cell cell = getCellAt(sheet, col, row);
		cell.setCellStyle(findStyle(customStyle));
	}
	
	public void setStyleAt(int col, int row, String customStyle) {
		Cell cell = getCellAt(sheet, col, row);
		cell.setCellStyle(getOrCreateStyle(customStyle));
	}
	
	/**
	 * POI formulas carry no leading "=", as in the strings countRange returns.
	 */
	public void setFormulaAt(int col, int row, String formula) {
		setFormula(sheet, col, row, formula);
	}
	/**
	 * Copies a sheet by index, renames the copy and makes it the current sheet
	 */
	public int copySheet(int sheet, String sheetName) {
		// cloneSheet appends the copy, so the returned count minus one is the copy's index. The
		// parameter hides the field, hence this.sheet.
		this.sheet = workbook.cloneSheet(sheet);
		setSheetName(sheetName);
		return workbook.getNumberOfSheets();
	}
	/**
	 * Activates a sheet by index
	 */
	public void activateSheetAt(int sheet, int firstVisibleSheet) {
		workbook.setActiveSheet(sheet);
		workbook.setFirstVisibleTab(firstVisibleSheet);
	}
	/**
	 * Must run after createWorkbook, since styleFor reads the fields initStyles sets. Registering
	 * a name again replaces the earlier style.
	 */
	public void defineStyle(String styleName, StyleType type, String format) {
		CellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(styleFor(type));
		style.setDataFormat(getFormatIndex(format));
		putStyle(styleName, style);
	}
	/**
	 * Defines a named style based on a predefined one, to be used with {@link #setStringStyled(int, int, String, String) setStringStyled}.
	 * @param styleName key to look the style up with
	 * @param type the predefined style the new one is based on
	 * @param applyFont set to true if a font is to be included in the style
	 * @param format data format of the style
	 */
	public void defineStyleWithFont(String styleName, StyleType type, boolean applyFont, String format) {
		CellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(styleFor(type));
		style.setDataFormat(getFormatIndex(format));
		if (applyFont) {
			// A StyleCell base gets a new regular font on each call; the other bases share the
			// bold baseFont.
			style.setFont((type == StyleType.StyleCell) ? createDefaultFont() : baseFont);
		}
		putStyle(styleName, style);
	}
	
	/**
	 * Defines a style by specifying active border style
	 * @param styleName key to look the style up with
	 * @param baseType the predefined style the new one is based on
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void defineStyleFlags(String styleName, StyleType baseType,
			boolean left, boolean top, boolean right, boolean bottom) {
		// Alignment.undefined keeps general horizontal alignment.
		defineStyleAligned(styleName, baseType, left, top, right, bottom, Alignment.undefined);
	}
	
	public void defineStyleAligned(String styleName, StyleType baseType,
			boolean left, boolean top, boolean right, boolean bottom, Alignment alignment) {
		CellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(styleFor(baseType));
		// Each flag sets a thin border or clears it, overriding the base style. For example,
		// headerStyle's bottom line disappears when bottom is false.
		style.setBorderLeft(left ? BorderStyle.THIN : BorderStyle.NONE);
		style.setBorderTop(top ? BorderStyle.THIN : BorderStyle.NONE);
		style.setBorderRight(right ? BorderStyle.THIN : BorderStyle.NONE);
		style.setBorderBottom(bottom ? BorderStyle.THIN : BorderStyle.NONE);
		style.setAlignment(HorizontalAlignment.forInt(alignmentCode(alignment)));
		putStyle(styleName, style);

	}



}
