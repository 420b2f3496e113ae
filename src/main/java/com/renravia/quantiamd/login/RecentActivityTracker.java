package com.renravia.quantiamd.login;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recent Activity Tracker is a singleton used to determine whether a user has been active within the last 90 seconds, for the purposes of determing whether proving reverify is
 * necessary to access secured content on the server.
 */
public class RecentActivityTracker {
    
    public interface InactivityListener {
        public void hasBecomeInactive();
        public void hasProvenIdentitySinceBecomingInactive();
    }
    
    private static final long ACTIVITY_TIMEOUT = 900000 / 10;
    
    private static RecentActivityTracker sharedTracker;
    
    private boolean hasProvenIdentitySinceInactivity = false;
    private ArrayList<InactivityListener> listeners = new ArrayList<InactivityListener>();
    private long timeOfLastActivity = 0;
    
    private TimerTask checkForTimeoutTimerTask;
    private Timer timer = new Timer();
    
    public static RecentActivityTracker sharedTracker() {
        if (sharedTracker == null) {
            sharedTracker = new RecentActivityTracker();
        }
        
        return sharedTracker;
    }
    
    /**
     * This is a singleton and cannot be instantiated directly.
     */
    RecentActivityTracker() {
        
    }
    
    /**
     * Add the given listeners, so that the timeout/untimeout events will be fired correctly.  Initially the listener is notified of current timeout state.
     */
    public void addListener(InactivityListener newListener) {
        synchronized (listeners) {
            if (!listeners.contains(newListener)) {
                listeners.add(newListener);
            }
        }
        
        if (!hasProvenIdentitySinceInactivity) {
            newListener.hasBecomeInactive();
        } else {
            newListener.hasProvenIdentitySinceBecomingInactive();
        }
    }
    
    /**
     * Remove the given listener, if present.
     */
    public void removeListener(InactivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Clear all of the registered listeners.
     */
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
    
    /**
     * Should be called when the User has related activity.
     */
    public void markUserActivity() {
        timeOfLastActivity = (new Date()).getTime();
        checkForTimeout();
    }
    
    /**
     * Should be called to indicate that there can be definitely no recent activity by the user.  This need not be called, since a timer will periodically check this, although it can be
     * called to cause an immediate timeout.
     */
    public void markDefiniteInactivity() {
        timeOfLastActivity = 0;
        
        if (hasProvenIdentitySinceInactivity) {
            hasProvenIdentitySinceInactivity = false;
            
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).hasBecomeInactive();
                }
            }
        }
    }
    
    /**
     * A function to see whether the user has been active within the timeout, since last proving her identity.
     * 
     * @return Whether user has been active and proven identity within timeout.  False if unknown.
     */
    public boolean hasUserBeenActiveSinceLastProvingIdentity() {
        checkForTimeout();
        
        return hasProvenIdentitySinceInactivity && timeOfLastActivity != 0 && ((new Date()).getTime() - timeOfLastActivity < ACTIVITY_TIMEOUT);
    }
    
    /**
     * Should be called when the user has proved her identity.  Triggers all listeners' hasProvenIdentitySinceBecomingInactive function if identity was not yet proven.
     */
    public void markHasProvenIdentity() {
        markUserActivity();
        
        if (!hasProvenIdentitySinceInactivity) {
            hasProvenIdentitySinceInactivity = true;
            
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).hasProvenIdentitySinceBecomingInactive();
                }
            }
        }
    }
    
    /**
     * Called when user activity has occurred.  This checks to make sure the user has not timed out.
     */
    public void checkForTimeout() {
        // Don't do any checking if we haven't proven our identity, since this cannot timeout if we have not done so.
        if (hasProvenIdentitySinceInactivity) {
            synchronized (this) {
                long currentTime = (new Date()).getTime();
                
                // Definitely no activity at the moment
                if (this.timeOfLastActivity == 0) {
                    markDefiniteInactivity();
                } else if (this.timeOfLastActivity + ACTIVITY_TIMEOUT < currentTime) {
                    markDefiniteInactivity();
                } else if (checkForTimeoutTimerTask == null) {
                    checkForTimeoutTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            checkForTimeoutTimerTask = null;
                            checkForTimeout();
                        }

                    };

                    long nextTimeoutDelay = this.timeOfLastActivity + ACTIVITY_TIMEOUT - currentTime;

                    timer.schedule(checkForTimeoutTimerTask, nextTimeoutDelay);
                }
            }
        }
    }
}
