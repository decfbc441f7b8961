/*
 * Wraps the platform FingerprintManager for the PIN screen. startAuthentication begins a listen
 * with a new cancellation signal, stopAuthentication cancels it, and the callbacks update the
 * shared icon and status views. Errors, help hints and failed reads show a warning for 1.6 seconds
 * before hintResetTask restores the prompt. A success shows the success state and calls the
 * listener's onSuccess after 0.6 seconds, while an error not caused by a cancel calls onReset
 * after 1.6 seconds.
 */
package com.service.common.security;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.util.ErrorReporter;
import com.service.common.AppResources;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintListener listener;
    private CancellationSignal cancellation;
    /**
     * Set just before a deliberate cancel, so the error that cancel produces is not shown.
     */
    private boolean cancelled;

    public FingerprintHandler(FingerprintManager pFingerprintManager, ImageView pIconView, TextView pStatusView, FingerprintListener listener) {
        this.fingerprintManager = pFingerprintManager ;
        this.iconView = pIconView ;
        this.statusView = pStatusView;
        this.listener = listener ;
    }

    private void showError(CharSequence error) {

        iconView.setImageResource(AppResources.DrawableRes.com_ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(AppResources.ColorRes.com_warning_color, null));
        // Removing before reposting restarts the 1600 ms timer, so after a burst of messages the
        // prompt returns 1.6 seconds after the last one.
        statusView.removeCallbacks(hintResetTask);
        statusView.postDelayed(hintResetTask, 1600);
    }

    public void startWithCrypto(FingerprintManager.CryptoObject cryptoObject) {

        // Without hardware or enrolled prints no listen starts, and cancellation keeps its earlier
        // value.
        if( ! isFingerprintAvailable() )
            return ;

        cancellation = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellation, 0 , this, null);
        iconView.setImageResource(AppResources.DrawableRes.ic_fp_40px);
    }

    public boolean isFingerprintAvailable(){

        try {
            // Any exception here is reported and read as unavailable.
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        catch(Exception ex){
            ErrorReporter.report(ex) ;
            return false ;
        }
    }

    public void startAuthentication(){
        startWithCrypto(null) ;
    }

    public void stopAuthentication(){

        // A second call, or a call before any start, does nothing because the signal has been set
        // to null.
        if(cancellation != null){

            cancelled = true ;
            cancellation.cancel() ;
            cancellation = null ;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A cancel from stopAuthentication also arrives here as an error, and the flag suppresses
        // it.
        if (!cancelled) {

            showError(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    listener.onReset() ;
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {

        StringBuilder failMsg = new StringBuilder() ;
        failMsg.append(iconView.getResources().getText(AppResources.StringIds.com_fingerprint_status_not_recognized))
                .append("\n") ;
        failMsg.append(iconView.getResources().getText(AppResources.StringIds.com_try_again)) ;

        statusView.setText(failMsg.toString());
        showError(failMsg.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        statusView.removeCallbacks(hintResetTask);
        iconView.setImageResource(AppResources.DrawableRes.com_ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(AppResources.ColorRes.com_success_color, null));
        statusView.setText(AppResources.StringIds.com_fingerprint_status_success);
        statusView.setText(AppResources.StringIds.com_fingerprint_status_success);
        // The delay lets the success state show before the listener finishes the activity.
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess() ;

            }
        }, 600);
    }


    private Runnable hintResetTask = new Runnable() {

        @Override
        public void run() {

            statusView.setTextColor(statusView.getResources().getColor(AppResources.ColorRes.com_tertiary_text_dark, null));
            statusView.setText(AppResources.StringIds.com_security_pin_insert_fingerprint);
            iconView.setImageResource(AppResources.DrawableRes.ic_fp_40px);
        }
    };

    /**
     * Implemented by AuthenticationActivity, which finishes on success and does nothing on reset.
     */
    public interface FingerprintListener {

        void onSuccess() ;
        void onReset() ;
    }
}
