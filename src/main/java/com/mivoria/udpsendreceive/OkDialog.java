/*
 * Shows a dialog that can't be cancelled, with a title, a styled message and a single OK button.
 * Callers construct it, may register an OnOkHandler, then call Show. Pressing OK fires that
 * handler before the dialog closes.
 */
package com.mivoria.udpsendreceive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

public class OkDialog {
	private String DEBUG_TAG = "OkDialog";
	
	private Context m_context;
	private String m_title;
	private Spanned m_message;
	private OnOkHandler m_OkHandler;

	public OkDialog(Context context, String title, Spanned message) {
        super();
        m_context = context;
        m_title = title;
        m_message = message;
	}

	public OkDialog(Context context, String title, String message) {
        super();
        m_context = context;
        m_title = title;
        // The text is parsed as HTML, so tags such as <b> come out styled and plain text shows as
        // is.
        m_message = Html.fromHtml(message);
	}
	
	public void setHandlerListener(OnOkHandler listener) {
		m_OkHandler = listener;
	}
	
    // perform fire ok handler callback
    private void doFireOk() {
        // print -- just to check that it worked
        Log.d(DEBUG_TAG, "doFireYesNo(int whichButton)");  
        // A handler is optional; with none set, OK only closes the dialog.
        if (m_OkHandler != null) {
        	m_OkHandler.onOk();
        }
    } 
	
	public void Show() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		  // Because the dialog can't be cancelled, back presses and outside taps don't close it,
		  // so OK is its only exit.
		  builder.setMessage(m_message)
		         .setTitle(m_title)
		         .setCancelable(false)
		         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		            	doFireOk();
		                dialog.dismiss();
		             }
		         });
		  AlertDialog alert = builder.create();

		  alert.show();
	}
	
	
	// interface for ok click listener callbacks
    public interface OnOkHandler
    {   
        public void onOk();
    }
}
