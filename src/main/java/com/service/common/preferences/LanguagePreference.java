/*
 * Runs the language settings screen, which fills three lists: the app language, an optional date
 * format, and a translation-export trigger. Changing the app language restarts the activity, and
 * choosing a date format updates its summary. Picking an export source language opens a dialog for
 * the target language. The choice is stored in fields, then a background thread checks storage
 * permission, switches the shared Resources locale to read every selected string in both
 * languages, writes them to a spreadsheet and reapplies the app language in a finally block.
 * Static helpers let other code read the stored date format without an instance.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.norvevo.excel.SheetExporter;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;
import com.service.common.files.FileExporter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LanguagePreference extends PreferenceBase
{
	/**
	 * Assigned in LoadPreferences; the summary helpers read its entries, so they only work after
	 * LoadPrefDateFormatEntries has run.
	 */
	private ListPreference prefDateFormat;
	
	private static final String KeyPrefDateFormat = "prefDateFormat";
	private static final String KEY_TranslateFrom = "TranslateFrom";
	private static final String KEY_TranslateTo = "TranslateTo";
	/**
	 * The last chosen export pair is kept in fields so the permission callback and state restore
	 * can rerun the export. The target is a position in the shifted dialog list, not an index into
	 * the languages array.
	 */
	private String exportTranslationFrom;
	private int exportTranslationTo;
	public static final String KeyPrefConflanguage = "prefConflanguage";

	public LanguagePreference(final PreferenceActivity activity) 
	{
		super(activity);
		LoadPreferences();
	}
	
	public LanguagePreference(final PreferenceFragment pref) 
	{
		super(pref);
		LoadPreferences();
	}
	
	private void LoadPreferences() 
	{	
		CommonApplication app = (CommonApplication) mContext.getApplicationContext();
		
		final ListPreference prefLanguage = (ListPreference) findPreference(KeyPrefConflanguage);
		prefLanguage.setEntries(app.getLanguageNamesArray());
		prefLanguage.setEntryValues(app.getLanguageValuesArray());
		// A stored value that matches none of the entries leaves getEntry null, so the first
		// language is selected instead.
		if(prefLanguage.getEntry() == null)
			prefLanguage.setValueIndex(0);
        prefLanguage.setSummary(prefLanguage.getEntry());
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            	// The activity restarts so the new language takes effect on screen.
            	restartActivity();
                return true;
            }
        });
		
		prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
		// A boolean resource decides whether the date format is offered; if it is false, the
		// preference is removed from the "prefLanguage" category.
		if(mContext.getResources().getBoolean(AppResources.BoolIds.com_useDateFormat))
		{
	        LoadPrefDateFormatEntries();	        
	        setSummaryPrefDateFormat();
	        
	        prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
	                setSummaryPrefDateFormat((String)newValue);
	                return true;
	            }
	        });
	        
		} else
		{
			PreferenceCategory grpLanguage = (PreferenceCategory) findPreference("prefLanguage");
			grpLanguage.removePreference(prefDateFormat);
		}
		
		ListPreference prefLanguageTranslate = (ListPreference) findPreference("prefLanguageTranslate");
		prefLanguageTranslate.setEntries(AppResources.ArrayIds.all_LanguagesName);
		prefLanguageTranslate.setEntryValues(AppResources.ArrayIds.all_LanguagesValues);
		// Clears the selection each time the screen loads, so this list works as a trigger for an
		// export rather than a kept setting.
		prefLanguageTranslate.setValue(null);
        prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                
                final String From = (String)newValue;

                // drop the first language name and offer "Other" as the last choice
                String[] dest = mContext.getResources().getStringArray(AppResources.ArrayIds.all_LanguagesName);
                // Shifts the names left by one and puts "Other" last, e.g. [A,B,C,D] becomes
                // [B,C,D,Other]. Dialog position p then matches array index p+1, as in
                // getLanguage, and the last position, which is preselected, means Other.
                for(int i = 0; i < dest.length - 1; i++)
                	dest[i] = dest[i + 1];
    			dest[dest.length - 1] = "Other";
                
                new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(AppResources.StringIds.com_TranslateTo, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(From)]))
                .setSingleChoiceItems(dest, (dest.length - 1), null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    	
                        // The list listener is null, so the choice is read from the list view when
                        // OK is pressed.
                        final int checkedItemPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    	exportTranslationFrom = From;
                        exportTranslationTo = checkedItemPosition;
                        ExportExcelTranslation();
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
                
                return true;
            }
        });
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) 
	{
		// Saved so that a recreated screen can still export the pair once permission is granted.
		outState.putString(KEY_TranslateFrom, exportTranslationFrom);
		outState.putInt(KEY_TranslateTo, exportTranslationTo);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) 
	{
		exportTranslationFrom  = savedInstanceState.getString(KEY_TranslateFrom);
		exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
	}
	
	/**
	 * These are the stored values of the date format list, and each equals its entry's index; "0"
	 * means use the system order.
	 */
	private static final String DateFormatSystem = "0";
	private static final String DateFormatDDMMYYYY = "1";
	private static final String DateFormatYYYYMMDD = "2";
	private static final String DateFormatMMDDYYYY = "3";
	
    private void LoadPrefDateFormatEntries() {
    	
    	// Entries and values share one order, which getDateFormatPattern relies on when it uses
    	// the value as an index.
    	prefDateFormat.setEntries(getEntries(mContext));

        // set values
        final CharSequence[] ev = new CharSequence[4];
        
        ev[0] = DateFormatSystem;
        ev[1] = DateFormatDDMMYYYY;
        ev[2] = DateFormatYYYYMMDD;
        ev[3] = DateFormatMMDDYYYY;
        
        prefDateFormat.setEntryValues(ev);
	}
    
	private void setSummaryPrefDateFormat() {
        setSummaryPrefDateFormat(prefDateFormat.getValue());
    }
    
    /**
     * Static so that getDateFormatPattern can build labels without an instance.
     */
    private static CharSequence[] getEntries(Context context) 
    {
    	final CharSequence[] e = new CharSequence[4];
        
        e[0] = context.getString(AppResources.StringIds.com_dateformat_system);
        e[1] = "DD/MM/YYYY";
        e[2] = "YYYY/MM/DD";
        e[3] = "MM/DD/YYYY";
        
        return e;

    }

    private void setSummaryPrefDateFormat(final String value) 
    {
        // An unknown or null value falls back to the first entry, the system label.
        int index = prefDateFormat.findIndexOfValue(value);
        if (index < 0)
            index = 0;
        if(index < prefDateFormat.getEntries().length)
        	prefDateFormat.setSummary(prefDateFormat.getEntries()[index]);
    }
    
    /**
     * Returns the day/month/year order. For example, stored "2" gives y,M,d, while empty, "0" or
     * any other value uses the system order.
     */
    public static char[] getDateFormatOrder(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String dateFormat = prefs.getString(KeyPrefDateFormat, DateFormatSystem);

        if (StringUtils.isNullOrEmpty(dateFormat) || dateFormat.equals(DateFormatSystem))
        	return DateFormat.getDateFormatOrder(context);
        
        switch (dateFormat) 
        {
        	case DateFormatDDMMYYYY:
        		return new char[] { 'd','M','y' }; 
        	case DateFormatYYYYMMDD:
        		return new char[] { 'y','M','d' }; 
        	case DateFormatMMDDYYYY:
        		return new char[] { 'M','d','y' }; 

        	default:
        		return DateFormat.getDateFormatOrder(context);
        }
    }
    
    /**
     * Returns null when the system format applies. Otherwise the value indexes the entry labels,
     * e.g. "1" selects "DD/MM/YYYY", which becomes "dd/MM/yyyy"; MM is kept as is.
     */
    public static String getDateFormatPattern(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String dateFormat = prefs.getString(KeyPrefDateFormat, DateFormatSystem);
    	
    	if (StringUtils.isNullOrEmpty(dateFormat) || dateFormat.equals(DateFormatSystem))
        	return null;
    	
    	String result = null;
    	    	
    	CharSequence[] entries = getEntries(context);
    	
    	int i = AppUtils.parseIntOrZero(dateFormat);
    	if(i < entries.length)
    		result = entries[i].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
    	
    	return result;
    }
    
	/**
	 * Index is a dialog position, hence the +1. The last position gives "Other".
	 */
	private String getLanguage(int index) 
	{
		boolean isOther = isOtherLanguage(index);
		
		String language = isOther ? "Other" : mContext.getResources().getStringArray(AppResources.ArrayIds.all_LanguagesValues)[index+1];
		
		return language;
	}

	private String getLanguageName(int index) 
	{
		boolean isOther = isOtherLanguage(index);
		
		String language = isOther ? "Other" : mContext.getResources().getStringArray(AppResources.ArrayIds.all_LanguagesName)[index+1];
		
		return language;
	}

	private void ExportExcelTranslation()
	{
	    // The export runs off the UI thread. It reads the fields, so the permission callback can
	    // call it again.
	    new Thread(GetRunnableExport(mActivity, exportTranslationFrom, exportTranslationTo)).start();
	}

	/**
	 * Returns the saved file, or null if the workbook can't be created or any step throws.
	 */
	private File ExportResourcesToXls(Activity activity, String FromLang, int index) {
		    
		String key = null;
		int id = 0;
	    
	    try 
	    {

			boolean isOther = isOtherLanguage(index);
	    	
	    	CommonApplication application = (CommonApplication)mContext.getApplicationContext();  
	        Configuration config = new Configuration();
	    	config.locale = AppUtils.parseLocale(FromLang);
			Resources res = mContext.getResources();
			// This changes the context's Resources for the whole app until the finally block
			// reapplies the language preference.
			res.updateConfiguration(config, null);

			List<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
	    	for (Field field : application.getStringFields())
		    {
				key = field.getName();
	    		// Only keys with one of these prefixes are exported.
	    		if(translateResource(key))
	    		{
					// The resource id is read from the static field by reflection.
					id = (int)field.getInt(AppResources.StringIds.class);
	    			resourceItems.add(new ResourceItem(id, key, res.getString(id)));
	    		}
		    }
	    	
	    	for (Field field : application.getPluralsFields())
		    {
	    		key = field.getName();
	    		if(translateResource(key))
	    		{
					id = (int)field.getInt(AppResources.StringIds.class);
	    			// Each plural yields two items, for quantities 1 and 2, noted "=1" and ">1".
	    			resourceItems.add(new ResourceItem(id, key, res.getQuantityString(id, 1), 1));
	    			resourceItems.add(new ResourceItem(id, key, res.getQuantityString(id, 2), 2));
		    	}
		    }
	    	
	    	for (Field field : application.getArrayFields())
		    {
	    		key = field.getName();
	    		if(translateResource(key))
	    		{
					id = (int)field.getInt(AppResources.StringIds.class);
					String[] values = res.getStringArray(id);
					// Each array element becomes an item that keeps its index, so the target value
					// is reread from the same position.
					for(int i = 0; i < values.length; ++ i)
	    				resourceItems.add(new ResourceItem(id, key, values, i));
		    	}
		    }
				    	
			String ToLang = getLanguage(index);
			
			// "Other" has no locale, so ValueTo stays null and its cells are written empty.
			if(!isOther)
			{
				config.locale = AppUtils.parseLocale(ToLang);
				res.updateConfiguration(config, null);
				
				for (ResourceItem item : resourceItems) 
				{
					String value;
					// Quantity picks how the value is reread: -1 for an array element, 0 for a
					// plain string, otherwise a plural with that count.
					switch(item.Quantity)
					{
					case -1:
						value = res.getStringArray(item.Id)[item.Index];
						break;
					case 0:
						value = res.getString(item.Id);
						break;
					default:
						value = res.getQuantityString(item.Id, item.Quantity);
					}
					
					item.setValueTo(value);
				}
			}  
			
			String SheetName = "Strings_from_" + FromLang + "_" + "to_" + ToLang;
			
			SheetExporter sheet = new SheetExporter(activity, SheetName);
		
			if(!sheet.createWorkbook("Strings"))
			{
				return null;				
			}
						
			sheet.setColumnTextFormat(1);
			sheet.setColumnTextFormat(2);
			sheet.setColumnTextFormat(3);
		    
		    // Row 0 is the header, so data starts at row 1.
		    int i = 1;
		    for (ResourceItem resourceItem : resourceItems) 
		    {
		    	sheet.createRow(i);
				sheet.setCellValue(0, i, resourceItem.Key);
				int fromRows = writeSplitValue(sheet, 1, i, resourceItem.ValueFrom);
				int toRows = writeSplitValue(sheet, 2, i, resourceItem.ValueTo);
				sheet.setCellValue(3, i, resourceItem.Obs);
				// Excel rows are 1-based, so sheet row 1 is Excel row 2. The formula then joins A2
				// and C2 into a string XML line, or yields "" when C2 is empty.
				String excelRow = String.valueOf(i+1);
				sheet.setFormulaAt(4, i, "IF(C" + excelRow + "=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A" + excelRow + ", \"\"\">\", C" + excelRow + ", \"</string>\"))");
				
				// Advances by the rows used by the longer split value. For example, a 600-char
				// source (3 rows) and a 100-char target (1 row) put the next item at i+3.
				i += Math.max(fromRows, toRows);
		    }
		    
		    sheet.createHeaderRow(0);
		    	    
			sheet.setHeaderCell(0,0, "Key");
			sheet.setHeaderCell(1,0, FromLang);
			sheet.setHeaderCell(2,0, ToLang);
			sheet.setHeaderCell(3,0, res.getString(AppResources.StringIds.com_notes_2));
			sheet.setHeaderCell(4,0, "Key String");
			sheet.setCellValue(5,0, "to submit, please send to translations@mail.example");
			
			// The footer goes on the first row after the data.
			sheet.createHeaderRow(i);
			sheet.setCellValue(3, i, "to submit, please send to translations@mail.example");
			
			sheet.autoSizeColumn(0, true);
			sheet.setColumnWidth(1, 8000);
			sheet.setColumnWidth(2, 8000);
			sheet.setColumnWidth(3, 8000);
			sheet.autoSizeColumn(4, true);	
			
			return sheet.saveToDefaultFile();
		} 
		catch (Exception e) 
		{
			// The key and id of the last resource read identify the one that failed.
			Log.e("Error", "Key=" + key);
			Log.e("Error", "Id=" + id);
			ErrorReporter.report(e, activity);
			return null;
		}
		finally
		{
	        AppUtils.applyLanguagePref(activity);
		}
	}     

	private boolean isOtherLanguage(int index) {
		// The last entry of the values array stands for "Other".
		return index == mContext.getResources().getStringArray(AppResources.ArrayIds.all_LanguagesValues).length - 1;
	}
	
	private boolean translateResource(String key)
	{
		return key.startsWith("com_") || key.startsWith("loc_") || key.startsWith("pdf_") || key.startsWith("gps_");
	}

	/**
	 * Holds one exported value. Quantity is 0 for a string, 1 or 2 for a plural count, and -1 for
	 * an array element with Index set.
	 */
	private static class ResourceItem
	{
		public ResourceItem(int id, String key, String value)
		{
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(value);
			Quantity = 0;
			Index = -1;
			
			// Builds translator notes from the key suffix and the text. For example, key "x_short"
			// with value "%d items" gives "(if too long use shorter word; %d is a parameter)": the
			// "; " at the end is cut and brackets are added.
			StringBuilder sb = new StringBuilder();
		
			if(key.endsWith("_plural")) 			sb.append("plural; ");
			else if(key.endsWith("_short")) 		sb.append("if too long use shorter word; ");
			else if(key.endsWith("_abrev")) 		sb.append("abbreviated; ");
			if(ValueFrom.contains("\\n")) 		sb.append("\\n is a break line; ");
			if(ValueFrom.contains("%d"))		sb.append("%d is a parameter; ");
			if(ValueFrom.contains("%s"))		sb.append("%s is a parameter; ");
			
			if(sb.length() > 0)
				Obs = sb.insert(0,  "(").substring(0, sb.length()-2).concat(")");
		}
		
		public ResourceItem(int id, String key, String value, int quantity)
		{
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(value);
			Quantity = quantity;
			
			Index = -1;

			Obs = quantity == 1 ? "=1" : ">1";
		}
		
		public ResourceItem(int id, String key, String[] values, int index)
		{
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(values[index]);
			Quantity = -1;
			
			Index = index;
		}
		
		public int Id;
		public String Key;
		public String ValueFrom;
		public String ValueTo;
		public int Quantity;
		public String Obs;
		public int Index;
		
		private String GetStringRes(String s)
		{
			// Newlines become the two characters backslash and n, so a value fits one cell; the
			// note check looks for that escaped form.
			return s.replace("\n", "\\n");
		}
		
		public void setValueTo(String value)
		{
			ValueTo = GetStringRes(value);
			// A target equal to the source is blanked, so untranslated text shows as an empty cell
			// and the formula yields "".
			if(ValueTo.equals(ValueFrom))
				ValueTo = "";
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Reruns the export from the saved fields when access is granted for the request code that
		// GetRunnableExport passes.
		if(AppUtils.onPermissionResult(mActivity, grantResults))
		{
			switch(requestCode)
			{
			case 8460:
				ExportExcelTranslation();
				break;
			}
		}
	}

	// writes the value in chunks of 255 characters, one row per chunk; returns the number of rows used
	private int writeSplitValue(SheetExporter sheet, int col, int i, String value)
	{
		// A null or empty value writes a blank cell and uses no extra rows.
		if(value == null || value.length() <= 0)
		{
    		sheet.setCellValue(col, i, "");
			return 0;
		}
		
		int rowCount = 0;
		int length = value.length();
		int pos = 0;
		while(pos < length)
		{
			// The first chunk goes on the existing row i, and later chunks add rows. For example,
			// 600 chars become chunks 0-255, 255-510 and 510-600, which is 3 rows.
			if(rowCount != 0)
				sheet.addRow(i+rowCount);
			sheet.setCellValue(col, i+rowCount, value.substring(pos, Math.min(pos+255, length)));
			// For the source column, the target cell on each row written is blanked; the target
			// column is written afterwards and fills its own rows.
			if(col == 1)
				sheet.setCellValue(col+1, i+rowCount, "");
			
			rowCount++;
			pos += 255;
		}
		
		return rowCount;
	}
	
	private Runnable GetRunnableExport(final Activity mActivity, final String from, final int pos)
	{
	    // If permission isn't held yet, nothing runs here, and onRequestPermissionsResult starts
	    // the export again. Errors as well as exceptions are reported rather than thrown.
	    return new Runnable() { @Override public void run() 
	    {
	    	try
	    	{
				if(AppUtils.checkPermission2(mActivity, 8460, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					ErrorReporter.showMessage(mContext, AppResources.StringIds.com_newFile);
					final String title = mActivity.getString(AppResources.StringIds.com_prefLanguageTranslateTitle_2);
					File file = ExportResourcesToXls(mActivity, from, pos);
					FileExporter.exportFile(FileExporter.ExportAction.Export, file, mActivity, title, getLanguageName(pos), 0, AppResources.DrawableIds.com_ic_insert_drive_file_white);
	        	}
		    }
	    	catch(Error e){ ErrorReporter.report(e, mActivity); } 
	    	catch(Exception e){ ErrorReporter.report(e, mActivity); }
	    }};
	}
}
