/*
 * Reverifies the user's identity and then runs the caller's onSuccess callback. When a PIN is
 * stored, it starts a LoginAttempt that fetches the activity key and shows a PIN check at the same
 * time. Without a PIN, the user re-enters the password and then sets a new PIN. The three flags
 * record which of the two parallel results (PIN check, key fetch) has arrived. Whichever arrives
 * second refreshes the activity key, marks identity proven on RecentActivityTracker and runs
 * onSuccess.
 */
package com.renravia.quantiamd.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.renravia.quantiamd.R;

/**
 * Class for handling the complete process of reverifying identity and retrieving the current activity key.
 */
public class ReVerifyIdentity implements PinEntryDialog.PinEntryListener, LoginAttempt.LoginAttemptListener {
    
    /**
     * The activity hosts every dialog and toast, and its resources feed LoginAttempt and
     * refreshActivityKey.
     */
    private Activity parentActivity;
    private Runnable onSuccess;
    private ProgressDialog progressDialog;
    
    /**
     * Set only by attemptSucceeded; pinEntryComplete reads it to decide whether a correct PIN can
     * finish at once.
     */
    private boolean hasGottenActivityKey = false;
    /**
     * Set on a correct or newly set PIN; attemptSucceeded finishes only once this is true.
     */
    private boolean hasProvenIdentity = false;
    /**
     * Set by attemptFailed, so a later correct PIN shows an error toast instead of waiting on the
     * progress dialog.
     */
    private boolean hasFailedToGetActivityKey = false;
    
    public ReVerifyIdentity(Activity parentActivity, Runnable onSuccess) {
        this.parentActivity = parentActivity;
        this.onSuccess = onSuccess;
        
        // Created once and shown only when the PIN is correct but the key fetch is still pending;
        // attemptSucceeded or attemptFailed dismisses it.
        progressDialog = new ProgressDialog(parentActivity);
    }
    
    // Start the current process.
    public void start() {
    	if (ConnectionSettings.hasPin()) {
            // The key fetch starts before the dialog appears, so the network work overlaps the
            // user typing the PIN.
            LoginAttempt loginAttempt = new LoginAttempt(parentActivity.getResources(), this, LoginAttempt.LoginAttemptAction.GET_ACTIVITY_KEY);
            loginAttempt.execute(null, null);
            
            PinEntryDialog pinDialog = new PinEntryDialog(parentActivity, parentActivity.getString(R.string.confirmPin), this, PinEntryDialog.PinEntryMode.VERIFY);
            pinDialog.show();
        } else {
            // No stored PIN: after password re-entry the runnable opens a SET-mode dialog, whose
            // result returns here as SET_PIN.
            ReEnterPasswordDialog passwordDialog = new ReEnterPasswordDialog(parentActivity, new Runnable() {
            
                @Override
                public void run() {
                    PinEntryDialog pinDialog = new PinEntryDialog(parentActivity, parentActivity.getString(R.string.setPin), ReVerifyIdentity.this, PinEntryDialog.PinEntryMode.SET);
                    pinDialog.show();
                }
            });
            passwordDialog.show();
        }
    }

    @Override
    public void pinEntryComplete(PinEntryDialog.PinEntryResult code, String pin) {
        // No key fetch was started on the set-PIN path, so success runs right away instead of
        // waiting for attemptSucceeded.
        if (code == PinEntryDialog.PinEntryResult.SET_PIN) {
            ConnectionSettings.setPin(pin);
            RecentActivityTracker.sharedTracker().markHasProvenIdentity();
            hasProvenIdentity = true;
            
            ConnectionSettings.refreshActivityKey(parentActivity.getResources());
            
            onSuccess.run();
        } else if (code == PinEntryDialog.PinEntryResult.SUBMIT_PIN) {
            if (ConnectionSettings.doesPinMatch(pin)) {
                hasProvenIdentity = true;
                
                // Key already fetched, so finish now; if the fetch has not returned, the progress
                // dialog waits and attemptSucceeded finishes, since hasProvenIdentity is now true.
                if (hasGottenActivityKey) {
                    RecentActivityTracker.sharedTracker().markHasProvenIdentity();
                    ConnectionSettings.refreshActivityKey(parentActivity.getResources());
                    
                    onSuccess.run();
                } else if (hasFailedToGetActivityKey) {
                    // The fetch already failed; onSuccess is not run and no new attempt is made.
                    Toast.makeText(parentActivity, parentActivity.getString(R.string.couldNotConnect), Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.show();
                }
            } else {
                // A wrong PIN reopens the verify dialog, and the LoginAttempt already running
                // keeps going, so its result still counts.
                Toast.makeText(parentActivity, parentActivity.getString(R.string.incorrectPin), Toast.LENGTH_SHORT).show();
                  PinEntryDialog pinDialog = new PinEntryDialog(parentActivity, parentActivity.getString(R.string.confirmPin), this, PinEntryDialog.PinEntryMode.VERIFY);
                  pinDialog.show();
            }
        } else if (code == PinEntryDialog.PinEntryResult.RESET) {
            // Reset repeats the password-then-set-PIN path from start, ending in SET_PIN.
            ReEnterPasswordDialog passwordDialog = new ReEnterPasswordDialog(parentActivity, new Runnable() {
            
                @Override
                public void run() {
                    PinEntryDialog pinDialog = new PinEntryDialog(parentActivity, parentActivity.getString(R.string.setPin), ReVerifyIdentity.this, PinEntryDialog.PinEntryMode.SET);
                    pinDialog.show();
                }
            });
                
            passwordDialog.show();
        } else if (code == PinEntryDialog.PinEntryResult.SKIP) {
        	// Skip succeeds without any PIN check and without waiting for the key fetch.
        	ConnectionSettings.refreshActivityKey(parentActivity.getResources());
                 RecentActivityTracker.sharedTracker().markHasProvenIdentity();
                 onSuccess.run();
        }
    }

    @Override
    public void updateLoginProgress(String newMessage) {
        progressDialog.setMessage(newMessage);
    }

    @Override
    public void attemptFailed(String errorMessage) {
        // Records the failure before the toast, so a correct PIN entered afterwards takes the
        // couldNotConnect branch.
        hasFailedToGetActivityKey = true;
        progressDialog.dismiss();
        Toast.makeText(parentActivity, parentActivity.getString(R.string.couldNotConnect), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void attemptSucceeded() {
        // If the PIN has not been verified yet, only the flag is recorded, and pinEntryComplete
        // finishes the flow later.
        hasGottenActivityKey = true;
        
        if (hasProvenIdentity) {
            ConnectionSettings.refreshActivityKey(parentActivity.getResources());
            RecentActivityTracker.sharedTracker().markHasProvenIdentity();
            
            progressDialog.dismiss();
            onSuccess.run();
        }
    }
}
