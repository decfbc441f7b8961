/*
 * A base screen that runs the PIN check on every resume. When the PIN screen returns OK with the
 * DataReset extra, it finishes and relaunches itself with its original intent, so it reloads after
 * the wipe.
 */
package com.service.common.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SecurityGateActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){

            if(requestCode == 7667){

                if(data != null) {

                    boolean dataResetDone = false ;

                    Bundle extras = data.getExtras() ;
                    if(extras != null)
                        dataResetDone = extras.getBoolean("DataReset", false) ;

                    if(dataResetDone){

                        Intent ownerIntent = getIntent() ;
                        // Finishing before starting the same intent replaces this instance with a
                        // new one instead of leaving both.
                        setResult(RESULT_OK);
                        finish();
                        startActivity(ownerIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The boolean result is not used here; a prompt comes back through onActivityResult.
        AuthenticationActivity.checkAuthentication(this);
    }
}
