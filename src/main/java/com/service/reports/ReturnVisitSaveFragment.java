package com.service.reports;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.RecordFragment;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import java.util.Calendar;

/*===== ReturnVisitSaveFragment Class  =====*/
public class ReturnVisitSaveFragment extends RecordFragment
{

   private ReportHelper.PublisherState publisherSource;
   private long serviceId = 0L;

   private long interestedId;
   
   private CheckBox returnVisitCheckBox;

   private boolean isNew;
   
   private boolean fromService = false;

   private TextView publisherView;
   private TextView dateView;
   
   private EditText descriptionField;
   private EditText notesField;
   private EditTextDate dateField;
   private EditTextHour hourField;
   
   private EditTextAutoComplete interestedField;
   private EditText nextDescriptionField;
   private EditTextDate nextDateField;
   private EditTextHour nextHourField;
   
   private Activity activity;
   
   private ReportDatabase visitRepository;
   private TextView captionView;
   
   // Autocomplete adapter for name
   private SimpleCursorAdapter nameAdapter;
   
   
   
   
   /*-----  intent  -----*/
   public static PendingIntent buildAlarmIntent( Context context, long id, long idPublisher ){
      
      Intent i = new Intent( context, AlarmReceiver.class );
      i.setAction( "com.service.returnvisit.notify" );
      i.addCategory( Intent.CATEGORY_DEFAULT );
      i.putExtra( "idReturnVisit", id );
      i.putExtra( "idPublisher", idPublisher );
      i.putExtra("ReturnVisit", true);
      
      // The request code comes from the record id, so each return visit gets its own
      // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
      // code. cancelAlarm depends on rebuilding an equal intent here.
      return PendingIntent.getBroadcast( context, ReportHelper.offsetForSchedule( id ), i, PendingIntent.FLAG_UPDATE_CURRENT );
   }
   
   
   
   
   /*-----  cancel  -----*/
   private static void cancelAlarm( Context context, long idPublisher, long id ){
      
      // From Lollipop on, reminders are jobs keyed by the same offset that scheduleReminder uses,
      // so cancelling has to go through the job scheduler, not AlarmManager.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
         AlarmReceiver.getJobScheduler( context ).cancel( ReportHelper.offsetForSchedule( id ) );
         return;
      }
      
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      am.cancel( buildAlarmIntent( context, id, idPublisher ) );
   }
   
   
   
   /*-----  schedule  -----*/
   public static void scheduleReminder( Context context, long id, DateUtils.CalendarDate nextDate, String nextHour, long idPublisher ){
      
      // An unset next date cancels any reminder already scheduled for this record. The date object
      // passed in is changed in place by addDays.
      if( ! nextDate.isUnset() ) {
         
          // The reminder fires the day before the next visit. With a next hour it fires one hour
          // before that hour on the previous day. For example, a visit on the 10th at 15:00 gives
          // an alarm on the 9th at 14:00.
          nextDate.addDays( -1 );
          long alarmTimeMs = nextDate.toCalendar().getTimeInMillis();
         
          if( ! StringUtils.isNullOrEmpty( nextHour )) {
        
              DateUtils.TimeOfDay tod = new DateUtils.TimeOfDay( nextHour );
        
              tod.addHoursMinutes(-1, 0);
              alarmTimeMs += tod.toMillis();
          }
            
          Calendar calendar = Calendar.getInstance();
          
          // A reminder time already in the past is moved to five seconds from now, so the user is
          // still notified instead of the alarm being dropped.
          if (alarmTimeMs < calendar.getTimeInMillis())
              alarmTimeMs = calendar.getTimeInMillis() + 5000;
         
          // Must pick the same mechanism by API level as cancelAlarm, or a later cancel will not
          // find the reminder.
          if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
              calendar.setTimeInMillis(alarmTimeMs);
              AlarmReceiver.scheduleReturnVisitJob(context, calendar, 5 , idPublisher, id);
          }
          else {
              AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
              am.set(AlarmManager.RTC, alarmTimeMs, buildAlarmIntent(context, id, idPublisher));
          }
      }
      else{
         
         ReturnVisitSaveFragment.cancelAlarm( context, idPublisher, id );
      }
   }
                
                 
   
   
   /*-----  into triState  -----*/
   private void putTriState( Intent dest, String tag, boolean bChecked ){
      
      // A new record reports the plain checked state as 1 or 0 instead of a change.
      int triState = 1;   // default: yes
      
      if( isNew )
         
         triState = AppUtils.boolToInt( bChecked );
      
      else{
         
         // Tri-state result compares the box to the value passed in the arguments. For an existing
         // record it is 1 when the box went from unchecked to checked, -1 when it went from
         // checked to unchecked, and 0 when it did not change. The empty statement in the first
         // branch keeps the default of 1.
         if( bChecked && arguments.getInt( tag ) == 0 );
         else if( ! bChecked && arguments.getInt( tag ) == 1 )
            triState = -1;
         else
            triState = 0;   // unchanged
      }
      
      dest.putExtra( tag, triState );
   }
   
   
   
   
   /*-----  refresh publisher  -----*/
   private void refreshPublisher(){
      
      publisherView.setText( publisherSource.getFullName() );
      publisherView.setVisibility( publisherSource.shouldShowOthers() ? View.VISIBLE : View.GONE );
   }
   
   
   
   
   /*-----  repository  -----*/
   private ReportDatabase getRepository(){
      
      if( visitRepository == null ){
         visitRepository = new ReportDatabase( context, false, publisherSource );
         visitRepository.open();
      }
      return visitRepository;
   }
   
   
   
   
   /*-----  finish  -----*/
   private void finishWithResult(){
      
      Intent result = new Intent();
      result.putExtra( "_id", recordId );
      putTriState( result, "ReturnVisit", returnVisitCheckBox.isChecked() );
      putTriState( result, "BibleStudy", isBibleStudy() );
      activity.setResult( Activity.RESULT_OK, result );
      activity.finish();
   }
   
   
   
   
   /*-----  save record  -----*/
   private boolean saveRecord(){
      
      try {
         if( hasNoRecord() ){
            recordId = getRepository().addReturnVisit( Long.valueOf( interestedId ), Long.valueOf( serviceId ), dateField.getDate(),
                  hourField.getText().toString(), descriptionField.getText().toString(),
                  AppUtils.boolToInt( returnVisitCheckBox.isChecked() ), AppUtils.boolToInt( isBibleStudy() ), nextDateField.getDate(),
                  nextHourField.getText().toString(), nextDescriptionField.getText().toString(), notesField.getText().toString() );
            // The repository returns -1 when an insert fails. After a successful insert, recordId
            // holds the new row, so later saves update it.
            return recordId != -1L;
         }
         return getRepository()
               .saveReturnVisit( recordId, Long.valueOf( interestedId ), Long.valueOf( serviceId ), dateField.getDate(),
               hourField.getText().toString(), descriptionField.getText().toString(),
               AppUtils.boolToInt( returnVisitCheckBox.isChecked() ), AppUtils.boolToInt( isBibleStudy() ), nextDateField.getDate(),
               nextHourField.getText().toString(), nextDescriptionField.getText().toString(), notesField.getText().toString() );
      }
      catch( Exception ex ){
         ErrorReporter.report( ex, context );
         return false;
      }
   }
   
   
   
   
   /*-----  bible study  -----*/
   private boolean isBibleStudy(){
      
      return arguments.getInt( "BibleStudy" ) == 1;
   }
   
   
   
   
   /*-----  validate interested  -----*/
   private boolean validateInterested(){
      
      // Text that matches no one offers to create the person with the typed name, and the save is
      // stopped. An empty field falls through to the field's own validation.
      if( interestedId == 0L && ! interestedField.isBlank() ){
         
         new AlertDialog.Builder( context ).setTitle( interestedField.getText() )
               .setIcon( AppUtils.resolveThemeResourceId( context, R.attr.com_ic_info ) )
               .setMessage( ErrorReporter.buildMessage( context, R.string.loc_nameNotFound1,
               new int[]{ R.string.loc_nameNotFound2 } ) )
               .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ){
               ReturnVisitSaveFragment.this.openNewInterested();
            }
         }).setNegativeButton( android.R.string.cancel, null ).show();
         return false;
      }
      return interestedField.validateRequired( true, interestedId );
   }
   
   
   
   
   /*-----  setup interested field  -----*/
   private void setupInterestedField(){
      
      // Opens the repository before the adapter queries run.
      getRepository();
      nameAdapter = ReportHelper.createInterestedAdapter( context, "FullName" );
      nameAdapter.setCursorToStringConverter( new SimpleCursorAdapter.CursorToStringConverter() {
         @Override
         public CharSequence convertToString( Cursor cursor ){
            // Choosing a suggestion records its id as a side effect of converting the cursor row
            // to text. Typing alone leaves interestedId at whatever the validator or query last
            // set.
            ReturnVisitSaveFragment.this.interestedId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            return cursor.getString( cursor.getColumnIndex( "FullName" ) );
         }
      });
      nameAdapter.setFilterQueryProvider( new FilterQueryProvider() {
         @Override
         public Cursor runQuery( CharSequence constraint ){
            // A null constraint means the text was cleared, so the selected id is reset and no
            // rows are offered.
            if( constraint == null ){
               ReturnVisitSaveFragment.this.interestedId = 0L;
               return null;
            }
            return ReturnVisitSaveFragment.this.getRepository().queryReportAll( "FullName", constraint.toString(), ReturnVisitSaveFragment.this.bibleStudyFilter() );
         }
      });
      interestedField.setAdapter( nameAdapter );
      interestedField.setValidator( new AutoCompleteTextView.Validator() {
         @Override
         public CharSequence fixText( CharSequence invalidText ){
            ReturnVisitSaveFragment.this.interestedId = 0L;
            return null;
         }
         
         @Override
         public boolean isValid( CharSequence text ){
            // Free-typed text is matched to an id by exact name. Zero means no match and makes the
            // text invalid.
            ReturnVisitSaveFragment.this.interestedId = ReturnVisitSaveFragment.this.getRepository().findInterestedId( text.toString() );
            return ReturnVisitSaveFragment.this.interestedId != 0L;
         }
      });
      interestedField.setOnClickSearchListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ){
            ReturnVisitSaveFragment.this.openSearch( 1 );
         }
      });
      interestedField.setOnLongClickSearchListener( new View.OnLongClickListener() {
         @Override
         public boolean onLongClick( View view ){
            if( ReturnVisitSaveFragment.this.interestedId == 0L ){
               ReturnVisitSaveFragment.this.openNewInterested();
               return false;
            }
            ReportHelper.startInterestedDetail( ReturnVisitSaveFragment.this.publisherSource, ReturnVisitSaveFragment.this.activity, ReturnVisitSaveFragment.this.interestedId, 0 );
            return false;
         }
      });
   }
   
   
   
   
   /*-----  new interested  -----*/
   private void openNewInterested(){
      
      Intent i = new Intent( context, InterestedDetailSave.class );
      publisherSource.putIntoIntent( i );
      i.putExtra( "FirstName", interestedField.getText().toString() );
      activity.startActivityForResult( i, 1 );
   }
   
   
   
   
   /*-----  filter: only students, or no filter  -----*/
   private Boolean bibleStudyFilter(){
      
      // Returns null rather than false so the query applies no filter; false would ask for
      // non-students only.
      if( isBibleStudy() )
         return true;
      return null;
   }
   
   
   
   
   /*-----  reminder  -----*/
   private void updateReminder(){
      
      scheduleReminder( context, recordId, nextDateField.getDate().copy(), nextHourField.getText().toString(), publisherSource.getId() );
   }
   
   
   
   
   /*-----  search  -----*/
   private void openSearch( int requestCode ){
      
      Intent i = ReportHelper.newInterestedListIntent( publisherSource, context );
      if( isBibleStudy() )
         i.putExtra( "BibleStudy", true );
      
      // Request code 2 lists existing return visits for the service date, so one can be attached
      // to the service instead of entering a new one. onSearchResult tells the two cases apart by
      // the "ReturnVisits" extra.
      if( requestCode == 2 ){
         i.putExtra( "ReturnVisits", true );
         new DateUtils.CalendarDate( arguments ).writeToIntent( i );
      }
      activity.startActivityForResult( i, requestCode );
   }
   
   
   
   
   /*-----  restore  -----*/
   private void restoreState( Bundle state ){
      
      interestedId = state.getLong( "idInterested" );
      interestedField.setText( state.getString( "FullName" ) );
      refreshPublisher();
      restoreDate( state );
      nextDateField.restoreState( state, "Next" );
   }
   
   
   
   
   /*-----  restore date  -----*/
   private void restoreDate( Bundle state ){
      
      dateField.setDate( state );
      DateUtils.CalendarDate date = new DateUtils.CalendarDate( state );
      dateView.setText( date.formatDate( context ) );
   }
   
   
   
   
   /*-----  favorite  -----*/
   public void ClickFavoriteHandler( View view ){
      
      ImageView image = (ImageView) view;
      if( view.getTag() != null ){
         AppUtils.StarItem tag = (AppUtils.StarItem) view.getTag();
         tag.toggleStar();
         // The icon and the suggestion list are refreshed only when the database update succeeds;
         // the tag stays toggled either way.
         if( getRepository().setInterestedFavorite( tag.itemId, Integer.valueOf( tag.starState ) ) ){
            image.setImageResource( tag.getStarIcon() );
            nameAdapter.changeCursor( nameAdapter.runQueryOnBackgroundThread( interestedField.getText().toString() ) );
         }
      }
   }
   
   
   
   
   /*-----  save  -----*/
   public void save(){
      
      // The interested check runs first and short-circuits, so the field checks run only once a
      // person is resolved. The reminder is scheduled only after a save that succeeded, because it
      // needs the record id.
      if( validateInterested() && validateFields() ){
         if( saveRecord() ){
            updateReminder();
            finishWithResult();
            return;
         }
         ErrorReporter.showSaveError( context );
      }
   }
   
   
   
   
   /*-----  create view  -----*/
   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
      
      View view = inflater.inflate( R.layout.fragment_returnvisit_save, container, false );
      activity = getActivity();
      captionView = (TextView) view.findViewById( R.id.ViewReturnVisitCaption );
      interestedField = (EditTextAutoComplete) view.findViewById( R.id.txtInterested );
      returnVisitCheckBox = (CheckBox) view.findViewById( R.id.chkReturnVisit );
      dateView = (TextView) view.findViewById( R.id.txtDateView );
      dateField = (EditTextDate) view.findViewById( R.id.txtDate );
      hourField = (EditTextHour) view.findViewById( R.id.txtHour );
      descriptionField = (EditText) view.findViewById( R.id.txtDescription );
      nextDateField = (EditTextDate) view.findViewById( R.id.txtDateNext );
      nextHourField = (EditTextHour) view.findViewById( R.id.txtHourNext );
      nextDescriptionField = (EditText) view.findViewById( R.id.txtDescriptionNext );
      notesField = (EditText) view.findViewById( R.id.TxtNotes );
      publisherView = (TextView) view.findViewById( R.id.txtPublisher );
      
      // When the person is being created in the same flow, the interested caption and field are
      // hidden, and the publisher label moves next to the description caption.
      if( arguments.getBoolean( "InterestedNew", false ) ){
         captionView.setVisibility( View.GONE );
         interestedField.setVisibility( View.GONE );
         RelativeLayout.LayoutParams publisherParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
         publisherParams.addRule( RelativeLayout.ALIGN_BASELINE, R.id.ViewDescriptionCaption );
         publisherParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
         publisherView.setLayoutParams( publisherParams );
         RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
         captionParams.setMargins( 0, 0, 0, 0 );
         ((TextView) view.findViewById( R.id.ViewDescriptionCaption )).setLayoutParams( captionParams );
      }
      
      // A visit recorded from a service takes its date from the service, so the date is shown
      // read-only.
      if( arguments.containsKey( "idService" ) ){
         serviceId = arguments.getLong( "idService" );
         dateField.setVisibility( View.GONE );
         dateView.setVisibility( View.VISIBLE );
         fromService = true;
      }
      
      // Fields are filled from the arguments only on first creation. After recreation,
      // onActivityCreated restores the saved id, name and dates, and the edit texts keep their own
      // state.
      if( savedInstanceState == null ){
         if( arguments.containsKey( "_id" ) ){
            restoreState( arguments );
            hourField.setText( arguments.getString( "Hour" ) );
            descriptionField.setText( arguments.getString( "Description" ) );
            nextHourField.setText( arguments.getString( "HourNext" ) );
            nextDescriptionField.setText( arguments.getString( "DescriptionNext" ) );
            notesField.setText( arguments.getString( "Notes" ) );
            AppUtils.hideSoftKeyboard( activity );
         }
         else{
            if( arguments.containsKey( "idInterested" ) ){
               interestedId = arguments.getLong( "idInterested" );
               interestedField.setText( arguments.getString( "FullName" ) );
               descriptionField.requestFocus();
            }
            else if( fromService ){
               openSearch( 2 );
            }
            
            if( arguments.containsKey( "Day" ) )
               restoreDate( arguments );
            else
               dateField.setDateToToday();
            
            // The current time is filled in only when the visit is dated today.
            if( dateField.getDate().isSameDay( DateUtils.today() ) )
               hourField.setDefaultHour();
            
            if( fromService )
               returnVisitCheckBox.setVisibility( View.VISIBLE );
            
            refreshPublisher();
         }
      }
      
      // Runs on every creation, so the box is reset to the argument value even after recreation.
      returnVisitCheckBox.setChecked( AppUtils.intToBoolean( arguments.getInt( "ReturnVisit" ) ) );
      // Captured after the argument values are loaded, so putTriState later compares against the
      // state the screen opened with.
      isNew = hasNoRecord();
      
      int bibleStudy = arguments.getInt( "BibleStudy" );
      int captionRes = R.string.loc_Interested;
      int titleRes;
      if( bibleStudy == 1 ){
         titleRes = R.string.loc_BibleStudy;
         captionRes = R.string.loc_Student;
         if( arguments.getBoolean( "RecordService", false ) )
            returnVisitCheckBox.setVisibility( View.VISIBLE );
      }
      else{
         titleRes = arguments.getInt( "ReturnVisit" ) == 1 ? R.string.loc_ReturnVisit
               : R.string.loc_Visit;
      }
      activity.setTitle( titleRes );
      captionView.setText( captionRes );
      setupInterestedField();
      return view;
   }
   
   
   
   
   @Override
   protected void onRecordChanged(){}
   
   
   
   
   /*-----  search result  -----*/
   public void onSearchResult( Intent data ){
      
      Bundle extras = data.getExtras();
      // Picking an existing visit assigns it to the current service and closes at once, without
      // running field validation or saving.
      if( extras.getInt( "ReturnVisits" ) == 1 ){
         recordId = extras.getLong( "_id" );
         getRepository().updateReturnVisit( recordId, serviceId, arguments.getInt( "ReturnVisit" ), arguments.getInt( "BibleStudy" ) );
         finishWithResult();
         return;
      }
      AppUtils.showKeyboard( descriptionField, activity );
      // Otherwise the result is a person picked for the interested field.
      interestedId = extras.getLong( "_id" );
      interestedField.setText( extras.getString( "FullName" ) );
   }
   
   
   
   
   @Override
   public void onCreate( Bundle savedInstanceState ){
      
      // The base class fields context and arguments are set here so they are ready before
      // onCreateView uses them.
      super.onCreate( savedInstanceState );
      context = getActivity();
      arguments = getArguments();
      publisherSource = new ReportHelper.PublisherState( arguments );
   }
   
   
   
   
   /*-----  validate fields  -----*/
   public boolean validateFields(){
      
      // Each validator gets whether everything before it passed, and all of them run so every
      // field can mark its own error.
      Boolean valid = true;
      if( ! hourField.validate( valid.booleanValue() ) )
         valid = false;
      if( ! dateField.validateRequired( valid.booleanValue(), true ) )
         valid = false;
      if( ! nextHourField.validate( valid.booleanValue() ) )
         valid = false;
      return ! nextDateField.validate( valid.booleanValue() ) ? false : valid;
   }
   
   
   
   
   /*-----  interested saved  -----*/
   public void setInterested( long interestedId ){
      
      this.interestedId = interestedId;
      // After a person is created from here, the visit is saved at once only if some visit detail
      // was entered. A failed save here is not shown to the user.
      if( ( ! StringUtils.isEmpty( descriptionField ) || ! StringUtils.isEmpty( nextDescriptionField ) || ! nextDateField.isEmpty() || ! nextHourField.isBlank() ) && saveRecord() )
         updateReminder();
   }
   
   
   
   
   @Override
   public void onSaveInstanceState( Bundle outState ){
      
      super.onSaveInstanceState( outState );
      outState.putLong( "idInterested", interestedId );
      outState.putString( "FullName", interestedField.getText().toString() );
      dateField.saveState( outState );
      nextDateField.saveState( outState, "Next" );
   }
   
   
   
   
   @Override
   public void onActivityCreated( Bundle savedInstanceState ){
      
      super.onActivityCreated( savedInstanceState );
      if( savedInstanceState != null )
         restoreState( savedInstanceState );
   }
   
   
   
   
   @Override
   public void onDestroy(){
      
      // The repository is opened lazily and owned by this fragment, so it is closed only if it was
      // opened.
      if( visitRepository != null ){
         visitRepository.close();
         visitRepository = null;
      }
      super.onDestroy();
   }
   
   
}   // class ReturnVisitSaveFragment
