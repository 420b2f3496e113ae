/*
 * Receives push messaging callbacks: a message carrying a count shows a notification, and
 * registration changes are reported to the app's server by posting the id, or an empty request on
 * unregister. refreshAppC2DMRegistrationState starts the flow. It stores a C2DMRegistrationTask
 * and the wanted state in static fields, then asks the push service to register or unregister only
 * when the current state differs. The callbacks report progress to that task, then mark it done
 * and notify the shared lock the task waits on. The task clears itself from the receiver when it
 * finishes.
 */
package com.renravia.quantiamd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Handles messages from the C2DM servers.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    /**
     * Sender passed both to the base receiver and to the register request, so messages and
     * registration name the same sender.
     */
    public static final String C2DM_EMAIL = "push-sender@sender.example"; 
    
    private static final String LOGKEY=Utilities.makeLogTag(C2DMReceiver.class);
    
    /**
     * Intent extra key for the number of new items; a message without it shows nothing.
     */
    private static final String C2DM_MESSAGE_COUNT="count";

    /**
     * Fixed id, so a new notification replaces the one still shown instead of adding a second.
     */
    private static final int NEW_DATAFORM_NOTIFICATION_ID=1;
    
    /**
     * Wanted state from the latest refresh; onError reads it to tell a failed register from a
     * failed unregister.
     */
    private static boolean mNotificationsDesired;
    
    public static final String ALLOW_NOTIFICATIONS="allow_notifications";
    
    /**
     * Task waiting for a callback; when null, callbacks still talk to the server but report no
     * progress.
     */
    private static C2DMRegistrationTask mTask;

    /**
     * Monitor the task waits on; each callback sets the task done and notifies while holding it.
     */
    private static final Object mLock=new Object();

    private static final SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    public C2DMReceiver() {
        super(C2DM_EMAIL);
    }

    @Override
    public void onError(Context context, String errorId) {
        // With a waiting task, the failure is reported and the task released; without one, the
        // error id is shown to the user in a toast.
        if (mTask!=null){
            if (mNotificationsDesired){
                mTask.googleRegisterFailed();
            } else {
                mTask.googleUnregisterFailed();
            }
            // done is set before notify and under the lock, so the task's loop sees it on waking
            // and stops waiting.
            synchronized (mLock){
                mTask.done();
                mLock.notify();
            }
        } else {
            Toast.makeText(context, "Messaging registration error: " + errorId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // get the number of new files
        String count=intent.getExtras().getString(C2DM_MESSAGE_COUNT);

        if (count!=null){
            CharSequence tickerText=context.getResources().getText(R.string.new_content_avaialble);

            Intent notificationIntent=new Intent(this,HomeBrowser.class);
            
            PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
            
            CharSequence contentTitle=tickerText;

            CharSequence contentText=context.getResources().getText(R.string.notifications_message);
            // The count string fills the format specifier in the message text, so the user sees
            // the number the server sent.
            contentText=String.format(contentText.toString(), count);
            
            Notification.Builder builder=new Notification.Builder(context).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle).setContentText(contentText);
            
            Notification notification=builder.build();
            
            notification.defaults|=Notification.DEFAULT_LIGHTS;
            
            // this notification will last until the user clicks it
            notification.flags|=Notification.FLAG_AUTO_CANCEL;
            
            NotificationManager mNotificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

           //notifies the mNotification manager of the delivered item object
            
            mNotificationManager.notify(NEW_DATAFORM_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        super.onRegistered(context, registrationId);
        
        // Progress is published before the server post, and the task is released only after the
        // post has been tried.
        if (mTask!=null){
            mTask.startQuantiaRegister();
        }
        // executePost catches its own errors, so the release below still follows a failed post.
        doQuantiaRegister(registrationId);
        if (mTask!=null){
            synchronized(mLock){
                mTask.done();
                mLock.notify();
            }
        }
        Log.i(LOGKEY, "Registered for notifications using id: " + registrationId);
    }

    @Override
    public void onUnregistered(Context context) {
        super.onUnregistered(context);

        if (mTask!=null){
            mTask.startQuantiaUnregister();
        }
        doQuantiaUnregister();
        if (mTask!=null){
            synchronized(mLock){
                mTask.done();
                mLock.notify();
            }
        }
        Log.i(LOGKEY, "Unregistered for notifications");
    }

    /**
     * Stores the task and wanted state for the callbacks, then compares against the push service,
     * counting a non-empty stored id as registered. For example, desired true with no stored id
     * calls register, and desired true with a stored id only releases the task. register and
     * unregister answer later through onRegistered, onUnregistered or onError.
     */
    static void refreshAppC2DMRegistrationState(Context context,C2DMRegistrationTask task,boolean desired) {
        mTask = task;
        mNotificationsDesired = desired;
        
        // first, check if our system level registration preference differs
        String regId=C2DMessaging.getRegistrationId(context);
        boolean c2dmRegistered;
        if (!regId.equals("")){
            c2dmRegistered=true;
        }else{
            c2dmRegistered=false;
        }

        // if so, align them.
        if(c2dmRegistered!=desired){
            Log.i(LOGKEY, "System-wide desirability QuantiaMD notifications has changed; "
                            + (mNotificationsDesired ? "registering" : "unregistering")
                            + " application with C2DM servers.");

            if (mNotificationsDesired==true){
                C2DMessaging.register(context, C2DMReceiver.C2DM_EMAIL);
            } else {
                C2DMessaging.unregister(context);
            }
        } else if (task!=null){
            // Nothing to change, so no callback will answer the waiting task.
            task.done();
        }
    }

    static Object getLock() {
        return mLock;
    }

    // No body is sent when unregistering.
    private static byte[] generateUnregisterBody(){
        // Null makes executePost send the request with no entity.
        return null;
    }

    /**
     * Produces a register element carrying the id. Any serializer failure is printed and yields
     * null, so the request is then sent without a body.
     */
    private static byte[] generateRegisterBody(String registrationId){
        byte[] postBody=null;
        
        try {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            XmlSerializer xmlSer=XmlPullParserFactory.newInstance().newSerializer();

            // The UTF-8 encoding given here matches the content charset set in addHeaders.
            xmlSer.setOutput(out, "utf-8");
            xmlSer.startDocument("utf-8", null);

            // The document holds a single register element with the id as an attribute, all in the
            // empty namespace.
            xmlSer.startTag("", "register");
            xmlSer.attribute("", "id", registrationId);
            xmlSer.endTag("", "register");
            xmlSer.endDocument();

            postBody=out.toByteArray();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return postBody;
    }

    private static void addHeaders(HttpPost request){
        request.setHeader("Host",DownloadManager.serverAddress());
        request.setHeader("User-Agent",DownloadManager.USER_AGENT);

        // Date follows year-month-day, 24-hour time and numeric zone offset, formatted by one
        // shared formatter.
        String formattedDate=formatter.format(new Date());
        request.setHeader("Date",formattedDate);

        request.setHeader("Content-Type","application/xml");

        request.setHeader("Device-Class",ConnectionSettings.deviceClass());

        request.setHeader("Device-Type",ConnectionSettings.deviceType());
        
        HttpProtocolParams.setContentCharset(request.getParams(),"UTF-8");
    }

    private static void doQuantiaRegister(String registrationId){
        // Register and unregister post to the same path and differ only in the body.
        String endpoint="http://"+DownloadManager.uploadServerAddress()+"/gcp";
        HttpPost request=new HttpPost(endpoint);

        addHeaders(request);

        executePost(request, generateRegisterBody(registrationId));
    }

    private static void doQuantiaUnregister(){
        String endpoint="http://"+DownloadManager.uploadServerAddress()+"/gcp";
        HttpPost request=new HttpPost(endpoint);

        addHeaders(request);

        executePost(request, generateUnregisterBody());
    }

    /**
     * Status codes of 400 and above are logged with their reason phrase, and lower codes pass
     * without a log. Every exception is caught and logged, so callers always continue.
     */
    private static void executePost(HttpPost request, byte[] postBody){
        try {
            if (postBody!=null){
                HttpEntity httpEntity=new ByteArrayEntity(postBody);
                request.setEntity(httpEntity);
            }

            HttpClient httpClient=DownloadManager.httpClient();
            HttpResponse response=httpClient.execute(request);

            if (response.getStatusLine().getStatusCode()>=400){
                Log.e(LOGKEY, "Bad response from server: "+response.getStatusLine().getReasonPhrase());
            }

        }
        catch(ClientProtocolException e){
            Log.e(LOGKEY,Utilities.generateMessageFromException("Error unregistering from QuantiaMD: ", e));
        }
        catch(IOException e){
            Log.e(LOGKEY,Utilities.generateMessageFromException("Error unregistering from QuantiaMD: ", e));
        }
        catch(Exception e){
            Log.e(LOGKEY,Utilities.generateMessageFromException("Error unregistering from QuantiaMD: ", e));
        }finally{
            try{
                // abort runs on every path to release the connection, and its own exceptions are
                // ignored.
                request.abort();
            } catch (Exception ee){
            }
        }
    }
    /**
     * Called from the task's onPostExecute; afterwards callbacks take the no-task paths, such as
     * the toast in onError.
     */
    static void clearTask() {
        mTask = null;
    }
}
