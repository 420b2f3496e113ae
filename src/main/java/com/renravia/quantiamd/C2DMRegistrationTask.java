package com.renravia.quantiamd;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs one registration change in the background and shows the receiver's progress messages in an
 * optional dialog.
 */
class C2DMRegistrationTask extends AsyncTask<Boolean, String, Void>{
    private Context mContext;
    
    private ProgressDialog mProgressDialog;
    
    /** Set once the receiver has answered, or there is nothing to answer; the wait below ends on it. */
    private boolean mDone;
    
    public C2DMRegistrationTask(Context context,ProgressDialog progressDialog){
        mContext=context;
        
        mProgressDialog=progressDialog;
    }
    
    @Override
    protected Void doInBackground(Boolean... desired){
        // Exactly one argument is expected: true to register, false to unregister.
        boolean notifications=desired[0];
        
        C2DMReceiver.refreshAppC2DMRegistrationState(mContext, this, notifications);
        
        // Blocks until a C2DMReceiver callback has answered, even one that answered before this
        // wait began; an interrupt also ends the wait.
        synchronized(C2DMReceiver.getLock()){
            try {
                while (!mDone) {
                    C2DMReceiver.getLock().wait();
                }
            } catch (InterruptedException e) {
               
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void param){
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
       
        // Clears the receiver's reference so later callbacks stop publishing to this finished
        // task.
        C2DMReceiver.clearTask();
    }
    
    @Override
    protected void onProgressUpdate(String... message) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message[0]);
        }
    }
    
    /**
     * Called by the receiver when it has answered (holding its lock, before it notifies the lock),
     * or on this task's own thread when there is nothing to answer.
     */
    void done(){
        mDone=true;
    }
    
    /**
     * Called from receiver callbacks; publishProgress delivers the message to onProgressUpdate on
     * the UI thread.
     */
    public void startQuantiaRegister(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_register_quantia)});
    }
    
    public void startQuantiaUnregister(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_unregister_quantia)});
    }
    
    public void quantiaRegisterFailed(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_unregister_quantia)});
    }
    
    public void googleRegisterFailed(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_unregister_quantia)});
    }
    
    public void quantiaUnregisterFailed(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_unregister_quantia)});
    }
    
    public void googleUnregisterFailed(){
        publishProgress(new String[]{mContext.getString(R.string.notifications_unregister_quantia)});
    }
}
