/*
 * Provides the screen for adding or editing one meeting attendance record. onCreate reads an
 * optional record id and the field values from the launching intent's extras, and a missing id
 * marks a new record. Save validates the inputs and then adds or updates the record through an
 * AttendanceSaver. Delete first asks for confirmation. Both go through one saver, which is opened
 * lazily on first use and closed in onDestroy. Only the date field is written explicitly to
 * instance state, and restoreState reads it back when the activity is recreated.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.AppUtils.ViewBinder;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.actionbar.DrawerListAdapter.DrawerItem;
import com.service.common.widgets.EditTextDate;

public class AttendanceDetailSave extends android.support.v7.app.AppCompatActivity {
    private Bundle extras;
    private boolean isNew = false;
    /**
     * -1 means no stored record. It stays -1 when the intent carries no _ID, and that is what
     * makes isNew true. After a successful add it holds the new record's id.
     */
    private long recordId = -1;
    private Context context;
    private EditTextDate dateInput;
    private TextView hallMeetingView;
    private TextView meetingCaption;
    private EditText attendanceInput;
    private EditText attendance2Input;
    private EditText notesInput;
    /**
     * Built from the launching intent. It decides whether the hall caption is shown and is passed
     * to addAttendance when a new record is created.
     */
    private DrawerItem meetingGroup;
    private AttendanceSaver controller;

    /**
     * Creates and opens the saver only when save or delete first needs it, so a screen that is
     * opened and cancelled never opens one. Later calls reuse the same instance until onDestroy
     * closes it and sets the field back to null.
     */
    private AttendanceSaver getController() {
        if (controller  == null) {
            controller = new AttendanceSaver(this, false);
            controller.open();
        }
        return controller;
    }

    /**
     * Restores the date field from the given bundle.
     * @param state the bundle holding the date
     */
    private void restoreState(Bundle state) {
        dateInput.setDate(state);
    }

    private void returnSavedResult() {
        final Intent intent = new Intent();
        // For a new record this is the id that addAttendance returned in trySave. For an edit it
        // is the id that came in with the intent.
        intent.putExtra(BaseColumns._ID, recordId);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    private void cancel() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void confirmDelete() {
        // The dialog is labelled with the date text. The activity finishes with RESULT_OK only
        // when deleteRecord returns true, and otherwise it stays open with no result set.
        AppUtils.showDeleteConfirm(AttendanceDetailSave.this, dateInput.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                if (deleteRecord()) {
                    AttendanceDetailSave.this.setResult(Activity.RESULT_OK);
                    AttendanceDetailSave.this.finish();
                }
            }
        });
    }

    // Deletes the current record
    private boolean deleteRecord() {
        // Any exception from the saver is reported and turned into false, so the confirm handler
        // keeps the screen open.
        try {
            return getController().deleteAttendance(recordId);
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, AttendanceDetailSave.this);
        }
        return false;
    }

    private boolean trySave() {
        try {
            // Invalid input skips both branches and falls through to return false, which makes the
            // caller show the save error.
            if(validateInput()) {
                if(isNew) {
                    // The returned id replaces recordId, and -1 counts as a failed insert. If the
                    // insert fails, recordId is -1 again and isNew is unchanged.
                    recordId  = getController().addAttendance(meetingGroup, dateInput.getDate(),
                            AppUtils.parseIntField(attendanceInput),
                            AppUtils.parseIntegerField(attendance2Input), notesInput.getText().toString());
                    return recordId != -1;
                } else {
                    return getController().saveAttendance(recordId, dateInput.getDate(),
                            AppUtils.parseIntField(attendanceInput),
                            AppUtils.parseIntegerField(attendance2Input), notesInput.getText().toString());
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex, AttendanceDetailSave.this);
        }
        return false;
    }

    private boolean validateInput(){
        // Both checks always run, even after the first one fails. The result is false if either
        // the attendance field or the date fails.
        Boolean valid = true;
        if(!AppUtils.validateRequired(attendanceInput, this, valid)) {
            valid = false;
        }
        if(!dateInput.validateRequired(valid, true)) {
            valid = false;
        }
        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setTitleWithLanguage(this, R.string.loc_meeting_attendance);
        setContentView(R.layout.activity_attendance_save);
        context = this;
        meetingCaption = (TextView) findViewById(R.id.ViewMeetingCaption);
        hallMeetingView = (TextView) findViewById(R.id.txtHallMeeting);
        dateInput = (EditTextDate) findViewById(R.id.txtDate);
        attendanceInput = (EditText) findViewById(R.id.txtAttendance);
        attendance2Input = (EditText) findViewById(R.id.txtAttendance2);
        notesInput = (EditText) findViewById(R.id.TxtNotes);
        TextView attendanceCaption = (TextView) findViewById(R.id.txtAttendanceCaption);
        TextView attendance2Caption = (TextView) findViewById(R.id.txtAttendance2Caption);

        attendanceCaption.setText(StringUtils.getCaption(this, R.string.loc_attendance, (" ")));

        // Each date change recomputes the caption. A weekendFlag of 1 selects the weekend text,
        // and any other value selects the midweek text.
        dateInput.setOnChangedListener(new ViewBinder() {
            @Override
            public void bindView(View view) {
                if (AttendanceSaver.weekendFlag(dateInput.getDate()) == 1) {
                    meetingCaption.setText(R.string.loc_meeting_weekend);
                } else {
                    meetingCaption.setText(R.string.loc_meeting_midweek);
                }
            }
        });

        Intent thisIntent = getIntent();
        meetingGroup = new DrawerItem(thisIntent);
        // A group id of 0 hides the hall line entirely. Any other id shows the group's title.
        if (meetingGroup.getGroupId() == 0) {
            hallMeetingView.setVisibility(View.GONE);
        } else {
            hallMeetingView.setText(meetingGroup.getTitle());
            hallMeetingView.setVisibility(View.VISIBLE);
        }

        extras = thisIntent.getExtras();
        // A missing extras bundle is replaced by an empty one. This lets the new-record branch
        // still build a CalendarDate from it.
        if(extras == null) {
            extras = new Bundle();
        } else {
            if(extras.containsKey(BaseColumns._ID)){
                recordId = extras.getLong(BaseColumns._ID);
            }
        }
        isNew = recordId == -1;

        // There are three start cases. On recreation only the date is restored. A new record takes
        // its date from the extras: if that date is today, the date is set to today and focus goes
        // to attendance; otherwise the given date is set and the day part is focused. An existing
        // record loads every field from the extras.
        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if(isNew) {
            CalendarDate calendarDate = new CalendarDate(extras);
            if(calendarDate.isSameDay(DateUtils.today())) {
                dateInput.setDateToToday();
                attendanceInput.requestFocus();
            } else {
                dateInput.setDate(calendarDate);
                dateInput.focusDayPart();
            }
        } else {
            restoreState(extras);
            // getInt returns 0 when the key is absent, so a missing value shows as "0".
            attendanceInput.setText(String.valueOf(extras.getInt("Attendance")));
            // -1 is used as the default to detect an absent second attendance. For example, extras
            // with no "Attendance2" return -1, and the field is left empty instead of showing
            // "-1".
            if(extras.getInt("Attendance2", -1) == -1){
                attendance2Input.getText().clear();
            } else {
                attendance2Input.setText(String.valueOf(extras.getInt("Attendance2")));
            }
            notesInput.setText(extras.getString("Notes"));
            AppUtils.hideKeyboardOnStart(this);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean attendance2Enabled = sharedPreferences.getBoolean("prefSecretaryAttendance2", false) ? true : false;
        // The row is shown if the preference is on or if the field already holds a value. This
        // means a stored second attendance stays visible even with the preference off. The caption
        // comes from a preference and falls back to the default string.
        if (attendance2Enabled || !StringUtils.isEmpty(attendance2Input)) {
            TableRow attendance2Row = (TableRow)findViewById(R.id.tableRow3);
            attendance2Row.setVisibility(View.VISIBLE);

            String attendance2Text = sharedPreferences.getString("prefTitleAttendance2", context.getString(R.string.loc_meeting_attendance2));
            attendance2Caption.setText(StringUtils.formatCaption(context, attendance2Text));
        }

        if(isNew) {
            getSupportActionBar().setSubtitle(R.string.com_new_2);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.com_save_cancel_delete, menu);
        MenuItem menuItem = menu.findItem(R.id.com_menu_delete);
        // A new record has nothing to delete, so the delete item is hidden. For an existing record
        // its title names the attendance.
        if(isNew) {
            menuItem.setVisible(false);
        } else {
            menuItem.setTitle(getString(R.string.com_menu_delete, getString(R.string.loc_attendance)));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Only closes a saver that was actually opened. Nulling the field stops a later
        // getController call from reusing the closed instance.
        if(controller != null) {
            controller.close();
            controller = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.com_menu_save) {
            // On failure the save error is shown and the activity stays open so the user can
            // correct the input.
            if (trySave()) {
                returnSavedResult();
            } else {
                ErrorReporter.showSaveError(AttendanceDetailSave.this);
            }
            return true;
        } else if(itemId == R.id.com_menu_cancel) {
            cancel();
            return true;
        } else if(itemId == R.id.com_menu_delete) {
            confirmDelete();
            return true;
        }
        // Any item not handled here, such as home navigation, is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current date into outState so that restoreState can read it back in onCreate.
        dateInput.saveState(outState);
    }
}
