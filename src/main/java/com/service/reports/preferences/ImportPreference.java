/*
 * Wires three preference entries to import actions. The report entry launches an external picker
 * and, after a confirmation dialog, hands the chosen file to ReportHelper. The tables entry picks
 * a spreadsheet, asks which kind of table it holds, and runs a background import of interested
 * people, publishers or monthly reports. The how-to entry shows each table's column layout. The
 * chosen file name lives in FileNameImport so picker results, the choice dialog, permission
 * callbacks and saved state all reach it. Each import opens an AttendanceSaver, walks the rows
 * with one progress tick per row reached, and reports saved and failed counts in a finally block.
 */
package com.service.reports.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.norvevo.excel.SheetExporter;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.ImportUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.AttendanceSaver;
import com.service.reports.R;
import com.service.reports.ReportHelper;

/**
 * Preference controller whose click listeners are set once in the constructors; result and
 * permission callbacks arrive through the overridden PreferenceBase hooks.
 */
public class ImportPreference extends PreferenceBase {
	/**
	 * Positions in the array built by getItensImportar, matched against the checked position of
	 * the choice dialog; the two orders must stay in step.
	 */
	public static final int ItemInterested = 0;
	public static final int ItemPublishers = 1;
	public static final int ItemReports = 2;

	@Override
	public void close() {
		this.dispose();
	}

	/**
	 * A null intent from ReportHelper leads to the not-installed toast; otherwise request code 10
	 * routes the picker's result to ImportingBdReport in onActivityResult.
	 */
	private void CallReportService() {
		Intent pickIntent = ReportHelper.createImportIntent(mContext);
		if (pickIntent == null) {
			Toast.makeText(mActivity, R.string.loc_NotInstaled, Toast.LENGTH_SHORT).show();
		} else {
			startActivityForResult(pickIntent, 10);
		}
	}

	/**
	 * Bundle key under which FileNameImport survives recreation of the hosting screen.
	 */
	private static final String Key_FileName = "FileName";

	/**
	 * Set by the request 36 result or by ImportBdReport(String), and read again when a permission
	 * result or dialog choice arrives later; each runnable receives the value current when its
	 * thread is created.
	 */
	private String FileNameImport;

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
		// Listeners are attached here, so clicks work as soon as either constructor returns.
		this.LoadPreferences();
	}

	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
		this.LoadPreferences();
	}

	/**
	 * Items follow the column order the interested import reads, columns 0 to 10 (first name, last
	 * name, group, student, three phones, email, street, city, notes); changing one side means
	 * changing the other.
	 */
	private ImportUtils.ImportMessageBuilder GetHowToInterested() {
		return new ImportUtils.ImportMessageBuilder(mContext).appendResourceText(R.string.loc_Interested_plural)
				.addItemResource(R.string.com_nameFirst).addItemResource(R.string.com_nameLast)
				.addItemResource(R.string.com_Group).addItemResource(R.string.loc_Student).addYesNo()
				.addItemResource(R.string.loc_phoneMobile).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_phoneHome).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_phoneWork).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_email_2).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.com_street).addItemResource(R.string.com_city)
				.addItemResource(R.string.com_notes_2);
	}

	/**
	 * Items match columns 0 to 19 of the publisher import, from the unique number through gender
	 * at 12, phones at 13 to 15, email at 16 and notes at 19.
	 */
	private ImportUtils.ImportMessageBuilder GetHowToPublishers() {
		return new ImportUtils.ImportMessageBuilder(mContext).appendResourceText(R.string.loc_Publisher_plural)
				.addItemResource(R.string.com_import_uniqueNumber).addItemResource(R.string.com_nameFirst)
				.addItemResource(R.string.com_nameLast).addItemResource(R.string.loc_ServiceGroup)
				.addItemResource(R.string.loc_PioneerReg_2).addYesNo().addItemResource(R.string.loc_Servant).addYesNo()
				.addItemResource(R.string.loc_Elder).addYesNo().addItemResource(R.string.loc_Anointed).addYesNo()
				.addItemResource(R.string.loc_disfellowshipped).addYesNo().addItemResource(R.string.com_disabled)
				.addYesNo().addItemResource(R.string.loc_BirthDate).addItemResource(R.string.loc_BaptismDate)
				.addItemResource(R.string.com_import_Gender).addGenderMW()
				.addItemResource(R.string.loc_phoneMobile).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_phoneHome).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_phoneWork).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.loc_email_2).appendParenResource(R.string.com_contact)
				.addItemResource(R.string.com_street).addItemResource(R.string.com_city)
				.addItemResource(R.string.com_notes_2);
	}

	/**
	 * Items match columns 0 to 13 of the report import: name, year, month, then the counts in
	 * sheet order, with notes last at 13.
	 */
	private ImportUtils.ImportMessageBuilder GetHowToReports() {
		return new ImportUtils.ImportMessageBuilder(mContext).appendResourceText(R.string.loc_reports)
				.addItemResource(R.string.com_name_2).appendParenResource(R.string.loc_Publisher_2)
				.addItemResource(R.string.com_year_2).addItemResource(R.string.com_month_2)
				.appendSemicolonLine(R.string.loc_import_month).addItemResource(R.string.loc_Books)
				.appendSemicolonLine(R.string.loc_import_before2016).addItemResource(R.string.loc_Tracts)
				.appendSemicolonLine(R.string.loc_import_before2016).addItemResource(R.string.loc_Placements)
				.appendSemicolonLine(R.string.loc_import_after2016).addItemResource(R.string.loc_Video)
				.appendSemicolonLine(R.string.loc_import_after2016).addItemResource(R.string.com_time_hour_2_plural)
				.addItemResource(R.string.com_time_minutes_2).addItemResource(R.string.loc_Magazines)
				.appendSemicolonLine(R.string.loc_import_before2016).addItemResource(R.string.loc_ReturnVisit)
				.addItemResource(R.string.loc_BibleStudy).addItemResource(R.string.loc_PioneerReg_2)
				.appendSemicolonLine(R.string.loc_import_pioneer).addItemResource(R.string.com_notes_2);
	}

	/**
	 * Static, with the file name and activity captured as finals, so the worker thread reads no
	 * fields of this preference; it is the only import whose saver is given the publisher state
	 * from GetPublisher.
	 */
	private static Runnable GetRunnableInterested(final String FileName, final Activity mActivity) {
		return new Runnable() {

			@Override
			public void run() {
				AttendanceSaver saver = new AttendanceSaver(mActivity, false, GetPublisher(mActivity));
				int ResultSave = 0;
				int ResultFail = 0;
				try {
					// The saver is opened before the workbook; if the workbook cannot be opened
					// the early return still runs finally, which closes the saver and reports 0
					// saved and 0 failed.
					saver.open();
					SheetExporter sheet = ImportUtils.openWorkbook(FileName, mActivity);
					if (sheet == null)
						return;

					String CurrentGroup = "";
					long IdGroup = 0;
					int LastRow = sheet.getLastRow();
					int LastCol = sheet.getLastColumn();

					// Every skipped or processed row sends one progress tick so the progress count
					// matches the row count.
					for (int row = sheet.getFirstRow(); row <= LastRow; row++) {
						// Column 0, the first name, is the only cell that decides whether a row is
						// imported.
						if (StringUtils.isBlank(sheet.getCellText(0, row))) {
							ImportUtils.sendProgressTick();
							continue;
						}

						// Phones pass through normalizeName while the email is used as read; all
						// four feed the device contact lookup, which is why importarInterested
						// requires READ_CONTACTS first.
						String PhoneMobile = ImportUtils.normalizeName(sheet.getCellText(4, row));
						String PhoneHome = ImportUtils.normalizeName(sheet.getCellText(5, row));
						String PhoneWork = ImportUtils.normalizeName(sheet.getCellText(6, row));
						String Email = sheet.getCellText(7, row);
						String contactUri = ImportUtils.lookupContactUri(mActivity, Email, PhoneMobile,
								PhoneHome, PhoneWork);
						String thumbnailUri = ImportUtils.parseContactUri(mActivity, contactUri);

						// Group lookups are cached by name across consecutive rows; a blank cell
						// resets IdGroup to 0 and clears CurrentGroup, so a following row
						// repeating the earlier name looks the group up again.
						if (!StringUtils.isBlank(sheet.getCellText(2, row))) {
							if (!CurrentGroup.equals(sheet.getCellText(2, row))) {
								CurrentGroup = sheet.getCellText(2, row);
								// A result of 0 means no group of that name exists, so one is
								// created. With group cells "A", "A", "B" the first row looks up
								// A, the second reuses its id, the third looks up B.
								IdGroup = saver.findIdByName("interested_groups", CurrentGroup);
								if (IdGroup == 0)
									IdGroup = saver.addInterestedGroup(CurrentGroup);
							}
						} else {
							IdGroup = 0;
							CurrentGroup = "";
						}

						// The boolean from saveInterested decides which counter grows; column 3,
						// the student flag, is passed as an Integer from parseIntegerOrNull.
						if (saver.saveInterested(sheet.getCellText(0, row), sheet.getCellText(1, row), contactUri, thumbnailUri, IdGroup,
								AppUtils.parseIntegerOrNull(sheet.getCellText(3, row)), PhoneMobile, PhoneHome, PhoneWork, Email,
								sheet.getCellText(8, row), sheet.getCellText(9, row), sheet.getCellText(10, row)))
							ResultSave++;
						else
							ResultFail++;

						ImportUtils.sendProgressTick();
					}
				} catch (Exception e) {
					// An exception stops the remaining rows; the counts gathered so far are still
					// reported by finally.
					ErrorReporter.report(e, mActivity);
				} finally {
					saver.close();
					// Done in finally so the progress display gets final counts after success, an
					// early return or an exception alike.
					ImportUtils.updateProgress(ResultSave, ResultFail);
				}
			}

		};
	}

	/**
	 * Builds the publisher state from the private "main" shared preferences each time it is
	 * called.
	 */
	private static ReportHelper.PublisherState GetPublisher(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return new ReportHelper.PublisherState(preferences);
	}

	private static Runnable GetRunnablePublisher(final String FileName, final Activity mActivity) {
		return new Runnable() {

			@Override
			public void run() {
				// Unlike the interested import, this saver is created without a publisher state.
				AttendanceSaver saver = new AttendanceSaver(mActivity, false);
				int ResultSave = 0;
				int ResultFail = 0;
				try {
					saver.open();
					SheetExporter sheet = ImportUtils.openWorkbook(FileName, mActivity);
					if (sheet == null)
						return;

					String CurrentGroup = "";
					long IdGroup = 0;
					int LastCol = sheet.getLastColumn();
					int LastRow = sheet.getLastRow();

					// Rows start at the first row as in the interested import; a row is
					// skipped, with a progress tick, only when column 1 is blank.
					for (int row = sheet.getFirstRow(); row <= LastRow; row++) {
						// Column 1 holds the first name; column 0, the unique number, may be
						// blank.
						if (StringUtils.isBlank(sheet.getCellText(1, row))) {
							ImportUtils.sendProgressTick();
							continue;
						}

						String PhoneMobile = ImportUtils.normalizeName(sheet.getCellText(13, row));
						String PhoneHome = ImportUtils.normalizeName(sheet.getCellText(14, row));
						String PhoneWork = ImportUtils.normalizeName(sheet.getCellText(15, row));
						String Email = sheet.getCellText(16, row);
						String contactUri = ImportUtils.lookupContactUri(mActivity, Email, PhoneMobile,
								PhoneHome, PhoneWork);
						String thumbnailUri = ImportUtils.parseContactUri(mActivity, contactUri);
						// Birth and baptism dates are read as dates from columns 10 and 11, not as
						// text.
						DateUtils.CalendarDate Birthdate = sheet.getCellDate(10, row);
						DateUtils.CalendarDate BaptismDate = sheet.getCellDate(11, row);

						// M stands for gender 1 (male), F and W for 0 (female)
						Integer Gender = null;
						// The letters are read before any numeric parse; any other non-blank
						// text is parsed as a number and becomes null if it is not one.
						if ("M".equals(sheet.getCellText(12, row))) {
							// The comparisons are case-sensitive: "M" gives 1 and "W" gives 0, but
							// "m" falls through to the numeric parse.
							Gender = 1;
						} else if ("F".equals(sheet.getCellText(12, row)) || "W".equals(sheet.getCellText(12, row))) {
							Gender = 0;
						} else if (!StringUtils.isBlank(sheet.getCellText(12, row))) {
							Gender = AppUtils.parseIntegerOrNull(sheet.getCellText(12, row));
						}

						// A blank group cell clears the group for this row and also clears
						// CurrentGroup, so a later row with the same name as before
						// looks the group up again.
						if (StringUtils.isBlank(sheet.getCellText(3, row))) {
							IdGroup = 0;
							CurrentGroup = "";
						} else if (!CurrentGroup.equals(sheet.getCellText(3, row))) {
							CurrentGroup = sheet.getCellText(3, row);
							IdGroup = saver.findIdByName("publishers_groups", CurrentGroup);
							if (IdGroup == 0)
								IdGroup = saver.addPublisherGroup(CurrentGroup);
						}

						// Argument order differs from column order: columns 4 to 6 come before the
						// dates and gender, column 7 after them, and columns 8 and 9 go through
						// parseIntOrZero while the other numbers use parseIntegerOrNull.
						if (saver.savePublisher(AppUtils.parseIntegerOrNull(sheet.getCellText(0, row)), sheet.getCellText(1, row), sheet.getCellText(2, row), contactUri, thumbnailUri, IdGroup,
								AppUtils.parseIntegerOrNull(sheet.getCellText(4, row)), AppUtils.parseIntegerOrNull(sheet.getCellText(5, row)), AppUtils.parseIntegerOrNull(sheet.getCellText(6, row)),
								Birthdate, Gender, BaptismDate, AppUtils.parseIntegerOrNull(sheet.getCellText(7, row)), AppUtils.parseIntOrZero(sheet.getCellText(8, row)),
								AppUtils.parseIntOrZero(sheet.getCellText(9, row)), PhoneMobile, PhoneHome, PhoneWork, Email, sheet.getCellText(17, row),
								sheet.getCellText(18, row), sheet.getCellText(19, row)))
							ResultSave++;
						else
							ResultFail++;

						ImportUtils.sendProgressTick();
					}

				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				} finally {
					saver.close();
					ImportUtils.updateProgress(ResultSave, ResultFail);
				}
			}

		};
	}

	/**
	 * Matches each row to a publisher by name and saves one monthly record per row, with year and
	 * month carried from earlier rows.
	 */
	private static Runnable GetRunnableReports(final String FileName, final Activity mActivity) {
		return new Runnable() {

			@Override
			public void run() {
				AttendanceSaver saver = new AttendanceSaver(mActivity, false);
				int ResultSave = 0;
				int ResultFail = 0;
				try {
					saver.open();
					SheetExporter sheet = ImportUtils.openWorkbook(FileName, mActivity);
					if (sheet == null)
						return;
					// PublisherName and PublisherId persist across rows, like the group cache in
					// the other imports.
					String PublisherName = "";
					long PublisherId = 0;
					int LastCol = sheet.getLastColumn();
					int LastRow = sheet.getLastRow();
					Integer year = null;
					Integer month = null;

					// Rows start at the first row; a row saves nothing until both a month
					// and a year have been read at least once, but it still sends a progress tick.
					for (int row = sheet.getFirstRow(); row <= LastRow; row++) {
						// blank month or year cells keep the values of the previous row
						if (!StringUtils.isBlank(sheet.getCellText(2, row)))
							month = AppUtils.parseIntegerOrNull(sheet.getCellText(2, row));
						if (!StringUtils.isBlank(sheet.getCellText(1, row)))
							year = AppUtils.parseIntegerOrNull(sheet.getCellText(1, row));

						// Counts whose cells are blank stay null and are passed as null to
						// saveMonthlyService.
						Integer books = StringUtils.isBlank(sheet.getCellText(3, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(3, row));
						Integer brochures = StringUtils.isBlank(sheet.getCellText(4, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(4, row));
						Integer magazines = StringUtils.isBlank(sheet.getCellText(9, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(9, row));
						Integer placements = StringUtils.isBlank(sheet.getCellText(5, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(5, row));
						Integer video = StringUtils.isBlank(sheet.getCellText(6, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(6, row));
						// Hours, minutes and pioneer default to 0 when blank, unlike the other
						// counts, which stay null; hours and pioneer also fall back to 0 when the
						// text does not parse.
						Integer hours = StringUtils.isBlank(sheet.getCellText(7, row)) ? Integer.valueOf(0) : AppUtils.parseIntegerOrNull(sheet.getCellText(7, row));
						if (hours == null)
							hours = 0;
						Integer minutes = StringUtils.isBlank(sheet.getCellText(8, row)) ? Integer.valueOf(0) : AppUtils.parseIntegerOrNull(sheet.getCellText(8, row));
						Integer returnVisits = StringUtils.isBlank(sheet.getCellText(10, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(10, row));
						Integer bibleStudies = StringUtils.isBlank(sheet.getCellText(11, row)) ? null : AppUtils.parseIntegerOrNull(sheet.getCellText(11, row));
						Integer pioneer = StringUtils.isBlank(sheet.getCellText(12, row)) ? Integer.valueOf(0) : AppUtils.parseIntegerOrNull(sheet.getCellText(12, row));
						if (pioneer == null)
							pioneer = 0;

						// Unlike the group cells, a blank name cell does not reset anything: with
						// names "Ann", "", "Bob" the second row is saved under Ann.
						if (!StringUtils.isBlank(sheet.getCellText(0, row))) {
							if (!PublisherName.equals(sheet.getCellText(0, row))) {
								PublisherName = sheet.getCellText(0, row);
								// For publishers, -1 rather than 0 signals no match, and the
								// missing publisher is created.
								PublisherId = saver.findPublisherIdByName(PublisherName);
								if (PublisherId == -1)
									PublisherId = saver.addPublisherByName(PublisherName);
							}
						}

						if ((month != null) && (year != null)) {
							// PublisherId stays -1 only when creating the publisher also returned -1, so
							// that row counts as a failure instead of being saved; before any
							// publisher name is seen PublisherId is 0 and rows are saved under it.
							if (PublisherId != -1) {
								// The sheet month is lowered by one and the day fixed at 1: year
								// 2015 and month 3 build CalendarDate(2015, 2, 1). Column 13
								// supplies the notes.
								if (saver.saveMonthlyService(PublisherId, new DateUtils.CalendarDate(year, month - 1, 1), books, brochures,
										magazines, placements, video, hours, minutes, returnVisits, bibleStudies, pioneer, sheet.getCellText(13, row)))
									ResultSave++;
								else
									ResultFail++;
							} else {
								ResultFail++;
							}
						}

						ImportUtils.sendProgressTick();
					}
				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				} finally {
					saver.close();
					ImportUtils.updateProgress(ResultSave, ResultFail);
				}
			}

		};
	}

	/**
	 * Only RESULT_OK is handled. Both request codes read the "FileName" extra, and any exception,
	 * such as one from absent extras, is passed to ErrorReporter.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 10) {
				try {
					path = data.getExtras().getString("FileName");
					// The report database import runs only after the user confirms the warning
					// dialog.
					ImportingBdReport(path);
				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				}
			} else if (requestCode == 36) {
				try {
					path = data.getExtras().getString("FileName");
					// Kept in the field so the choice dialog, a later permission result and saved
					// state can all find the path.
					FileNameImport = path;
					ImportUtils.showSingleChoiceDialog(FileNameImport, mActivity, getItensImportar(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The selection comes from the dialog's checked position, not
									// from which, and maps through the Item constants.
									switch (AppUtils.getCheckedPosition(dialog)) {
										case ItemInterested: importarInterested(); break;
										case ItemPublishers: importarPublishers();	break;
										case ItemReports: importarReports(); break;
									}
								}
							});
				} catch (Exception e) {
					ErrorReporter.report(e, mActivity);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// When the result does not allow continuing, nothing runs. Otherwise the request code
		// reruns the action that asked, reading FileNameImport again; the report import needs no
		// contacts permission, so it has no case.
		if (!AppUtils.onPermissionResult(mActivity, grantResults))
			return;
		switch (requestCode) {
			case PERMISSION_IMPORT_REQUEST:
				ImportBdReport();
				break;

			case PERMISSION_READ_CONTACT_INTERESTED:
				importarInterested();
				break;

			case PERMISSION_READ_CONTACT_PUBLISHERS:
				importarPublishers();
				break;
		}
	}

	/**
	 * Array order must match ItemInterested, ItemPublishers and ItemReports.
	 */
	private CharSequence[] getItensImportar() {
		return new CharSequence[] { mContext.getText(R.string.loc_Interested_plural), mContext.getText(R.string.loc_Publisher_plural),
				mContext.getText(R.string.loc_reports) };
	}

	private void importarInterested() {
		// If checkPermission2 returns false nothing starts here; a later grant arrives as code 13
		// in onRequestPermissionsResult, which calls this method again.
		if (AppUtils.checkPermission2(mActivity, PERMISSION_READ_CONTACT_INTERESTED, Manifest.permission.READ_CONTACTS)) {
			// The dialog is shown after the thread is created and before it starts, so the dialog
			// is up before the first progress tick.
			Thread t = new Thread(GetRunnableInterested(FileNameImport, mActivity));
			ImportUtils.showProgressDialog(mActivity, R.string.loc_Interested_plural);
			t.start();
		}
	}

	private void importarPublishers() {
		// Same pattern as the interested import, answered under code 14.
		if (AppUtils.checkPermission2(mActivity, PERMISSION_READ_CONTACT_PUBLISHERS, Manifest.permission.READ_CONTACTS)) {
			Thread t = new Thread(GetRunnablePublisher(FileNameImport, mActivity));
			ImportUtils.showProgressDialog(mActivity, R.string.loc_Publisher_plural);
			t.start();
		}
	}

	private void importarReports() {
		// No permission check, since the report import does no contact lookup.
		Thread t = new Thread(GetRunnableReports(FileNameImport, mActivity));
		ImportUtils.showProgressDialog(mActivity, R.string.loc_reports);
		t.start();
	}

	private void LoadPreferences() {
		// Each of the three preference keys gets its own click listener; returning true marks the
		// click as handled.
		PreferenceScreen importTable = (PreferenceScreen) findPreference("prefImportReport");
		importTable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallReportService();
				return true;
			}
		});

		importTable = (PreferenceScreen) findPreference("prefImportTables");
		importTable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent pickIntent = ImportUtils.createFileListIntent(mContext);
				// Request code 36 routes the picked file to the table-choice dialog in
				// onActivityResult.
				startActivityForResult(pickIntent, 36);
				return true;
			}
		});

		importTable = (PreferenceScreen) findPreference("prefImportHowTo");
		importTable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Builders are made fresh on each click and shown with the same item labels as the
				// import choice.
				ImportUtils.showChoiceDialog(mActivity, getItensImportar(), GetHowToInterested(), GetHowToPublishers(), GetHowToReports());
				return true;
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restoring the path lets a choice or permission result that arrives after recreation
		// import the same file.
		FileNameImport = state.getString(Key_FileName);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(Key_FileName, FileNameImport);
	}

	/**
	 * Public request code passed to ReportHelper and answered by ImportBdReport in
	 * onRequestPermissionsResult; 13 and 14 are used only inside this class.
	 */
	public static final int PERMISSION_IMPORT_REQUEST = 3;
	private static final int PERMISSION_READ_CONTACT_INTERESTED = 13, PERMISSION_READ_CONTACT_PUBLISHERS = 14;

	private void ImportBdReport() {
		// When importFileWithPermission returns true, the hosting activity's result is set to
		// RESULT_OK with an empty intent; a pending permission instead returns through code 3,
		// which reruns this method with the stored file name.
		if (ReportHelper.importFileWithPermission(FileNameImport, mActivity, fPreference, null, PERMISSION_IMPORT_REQUEST))
			mActivity.setResult(Activity.RESULT_OK, new Intent());
	}

	private void ImportBdReport(String FileName) {
		// Stored before importing so the permission path can reuse the same file.
		FileNameImport = FileName;
		ImportBdReport();
	}

	private void ImportingBdReport(final String FileName) {
		// OK starts the import of FileName; Cancel has no listener and only dismisses the dialog.
		new AlertDialog.Builder(mActivity).setIcon(AppUtils.resolveThemeResourceId(mActivity, R.attr.com_ic_warning))
				.setTitle(R.string.com_import_PrefDBTitle)
				.setMessage(ErrorReporter.formatMessage(mContext, R.string.loc_prefImporting1, new int[] { R.string.loc_prefImporting2 }))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ImportBdReport(FileName);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
