/*
 * A four-digit PIN pad that unlocks the app, confirms an operation, removes the PIN, or defines a
 * main or data-reset PIN by entering it twice. The launching intent picks the mode. Digits collect
 * in enteredPin through clickPin, and the fourth digit calls submitPin. submitPin either compares
 * the entry with a PIN decrypted from the PREF_SECURITY or PREF_DATARESET preference file, or
 * moves the define/confirm mode forward. A wrong entry shows the blocking dialog of
 * ValidationTask, and nextStage then rewinds the mode or lengthens the next delay.
 * FingerprintHandler offers another way to unlock, and the static checkAuthentication relaunches
 * this screen once the idle time has passed.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.CommonApplication;
import com.service.common.DateUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.SecurityPreference;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuthenticationActivity extends Activity implements FingerprintHandler.FingerprintListener {

    /**
     * The ordinal of a value travels as the "operation" intent extra, so reordering these
     * constants changes which mode an existing caller gets.
     */
    public enum AuthMode{ Authenticate, DefinePin, ConfirmPin, RemovePin, ConfirmOperation, DefineResetPin, ConfirmResetPin }

    /**
     * Digits typed so far. clickPin stops appending at four, and the delete button removes the
     * last one.
     */
    private String enteredPin = "" ;
    private View pinView1 ;
    private View pinView2 ;
    private View pinView3 ;
    private View pinView4 ;
    private AuthMode mode ;
    /**
     * The first entry, kept while the user retypes it in ConfirmPin or ConfirmResetPin mode.
     */
    private String confirmedPin = "" ;
    /**
     * Delay in milliseconds of the wrong-PIN dialog. It starts at 2000, nextStage adds 1500 after
     * each failed unlock or removal, and onSaveInstanceState carries it across recreation.
     */
    private int timeoutMillis = 2000 ;
    /**
     * Looked up only when the activity starts in DefinePin or DefineResetPin mode, so it stays
     * null in the other starting modes.
     */
    private TextView pinTitle ;
    private View keypadLayout ;
    /**
     * Stays null unless onCreate sets up fingerprint unlock; onPause and onResume check for null
     * before using it.
     */
    private FingerprintHandler fingerprintHandler = null ;

    /**
     * Digit-button click handler. The button's label text is the digit appended, and the fourth
     * digit submits at once: pressing 1, 2, 3, 4 calls submitPin on the fourth press.
     */
    public void clickPin(View v){

        if(enteredPin.length() < 4) {

            Button b = (Button) v;
            CharSequence digit = b.getText();
            enteredPin = enteredPin + digit;
            updatePinViews();

            if (enteredPin.length() == 4)
                submitPin();
        }
    }

    /**
     * needFirstPin reads as false when absent. While it is true, onCreate does not offer
     * fingerprint unlock.
     */
    public boolean isFirstPinNeeded(){
        SharedPreferences preferences = getSecurityPrefs(this) ;
        return preferences.getBoolean("needFirstPin", false);
    }

    /**
     * Called after a correct PIN unlock, so fingerprint unlock becomes available from the next
     * launch on.
     */
    public void clearFirstPinFlag(){
        SharedPreferences preferences = getSecurityPrefs(this) ;
        preferences.edit().putBoolean("needFirstPin", false).commit();
    }

    @Override
    public void onBackPressed() {
        // In Authenticate mode Back opens the home screen instead of finishing, so the screen
        // beneath is not shown without a PIN; other modes finish normally.
        if(mode == AuthMode.Authenticate) {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        // Precondition: the launching intent carries extras, because the mode lookup below
        // dereferences them.
        Bundle extras = getIntent().getExtras();

        super.onCreate(savedInstanceState);

        AppUtils.applyLanguagePref(this);

        setTitle(getApplicationInfo().labelRes);
        setContentView(AppResources.LayoutRes.ref_activity_authentication);
        // A missing "operation" extra means Authenticate. A present value indexes
        // AuthMode.values(), so it must be a valid ordinal.
        mode = AuthMode.values()[extras.getInt("operation",AuthMode.Authenticate.ordinal() )] ;

        pinView1 = findViewById(AppResources.IdRes.viewPin1);
        pinView2 = findViewById(AppResources.IdRes.viewPin2);
        pinView3 = findViewById(AppResources.IdRes.viewPin3);
        pinView4 = findViewById(AppResources.IdRes.viewPin4);
        ((TextView) findViewById(AppResources.IdRes.txtTitle)).setText(getApplicationInfo().labelRes);

        // submitPin disables this keypad before checking, and nextStage enables it again.
        keypadLayout = findViewById(AppResources.IdRes.LayoutKeyboard);

        ImageButton delBtn = (ImageButton) findViewById(AppResources.IdRes.btnDelete);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete on an empty entry does nothing.
                if(enteredPin.length() > 0) {
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    updatePinViews();
                }
            }
        });

        delBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clearEntry() ;
                // Returning false leaves the long press unconsumed, so the normal click may
                // follow; it does nothing because the entry is already empty.
                return false;
            }
        });

        ImageView iconView = (ImageView)findViewById(AppResources.IdRes.ImgFingerprint) ;
        TextView statusView = (TextView)findViewById(AppResources.IdRes.TxtFingerprintStatus) ;

        // Fingerprint is offered only for unlocking or confirming, on API 23 or later, when the
        // user turned it on and no first PIN entry is pending.
        if(mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation) {

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecurityPreference.GetFingerprintEnabled(this) && ! isFirstPinNeeded() ){

                fingerprintHandler = new FingerprintHandler( getSystemService(FingerprintManager.class), iconView, statusView, this) ;

                // Without hardware and enrolled prints the icon and status keep their layout
                // visibility. The handler is still kept, but its start call returns early.
                if( fingerprintHandler.isFingerprintAvailable() ){
                    iconView.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.VISIBLE);
                }

            }
        }
        else if(mode == AuthMode.DefinePin || mode == AuthMode.DefineResetPin) {
            pinTitle = (TextView)findViewById(AppResources.IdRes.txtInsertPin) ;
            pinTitle.setText(AppResources.StringIds.com_security_pin_new);
        }

        // Restores the lengthened delay, so recreating the activity after wrong guesses does not
        // reset it to 2000.
        if (savedInstanceState != null)
            timeoutMillis = savedInstanceState.getInt("milliseconds", timeoutMillis);
    }

    private void clearEntry(){

        enteredPin = "" ;
        updatePinViews();
    }

    /**
     * Fills the first N of the four dots for N digits: a length of 2 fills dots 1 and 2 and
     * empties 3 and 4. Other lengths leave the dots unchanged.
     */
    private void updatePinViews(){

        switch(enteredPin.length()) {

            case 0:
                pinView1.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView2.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView3.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView4.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                break;

            case 1:
                pinView1.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView2.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView3.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView4.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                break;

            case 2:
                pinView1.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView2.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView3.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                pinView4.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                break;

            case 3:
                pinView1.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView2.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView3.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView4.setBackgroundResource(AppResources.DrawableRes.com_security_unpin);
                break;

            case 4:
                pinView1.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView2.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView3.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                pinView4.setBackgroundResource(AppResources.DrawableRes.com_security_pin);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Sends the hardware Back key through onBackPressed, so the Authenticate-mode redirect
        // also applies to the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed() ;
            return true; // consumed
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so each resume starts a new listen with a fresh cancellation
        // signal.
        if( fingerprintHandler != null )
            fingerprintHandler.stopAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        if( fingerprintHandler != null )
            fingerprintHandler.startAuthentication();
    }

    /**
     * Wipes the reset PIN, then the main PIN, then every database table. Each helper opens and
     * closes the database itself. A failure is reported, and the database opened here is closed in
     * every case.
     */
    private void resetData(){

        clearResetPinData(this);
        clearSecurityData();

        DatabaseAdapter dbHelper = null;

        try{

            CommonApplication appContext = (CommonApplication)getApplicationContext() ;
            dbHelper = appContext.getDatabase(this, false) ;
            dbHelper.deleteAllTables() ;
        }
        catch(Exception ex){
            ErrorReporter.report(ex,this) ;
        }
        finally{
            if(dbHelper != null)
                dbHelper.closeDatabase() ;
        }

    }

    /**
     * Penalty pause after a wrong or mismatched PIN. The constructor shows the dialog on the UI
     * thread, the background thread sleeps for delayMillis, and onPostExecute dismisses the dialog
     * and calls nextStage, whether or not the sleep was interrupted.
     */
    public class ValidationTask extends AsyncTask<Void, Void, Boolean>{

        private ProgressDialog dialog ;
        private final int delayMillis ;

        ValidationTask(Context ctx, int pDelayMillis){

            delayMillis = pDelayMillis ;
            // Indeterminate and not cancelable, so the user cannot skip the wait.
            dialog = ProgressDialog.show(ctx, ctx.getString(AppResources.StringIds.com_security_pin_incorrect),
                    ctx.getString(AppResources.StringIds.com_try_again), true, false);
        }

        protected Boolean doInBackground(Void... params) {

            try{
                Thread.sleep(delayMillis);
                return true;
            }
            catch (InterruptedException e) {
                return false ;
            }
        }

        protected void onPostExecute(Boolean result) {

            dialog.dismiss();
            // Runs on the UI thread, so nextStage may touch views directly.
            nextStage() ;
        }

    }

    /**
     * After a failed check, a mismatched confirmation drops the first entry and returns to the
     * matching Define mode. Any other failure adds 1500 ms to the next pause, so the waits go
     * 2000, 3500, 5000. In every case the entry is cleared and the keypad enabled.
     */
    private void nextStage(){

        if(mode == AuthMode.ConfirmPin) {
            pinTitle.setText(AppResources.StringIds.com_security_pin_new);
            confirmedPin = "";
            mode = AuthMode.DefinePin;
        }
        else if(mode == AuthMode.ConfirmResetPin) {
            pinTitle.setText(AppResources.StringIds.com_security_pin_new);
            confirmedPin = "";
            mode = AuthMode.DefineResetPin;
        } else
            timeoutMillis += 1500;

        clearEntry();
        keypadLayout.setEnabled(true) ;
    }

    /**
     * Stores the unlock moment in seconds in the default preferences; checkAuthentication measures
     * the idle timeout from it.
     */
    private void saveValidateTime(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("validateLastTime", DateUtils.currentTimeSeconds());
        editor.commit();
    }

    /**
     * Decrypts the main PIN from its stored salt and ciphertext. Exceptions propagate to
     * submitPin.
     */
    private static String getStoredPin(Context ctx) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SharedPreferences preferences =  getSecurityPrefs(ctx) ;
        String salt = preferences.getString("salt", null) ;
        String encryptedPin = preferences.getString("password", null);

        return CryptoUtil.decrypt(salt, encryptedPin) ;
    }

    /**
     * Same as getStoredPin, but reads the data-reset PIN from PREF_DATARESET.
     */
    private static String getStoredResetPin(Context ctx) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SharedPreferences preferences =  getDataResetPrefs(ctx) ;
        String salt = preferences.getString("salt", null) ;
        String encryptedPin = preferences.getString("password", null);

        return CryptoUtil.decrypt(salt, encryptedPin) ;
    }



    /**
     * Encrypts with a fresh random salt, writes the ciphertext and salt to PREF_SECURITY, then
     * copies both into the database. Failures are reported, not thrown, so submitPin still
     * finishes with RESULT_OK.
     */
    private void savePin(String pin){

        SharedPreferences preferences = getSecurityPrefs(this) ;

        DatabaseAdapter dbHelper = null ;

        try{

            String salt = CryptoUtil.randomToken() ;
            String encryptedPassword = CryptoUtil.encrypt(salt, pin) ;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", encryptedPassword);
            editor.putString("salt", salt);
            // The preferences are committed before the database write, so a later database failure
            // leaves the new PIN readable from preferences.
            editor.commit();

            CommonApplication appContext = (CommonApplication)getApplicationContext() ;
            dbHelper = appContext.getDatabase(this, false) ;
            dbHelper.savePassword(encryptedPassword, salt);
        } catch (Exception ex){
            ErrorReporter.report(ex, this) ;
        }
        finally {
            if(dbHelper != null)
                dbHelper.closeDatabase(); ;
        }
    }

    /**
     * Same steps as savePin, but writes to PREF_DATARESET and the database's data-reset record.
     */
    private void saveResetPin(String pin){

        SharedPreferences preferences = getDataResetPrefs(this) ;

        DatabaseAdapter dbHelper = null ;

        try{

            String salt = CryptoUtil.randomToken() ;
            String encryptedPassword = CryptoUtil.encrypt(salt, pin) ;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", encryptedPassword);
            editor.putString("salt", salt);
            editor.commit();

            CommonApplication appContext = (CommonApplication)getApplicationContext() ;
            dbHelper = appContext.getDatabase(this, false) ;
            dbHelper.saveDataReset(encryptedPassword, salt);
        } catch (Exception ex){
            ErrorReporter.report(ex, this) ;
        }
        finally {
            if(dbHelper != null)
                dbHelper.closeDatabase(); ;
        }
    }

    /**
     * Main PIN store, holding the keys password, salt and needFirstPin; clearSecurityData empties
     * all of it.
     */
    public static SharedPreferences getSecurityPrefs(Context ctx){

        return ctx.getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE);
    }

    /**
     * Separate store for the data-reset PIN, using the same password and salt keys.
     */
    public static SharedPreferences getDataResetPrefs(Context ctx){

        return ctx.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE);
    }

    /**
     * A PIN counts as set when a non-empty encrypted password is stored. Lookup errors are
     * reported and read as no PIN.
     */
    public static boolean hasPin(Context ctx){

        try{

            SharedPreferences preferences = getSecurityPrefs(ctx) ;
            return !StringUtils.isNullOrEmpty(preferences.getString("password", null)) ;
        }
        catch(Exception ex){
            ErrorReporter.report(ex,ctx) ;
            return false ;
        }
    }

    public static boolean hasResetPin(Context ctx){

        try{

            SharedPreferences preferences = getDataResetPrefs(ctx) ;
            return !StringUtils.isNullOrEmpty(preferences.getString("password", null)) ;
        }
        catch(Exception ex){
            ErrorReporter.report(ex,ctx) ;
            return false ;
        }
    }

    /**
     * Acts on a complete four-digit entry according to mode, after disabling the keypad. Any
     * exception, such as one from decryption, is printed and nothing else happens.
     */
    private void submitPin(){

        try{

            keypadLayout.setEnabled(false) ;

            if(mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation){

                // The main PIN is checked before the reset PIN, so an entry equal to both unlocks
                // rather than wipes.
                if(enteredPin.equals(getStoredPin(this))){
                    saveValidateTime() ;
                    clearFirstPinFlag() ;
                    setResult(Activity.RESULT_OK) ;
                    finish();
                }
                // The reset PIN wipes all stored data instead of unlocking
                else if(enteredPin.equals(getStoredResetPin(this))){

                    resetData() ;
                    Intent retData = new Intent() ;
                    // SecurityGateActivity reads this extra and restarts its screen after the
                    // wipe.
                    retData.putExtra("DataReset", true) ;
                    setResult(Activity.RESULT_OK, retData) ;
                    finish();
                }
                else {
                    // Wrong PIN: the penalty dialog shows, then nextStage runs.
                    new ValidationTask(this, timeoutMillis).execute((Void) null);
                }
            }
            else if(mode == AuthMode.RemovePin){

                if(enteredPin.equals(getStoredPin(this))){

                    // This removes the encrypted PIN, so hasPin turns false and
                    // checkAuthentication stops prompting.
                    clearSecurityData();
                    setResult(Activity.RESULT_OK) ;
                    finish();
                }
                else {
                    new ValidationTask(this, timeoutMillis).execute((Void) null);
                }
            }
            else if(mode == AuthMode.DefinePin){

                // The first entry of a new PIN is kept, and the mode switches so the next four
                // digits are compared with it.
                pinTitle.setText(AppResources.StringIds.com_security_pin_new_confirm);
                confirmedPin = enteredPin ;
                mode = AuthMode.ConfirmPin ;
                clearEntry();
            }
            else if(mode == AuthMode.DefineResetPin){

                pinTitle.setText(AppResources.StringIds.com_security_pin_new_confirm);
                confirmedPin = enteredPin ;
                mode = AuthMode.ConfirmResetPin ;
                clearEntry();
            }
            else if(mode == AuthMode.ConfirmPin){

                // Saves only when both entries match; otherwise nextStage restarts the definition
                // from the first entry.
                if(enteredPin.equals(confirmedPin)){

                    savePin(confirmedPin) ;

                    setResult(Activity.RESULT_OK) ;
                    finish();
                }
                else {
                    new ValidationTask(this, timeoutMillis).execute((Void) null);
                }
            }
            else if(mode == AuthMode.ConfirmResetPin){

                if(enteredPin.equals(confirmedPin)){

                    saveResetPin(confirmedPin) ;

                    setResult(Activity.RESULT_OK) ;
                    finish();
                }
                else {
                    new ValidationTask(this, timeoutMillis).execute((Void) null);
                }
            }

        }
        catch(Exception ex){
            ex.printStackTrace() ;
        }
    }

    /**
     * Empties the whole PREF_SECURITY file, including needFirstPin, then clears the database's
     * security record. Failures are reported, and the database is closed if it was opened.
     */
    public void clearSecurityData(){

        SharedPreferences preferences = getSecurityPrefs(this) ;

        DatabaseAdapter db = null ;

        try{

            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();

            CommonApplication appContext = (CommonApplication)getApplicationContext() ;
            db = appContext.getDatabase(this, false) ;
            db.clearSecurity();
        }
        catch(Exception ex){
            ErrorReporter.report(ex, this) ;
        }
        finally{

            if(db != null)
                db.closeDatabase();
        }
    }

    /**
     * Static counterpart of clearSecurityData for PREF_DATARESET and the database's data-reset
     * record.
     */
    public static void clearResetPinData(Context ctx){

        SharedPreferences preferences = getDataResetPrefs(ctx) ;

        DatabaseAdapter db = null ;

        try{

            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();

            CommonApplication appContext = (CommonApplication)ctx.getApplicationContext() ;
            db = appContext.getDatabase(ctx, false) ;
            db.clearDataReset();
        }
        catch(Exception ex){
            ErrorReporter.report(ex, ctx) ;
        }
        finally{

            if(db != null)
                db.closeDatabase();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("milliseconds", timeoutMillis);
    }

    /**
     * Called from a screen's onResume. If no PIN is set it returns true. If the idle window has
     * not elapsed it refreshes the timestamp, so continued use slides the window, and returns
     * true; otherwise it launches this activity in Authenticate mode and returns false. Example:
     * with a 300-second limit and a last validation at t=1000, a resume at 1200 moves the
     * timestamp to 1200, while a resume at 1300 prompts. An exception is reported, and the method
     * returns true.
     */
    public static boolean checkAuthentication(Activity activity){

        try{

            if( AuthenticationActivity.hasPin(activity) ) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // -1 marks an unset preference and falls back to index 2 of TimeLimitValues.
                int timeoutIndex = prefs.getInt("prefSecurityTimeoutIndex", -1);

                if (timeoutIndex == -1)
                    timeoutIndex = 2;

                String strSeconds = activity.getResources().getStringArray(AppResources.ArrayRes.TimeLimitValues)[timeoutIndex];
                // A non-numeric entry parses as 0, so any time at or after the last validation
                // prompts.
                int secondsToClose = AppUtils.parseIntOrZero(strSeconds);
                // A missing timestamp reads as 0, so the first check after a PIN is set prompts.
                long lastValidated = prefs.getLong("validateLastTime", 0);

                Long dateSeconds = DateUtils.currentTimeSeconds();
                if (dateSeconds >= lastValidated + secondsToClose) {
                    Intent intent = new Intent(activity, AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthMode.Authenticate.ordinal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // This request code must match the one SecurityGateActivity.onActivityResult
                    // checks.
                    activity.startActivityForResult(intent, 7667);
                    return false;
                } else
                    prefs.edit().putLong("validateLastTime", dateSeconds).commit();
            }
        }
        catch(Exception ex){
            ErrorReporter.report(ex, activity) ;
        }

        return true;
    }

    /**
     * Fingerprint success has the same effect as a correct PIN, except that needFirstPin is left
     * as is; fingerprint is only offered when that flag is already false.
     */
    @Override
    public void onSuccess() {

        saveValidateTime() ;
        setResult(Activity.RESULT_OK) ;
        finish();
    }

    @Override
    public void onReset() {}
}
