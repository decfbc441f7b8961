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

import org.apache.poi.d.c.b;
import org.apache.poi.d.c.d;
import org.apache.poi.d.c.h;
import org.apache.poi.d.c.p;
import org.apache.poi.d.c.w;
import org.apache.poi.d.c.x;
import org.apache.poi.d.c.z;
import org.apache.poi.d.d.n;
import org.apache.poi.hssf.b.ad;
import org.apache.poi.hssf.b.u;

public class SheetExporter {
	public interface CursorCallback {
		boolean handleCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
		void beforeCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
		void afterCell(SheetExporter exporter, Cursor c, int columnIndex, int colidx, int rowidx);
	}
	public static class ColumnMapping {
		private class ColumnSpec {
			private int index;
			private String title;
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
		boolean hasTitles = false;
		private Cursor c;
		private List<ColumnSpec> list;
		private Activity activity;
		public int getColumnCount() {
			return list.size();
		}
		public void addTitledColumn(String columnName, String columnTitle, double width) {
			// getColumnIndex gives -1 for an unknown name, and that index is stored as is.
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
			String columnTitle = activity.getString(resId);
			addTitledColumn(columnName, columnTitle, width);
		}
		/**
		 * This returns null, not an empty array, when no columns were added; getTitles and
		 * getWidths do the same.
		 */
		public int[] getColumnIndexes() {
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
			// Titles are returned only if at least one column was added with a title. Columns
			// added without one then give null entries in the array.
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
	protected int rowIndex = 0;
	private File outputDir;
	private String baseName;
	private final String fileExtension = ".xls";
	private z workbook;
	private x sheet;
	private boolean needsRecalc = false;
	private p baseFont;
	private Map<String, d> styleCache;
	
    private d cellStyle;
    private d headerStyle;
    private d footerStyle;
    private d subTitleStyle;
    private d titleStyle;
    private d sumStyle;
    

    
    /**
     * styleFor returns the shared predefined style, and the defineStyle methods copy it into a new
     * style rather than changing the shared one.
     */
    private d styleFor(StyleType type) {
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
	private p createDefaultFont() {
		p res = workbook.t();
		res.a((short) 10);
		res.a("Times");
		return res;
	}

	private short getFormatIndex(String format) {
		return workbook.r().a(format);
	}

	private w getRow(x sheet, int row) {
		return sheet.g(row);
	}

	public SheetExporter(Activity activity) {
		this.activity = activity;
	}
	
	public SheetExporter(Activity activity, String baseName) {
		this(activity, FileExporter.getExportFolder(activity), baseName);
	}

	public SheetExporter(Activity activity, File outputDir, String baseName) {
		this.activity = activity;
		this.outputDir = outputDir;
		this.baseName = FileExporter.removeIllegalChars(baseName);
	}
	
	public void setCellComment(int col, int row, String text) {
		b cell = getCellAt(sheet, col, row);
		h comment = cell.u();
		if (comment != null) {
			u richString = new u(text);
			comment.a(richString);
		}
	}

	/**
	 * This sums from startRow down to the row just above. For example, row 10 with startRow 2 puts
	 * SUM over rows 2 to 9 into row 10, which shows in the sheet as rows 3 to 10.
	 */
	public void writeSumAbove(int col, int row, int startRow) {
		writeColumnSum(col, row, startRow, row - 1);
	}

	/**
	 * The bounds may come in either order, so the check works whether rowTop is above or below
	 * rowBottom. A value equal to either bound counts as inside.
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
	
	public String getCellAddress(int col, int row) {
		String res;
		res = getColumnLetter(col);
		// Cell addresses are 1-based in the sheet but rows here are 0-based, so row 0 becomes
		// "A1".
		res += (row + 1);
		return res;
	}

	public String getColumnLetter(int col) {
		String res;
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		if (col < alphabet.length())
			res = String.valueOf(alphabet.charAt(col));
		else {
			// Column indexes past "Z" take two letters, the first from col / 26 - 1 and the second
			// from col % 26. For example, col 27 gives "AB" and col 701 gives "ZZ". From col 702
			// on, the first index passes the alphabet and charAt throws.
			int secondLetter = col % alphabet.length();
			int firstLetter = col / alphabet.length() - 1;
			res = String.valueOf(alphabet.charAt(firstLetter)) + String.valueOf(alphabet.charAt(secondLetter));
		}
		return res;
	}

	private String sumRange(int cellLeft, int rowTop, int cellRight, int rowBottom) {
		return wrapFunction("SUM", cellLeft, rowTop, cellRight, rowBottom);
	}

	private String wrapFunction(String funcName, int cellLeft, int rowTop, int cellRight, int rowBottom) {
		return funcName + "(" + cellRange(cellLeft, rowTop, cellRight, rowBottom) + ")";
	}
	
	private b getCell(int col, w row) {
		return row.e(col);
	}
	
	private b getStyledCell(int col, w row, d style) {
		b cell = getCell(col, row);
		cell.a(style);
		return cell;
	}
	
	private b getCellAt(x sheet, int col, int row) {
		w rowObj = getOrCreateRow(sheet, row);
		b cell = getOrCreateCell(col, rowObj);
		return cell;
	}
	
	private w getOrCreateRow(x sheet, int row) {
		w rowObj = sheet.f(row);
		if (rowObj == null) {
			rowObj = getRow(sheet, row);
		}
		return rowObj;
	}

	private b getOrCreateCell(int col, w row) {
		b cell = row.d(col);
		if (cell == null) {
			cell = getCell(col, row);
		}
		return cell;
	}

	private void setIntCell(int col, w row, int v, d style) {
		getStyledCell(col, row, style).a((double) v);
	}
	
	private void setLongCell(int col, w row, long v, d style) {
		getStyledCell(col, row, style).a((double) v);
	}
	
	private void setDoubleCell(int col, w row, Double v, d style) {
		getStyledCell(col, row, style).a(v);
	}
	
	private void setStringCell(int col, w row, String v, d style) {
		getStyledCell(col, row, style).a(v);
	}
	
	private String sanitizeName(String baseName) {
		return n.a(baseName);
	}

	/**
	 * If the name is already taken, a space and a number are added, counting from 2. For example,
	 * "Report" becomes "Report 2", then "Report 3".
	 */
	private String uniqueSheetName(String baseName) {
		String res = sanitizeName(baseName);
		if (workbook.d(res) != null) {
			int idx = 2;
			String sheetName = res;
			while (workbook.d(sheetName.concat(" ").concat(String.valueOf(idx))) != null) {
				idx++;
			}
			sheetName = sheetName.concat(" ").concat(String.valueOf(idx));
			res = sheetName;
		}
		return res;
	}
	
	/**
	 * The string is accepted only as 8 digits in yyyyMMdd form, with year 1900 to 2199, month 1 to
	 * 12 and day 1 to 31. Day is not checked against the month, so "20230231" passes.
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

	private CalendarDate parseDate(String v) {
		int year = Integer.valueOf(v.substring(0, 4));
		int month = Integer.valueOf(v.substring(4, 6));
		int day = Integer.valueOf(v.substring(6));
		// CalendarDate takes a zero-based month, so the month from the string is lowered by one.
		CalendarDate date = new CalendarDate(year, month - 1, day);
		return date;
	}

	/**
	 * This falls back to cellStyle when the column has no style of its own.
	 */
	private d getColumnStyle(int idx) {
		d res = sheet.e(idx);
		if (res == null)
			res = cellStyle;
		return res;
	}
	
	/**
	 * The format string is both the cache key and the data format. For example, "0.00" gives one
	 * shared style for all two-decimal cells.
	 */
	private d getOrCreateStyle(String styleName) {
		d res = findStyle(styleName);
		if (res == null) {
			res = workbook.s();
			res.a(getFormatIndex(styleName));
			styleCache.put(styleName, res);
		}
		return res;
	}
	
	/**
	 * This creates the cache on first use. It never creates a style, so callers get null for an
	 * unknown name and the cell style is set to null.
	 */
	private d findStyle(String styleName) {
		if (styleCache == null)
			styleCache = new HashMap<String, d>();
		else
			if (styleCache.containsKey(styleName))
				return styleCache.get(styleName);
		return null;
	}
	
	/**
	 * Errors are caught as well as exceptions, so a failed evaluation is reported and the save
	 * still goes ahead.
	 */
	private void recalculate() {
		try {
			workbook.q().b().a();
		} catch (Error e) {
			ErrorReporter.reportError(e, activity);
		} catch (Exception e) {
			ErrorReporter.reportError(e, activity);
		}
	}
	
	private void setFormula(x sheet, int col, int row, String formula) {
		b cell = getCellAt(sheet, col, row);
		// cell type 2: formula
		cell.a(2);
		cell.b(formula);
		needsRecalc = true;
	}
	
	/**
	 * An existing file is never overwritten. The first free name is used: base.xls, then
	 * base_1.xls, base_2.xls and so on.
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
	private void enlargeRow(w row) {
		scaleRowHeight(row, 1.2);
	}
	private void scaleRowHeight(w row, double scale) {
		row.a((short) (row.c() * scale));
	}

	public void setTextAt(int col, int row, String text) {
		b cell = getCellAt(sheet, col, row);
		cell.a(text);
	}
	
	/**
	 * This replaces the row object at that index, so cells already in it are not kept. Every value
	 * gets headerStyle, and the row is made 20% taller.
	 */
	public void writeRow(int row, String[] data) {
		w rowObj = getRow(sheet, row);
		int col = 0;
		for (String s : data) {
			setStringCell(col, rowObj, s, headerStyle);
			col++;
		}
		enlargeRow(rowObj);
	}
	
	public void appendRow(String[] data) {
		writeRow(rowIndex, data);
		rowIndex++;
	}
	
	private void putStyle(String styleName, d style) {
		if (styleCache == null)
			styleCache = new HashMap<String, d>();
		styleCache.put(styleName, style);
	}
	
	private void applyFooterStyle(x sheet, int col, int row) {
		getCellAt(sheet, col, row).a(footerStyle);
	}
	
	public void applyFooterAt(int col, int row) {
		applyFooterStyle(sheet, col, row);
	}
	public void applyFooterRange(int colFrom, int colTo, int row) {
		for (int col = colFrom; col <= colTo; col++) {
			applyFooterAt(col, row);
		}
	}
	
	public Boolean createWorkbook(String baseName) {
		workbook = new ad();
		// An empty name lets the workbook choose a default sheet name.
		sheet = StringUtils.isEmpty(baseName) ? workbook.u() : workbook.e(sanitizeName(baseName));
		initStyles();
		return true;
	}
	
	public Boolean createDefaultWorkbook() {
		return createWorkbook("");
	}
	
	/**
	 * This must run after the workbook exists. Styles opened with openWorkbook are not set up by
	 * it.
	 */
	public void initStyles() {
		p font = createDefaultFont();
		cellStyle = workbook.s();
		cellStyle.a(font);
		baseFont = workbook.t();
		baseFont.a((short) 10);
		baseFont.a("Times");
		baseFont.b((short) 700);
		headerStyle = workbook.s();
		headerStyle.a(baseFont);
		headerStyle.c((short) 2);
		headerStyle.g((short) 1);
		
		footerStyle = workbook.s();
		footerStyle.a(baseFont);
		footerStyle.c((short) 2);
		footerStyle.f((short) 1);

		subTitleStyle = workbook.s();
		subTitleStyle.a(baseFont);

		sumStyle = workbook.s();
		sumStyle.a(baseFont);
		sumStyle.b((short) 3);
		p titleFont = workbook.t();
		titleFont.a((short) 14);
		titleFont.a("Times");
		titleFont.b((short) 700);
		titleStyle = workbook.s();
		titleStyle.a(titleFont);
		
	}
	
	public Boolean openWorkbook(File baseFileSpec) {
		Boolean res = false;
		try {
			FileInputStream fis = new FileInputStream(baseFileSpec);
			workbook = new ad(fis);
			// Only the first sheet becomes current. A failed open leaves the earlier workbook and
			// sheet in place.
			sheet = workbook.g(0);
			res = true;
		} catch (Exception e) {
			showOpenError(baseFileSpec, e);
		} catch (Error e) {
			ErrorReporter.reportError(e, activity);
		}
		return res;
	}
	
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

	public void activateSheet(int index) {
		activateSheetAt(index, index);
	}
	
	public void writeTitle(String title) {
		w row = getRow(sheet, rowIndex);
		setStringCell(0, row, title, titleStyle);
		row.a((short)(row.c() * 1.5));
		// A title or subtitle uses two rows, which leaves one blank row before the next output.
		rowIndex += 2;
	}
	
	public void writeSubTitle(String subTitle) {
		w row = getRow(sheet, rowIndex);
		setStringCell(0, row, subTitle, subTitleStyle);
		enlargeRow(row);
		rowIndex += 2;
	}
	
	public void formatHeader() {
		headerStyle.b((short) 2);
		headerStyle.a(true);		
	}
	
	public void setStringAtColumn(int col, int row, String s) {
		w rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, s, getColumnStyle(col));
	}

	public void setStringAt(int col, int row, String s) {
		w rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, s, subTitleStyle);
	}
	
	public void setStringWithHeaderStyle(int col, int row, String v) {
		w rowObj = getOrCreateRow(sheet, row);
		setStringCell(col, rowObj, v, headerStyle);
	}

	public void setDoubleAt(int col, int row, double v) {
		w rowObj = getOrCreateRow(sheet, row);
		// An existing cell keeps its style and only its value changes. A new cell takes the column
		// style, or cellStyle when there is none.
		b cell = rowObj.d(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.a(v);
	}
	
	public void setDecimalAt(int col, int row, double v, int decimalPlace) {
		// decimalPlace 2 builds "0.00". A value of 0 leaves "0." with a trailing point.
		String format = "0.".concat(StringUtils.repeat("0", decimalPlace));
		w rowObj = getOrCreateRow(sheet, row);
		b cell = getStyledCell(col, rowObj, getOrCreateStyle(format));
		cell.a(v);
	}
	
	public void writeColumnSum(int col, int row, int rowTop, int rowBottom) {
		// the sum cell must not lie inside its own range
		if (isOutside(row, rowTop, rowBottom)) {
			String formula = sumRange(col, rowTop, col, rowBottom);
			setFormula(sheet, col, row, formula);
		}
	}

	public void writeSumIfOutside(int col, int row, int cellLeft, int cellRight) {
		// A formula in a cell it sums would refer to itself, so a col between cellLeft and
		// cellRight writes nothing.
		if ((col < cellLeft) || (cellRight < col)) {
			String formula = sumRange(cellLeft, row, cellRight, row);
			setFormula(sheet, col, row, formula);
		}
	}
	
	public void writeLabelAt(String label, String v, int col) {
		writeSubTitle(label);
		// writeSubTitle has already moved rowIndex on by two, so rowIndex - 2 is the label's own
		// row.
		setStringCell(col, getOrCreateRow(sheet, rowIndex - 2), v, sumStyle);
	}
	
	public int getColumnWidth(int col) {
		return sheet.c(col);
	}
	
	public void setColumnWidth(int col, int width) {
		sheet.a(col, width);
	}
	
	public void scaleColumnWidth(int col, double scale) {
		setColumnWidth(col, (int) (getColumnWidth(col) * scale));
	}
	
	/**
	 * A width of 0 hides the column. Any other value scales the current width rather than setting
	 * an absolute one.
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
		sheet.a(col, hidden);
	}
	
	public void setStringStyled(int col, int row, String v, String customStyle) {
		b cell = getCellAt(sheet, col, row);
		cell.a(v);
		cell.a(findStyle(customStyle));
	}
	
	public void setIntStyled(int col, int row, int v, String customStyle) {
		w rowObj = getOrCreateRow(sheet, row);
		getStyledCell(col, rowObj, findStyle(customStyle)).a((double) v);
	}
	
	public void renameSheet(String name) {
		String uniqueName = uniqueSheetName(name);
		workbook.a(workbook.a(sheet), uniqueName);
	}

	public void nextRow() {
		rowIndex++;
	}

	public File saveToDefaultFile() {
		return saveWorkbook(nextAvailableFile());
	}
	public File saveWorkbook(File baseFile) {
		File res = null;
		try {
			// Formulas are evaluated before writing only if one was set, so opened files show
			// cached results.
			if (needsRecalc)
				recalculate();
			FileOutputStream fos = new FileOutputStream(baseFile);
			workbook.a(fos);
			// The stream is not closed if the write throws. In that case null is returned and the
			// error is reported.
			fos.close();
			res = baseFile;
		} catch (Exception e) {
			ErrorReporter.reportError(e, activity);
		}
		return res;
	}
	
	public DateUtils.CalendarDate getCellDate(int col, int row) {
		CalendarDate res = null;
		w rowObj = sheet.f(row);
		if (rowObj == null)
			res = new CalendarDate();
		else {
			b cell = rowObj.d(col);
			if (cell == null)
				res = new CalendarDate();
			else {
				switch (cell.e()) {
				case 0: // numeric
					// Numeric cells may hold a date typed as a plain number like 20240131. The
					// value is truncated to a long and tried as yyyyMMdd first. Only if that fails
					// is it read as a spreadsheet date serial.
					String dateStr = String.valueOf((long) cell.h());
					if (isDateString(dateStr)) {
						res = parseDate(dateStr);
					} else {
						Date sysDate = cell.i();
						res = new CalendarDate(sysDate);
					}
					break;
				case 1: // string
					dateStr = cell.j();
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
		w rowObj = getOrCreateRow(sheet, row);
		b cell = rowObj.d(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.a((double) v);
	}
	
	public void setIntegerAt(int col, int row, Integer v) {
		w rowObj = getOrCreateRow(sheet, row);
		b cell = rowObj.d(col);
		if (cell == null)
			cell = getStyledCell(col, rowObj, getColumnStyle(col));
		cell.a((double) v);
	}

	public void exportCursor(Cursor c, final ColumnMapping columnMap, final CursorCallback callback) {
		w row;
		int[] columnTypes;
		String[] titles = columnMap.getTitles();
		if (titles != null) {
			appendRow(titles);
		}
		
		if (c.moveToFirst()) {
			// indexes is non-null here only if at least one column was mapped. An empty mapping
			// makes the loops below fail.
			final int[] indexes = columnMap.getColumnIndexes();
			if (callback != null) {
				// beforeCell gets the row just above the first data row, which is the title row
				// when titles were written.
				int headerRow = this.rowIndex - 1;
				for (int ri = 0; ri < indexes.length; ri++) {
					callback.beforeCell(SheetExporter.this, c, indexes[ri], ri, headerRow);
				}
			}
			columnTypes = AppUtils.getColumnTypes(c);
			do {
				row = getRow(SheetExporter.this.sheet, rowIndex);
				// Callbacks receive the row number as the sheet reports it, which should match
				// rowIndex at this point.
				int rowNum = row.a();
				for (int ci = 0; ci < indexes.length; ci++) {
					final int colIndex = indexes[ci];
					if ((callback != null) && (callback.handleCell(SheetExporter.this, c, colIndex, ci, rowNum)))
						continue;
					// A column reported as null in the first row gets its type asked again, and
					// only on SDK 11 or later. The new type is written back into columnTypes, so
					// later rows reuse it rather than asking again.
					if ((columnTypes[colIndex] == Cursor.FIELD_TYPE_NULL) && (AppUtils.getSdkVersion() >= 11)) {
								columnTypes[colIndex] = CursorColumnTypes.getColumnType(c, c.getColumnName(colIndex), colIndex);
					}
					// Types not matched below, such as blobs or nulls still unresolved, leave the
					// cell empty.
					switch (columnTypes[colIndex]) {
					case Cursor.FIELD_TYPE_STRING:
						String strVal = c.getString(colIndex);
						setStringCell(ci, row, strVal, getColumnStyle(ci));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
							// Integer columns whose names start with "Year" are exported as a
							// formatted date. The rest of the name after "Year" is passed to
							// CalendarDate as the month column name.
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
						// Type code 8 is outside Cursor's own FIELD_TYPE constants and stands for
						// long values here. Columns whose names start with "data", in any case,
						// are turned into formatted date text. All other such columns are written
						// as numbers, and the break inside the else skips the string write below.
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
						default:
							break;
						}
					}
				rowIndex++;
			} while (c.moveToNext());
			if (callback != null) {
				for (int ri = 0; ri < indexes.length; ri++) {
					// afterCell is called once per mapped column with the row just below the last
					// data row, for example to place a total there.
					callback.afterCell(SheetExporter.this, c, indexes[ri], ri, rowIndex);
				}
			}
			// Widths are applied only when the cursor had rows. An empty cursor leaves the title
			// row, if any, and nothing else.
			setColumnWidths(columnMap.getWidths());
		}
	}
	
	public String getCellText(int col, int row) {
		String res;
		w rowObj = sheet.f(row);
		if (rowObj == null)
			return null;
		else {
			b cell = rowObj.d(col);
			if (cell == null) {
				return null;
			} else {
				int cellType = cell.e();
				switch (cellType) {
				case 4: // boolean
					// Booleans are given as "1" or "0" rather than as words.
					if (cell.l()) {
						res = "1";
					} else {
						res = "0";
					}
					break;
				case 0: // numeric
					double d = cell.h();
					long i = (long) d;
					// Whole numbers are printed without ".0", for example 3.0 becomes "3" while
					// 3.5 stays "3.5".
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
					res = cell.j();
				}
			}

		}
		return res;
	}
	
	/**
	 * Returns a COUNTA formula counting the cells that are not empty in a specified range
	 */
	public String countRange(int cellLeft, int rowTop, int cellRight, int rowBottom) {
		String funcName = "COUNTA";
		return wrapFunction(funcName, cellLeft, rowTop, cellRight, rowBottom);
	}
	
	public void formatColumn(int col) {
		d style = sheet.e(col);
		if (style == null) {
			style = workbook.s();
			style.a(cellStyle);
		}
		style.a(true);
		sheet.a(col, style);
	}
	
	public void ensureRow(int row) {
		getOrCreateRow(sheet, row);
	}

	public void mergeCells(int colLeft, int rowTop, int colRight, int rowBottom) {
		sheet.a(new org.apache.poi.d.d.b(rowTop, rowBottom, colLeft, colRight));
		// Every cell in the merged area takes the style of the top-left cell, so borders cover the
		// whole area.
		d style = getCellAt(sheet, colLeft, rowTop).v();
		for (int row = rowTop; row <= rowBottom; row++) {
			w rowObj = getOrCreateRow(sheet, row);
			for (int col = colLeft; col <= colRight; col++) {
				getOrCreateCell(col, rowObj).a(style);
			}
		}
	}
	
	public void scaleRowAt(int row, double scale) {
		w rowObj = getOrCreateRow(sheet, row);
		scaleRowHeight(rowObj, scale);
	}
	
	public void enlargeRowAt(int row) {
		w rowObj = getRow(sheet, row);
		enlargeRow(rowObj);
	}
	
	public int getFirstRow() {
		return sheet.c();
	}
	
	public int getLastRow() {
		return sheet.d();
	}
	
	public int getRowCount() {
		// This assumes the first and last row numbers are inclusive. A sheet with no rows may not
		// give 0.
		return getLastRow() - getFirstRow() + 1;
	}
	
	public void touchRow(int row) {
		getRow(sheet, row);
	}
	
	public void setColumnStyle(int col, String customStyle) {
		sheet.a(col, getOrCreateStyle(customStyle));
	}

	public void setCellStyleByName(int col, int row, String customStyle) {
		b cell = getCellAt(sheet, col, row);
		cell.a(findStyle(customStyle));
	}
	
	public void setStyleAt(int col, int row, String customStyle) {
		b cell = getCellAt(sheet, col, row);
		cell.a(getOrCreateStyle(customStyle));
	}
	
	public void setFormulaAt(int col, int row, String formula) {
		setFormula(sheet, col, row, formula);
	}
	/**
	 * Opens a sheet by index and renames it
	 */
	public int openSheet(int sheet, String sheetName) {
		this.sheet = workbook.h(sheet);
		renameSheet(sheetName);
		return workbook.b();
	}
	/**
	 * Activates a sheet by index
	 */
	public void activateSheetAt(int sheet, int firstVisibleSheet) {
		workbook.f(sheet);
		workbook.b(firstVisibleSheet);
	}
	public void defineStyle(String styleName, StyleType type, String format) {
		d style = workbook.s();
		style.a(styleFor(type));
		style.a(getFormatIndex(format));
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
		d style = workbook.s();
		style.a(styleFor(type));
		style.a(getFormatIndex(format));
		if (applyFont) {
			// Cell-type styles get the plain font. All other types share the bold baseFont, so
			// changing that font changes them all.
			style.a((type == StyleType.StyleCell) ? createDefaultFont() : baseFont);
		}
		putStyle(styleName, style);
	}
	
	/**
	 * Defines a style by specifying active border style
	 * @param styleName key to look the style up with
	 * @param bas the predefined style the new one is based on
	 * @param bottom
	 * @param top
	 * @param left
	 * @param right
	 */
	public void defineStyleFlags(String styleName, StyleType bas,
			boolean bottom, boolean top, boolean left, boolean right) {
		defineStyleAligned(styleName, bas, bottom, top, left, right, Alignment.undefined);
	}
	
	public void defineStyleAligned(String styleName, StyleType bas,
			boolean bottom, boolean top, boolean left, boolean right, Alignment alignment) {
		d style = workbook.s();
		style.a(styleFor(bas));
		style.d(bottom ? (short) 1 : (short) 0);
		style.f(top ? (short) 1 : (short) 0);
		style.e(left ? (short) 1 : (short) 0);
		style.g(right ? (short) 1 : (short) 0);
		style.b(alignmentCode(alignment));
		putStyle(styleName, style);

	}



}
