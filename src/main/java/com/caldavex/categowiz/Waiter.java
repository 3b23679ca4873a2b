/*
 * Runs a callback's doSomething on a background thread while a progress dialog shows a string
 * resource, then closes the dialog and tells the handler the outcome: a non-null result is sent as
 * WAITER_SUCCEED with the result attached, and null is sent as WAITER_ERROR.
 */
package com.caldavex.categowiz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

public class Waiter extends AsyncTask<Object, Void, Object> 
{
	public static final int WAITER_START = 0;
	public static final int WAITER_ERROR = 1;
	public static final int WAITER_SUCCEED = 2;
	
    private final ProgressDialog dialog;
    private DoSomething m_event; 
    private Context m_context;
    private Handler m_handler;
    private int m_msgID;

    public Waiter(Context context, DoSomething event, Handler handler, int msgID) 
    {
    	m_event = event; 
    	m_context = context;
    	m_handler = handler;
    	m_msgID = msgID;
        dialog = new ProgressDialog(m_context);
    }

    protected void onPreExecute() 
    {
    	// m_msgID must be a valid string resource id; it is looked up on the UI thread just before
    	// the background work starts.
    	String s_msg = m_context.getResources().getString(m_msgID);
    	dialog.setMessage(s_msg);
        dialog.show();
    }

    protected Object doInBackground(final Object... args) 
    {
        // The callback's return value is the only success signal, so returning null makes
        // onPostExecute report an error.
        return m_event.doSomething(args);
    }

    protected void onPostExecute(final Object result) 
    {
        if (dialog.isShowing()) 
        {
            try
            {
            	dialog.dismiss();
            }
            catch (Exception e)
            {
            }
        }
        
        if (result != null)
        {
	        // Message.obtain makes the handler the message's target and sets its what and obj
	        // fields.
	        Message msg = Message.obtain(m_handler, WAITER_SUCCEED, result);
	    	m_handler.sendMessage(msg);
        }
        else
        {
	        Message msg = Message.obtain(m_handler, WAITER_ERROR, result);
	    	m_handler.sendMessage(msg);
        }
    }


}
