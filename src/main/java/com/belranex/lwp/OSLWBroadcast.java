/*
 * Shows server-sent alerts with up to two buttons and runs the chosen button's action, skipping
 * repeats of a once-only alert by remembering the last alert id in a file. Each button spec is
 * "label;action", and an action is a one-letter code followed by its data.
 */
package com.belranex.lwp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OSLWBroadcast {
		
	// style
	public static final int STYLE_ONCE		= 0;
	public static final int STYLE_REPEAT	= 1;
	
	// button action
	public static final int ACTION_STOP		= 0;
	public static final int ACTION_CONTINUE	= 1;
	
	private int lastid;
		
	public void show(int action,String msg,String ok,String cancel,int id,int style)
	{
		try {
			// A missing or unreadable id file leaves lastid at its previous value, which is 0 for
			// a fresh instance.
			lastid = Integer.parseInt(OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_BID));
		} catch (Exception e) {}
		
		// With STYLE_ONCE, id 7 arriving after 7 is skipped; STYLE_REPEAT always shows.
		if (style ==STYLE_REPEAT || id != lastid)
		{
			String okaction		= getButtonAction(ok);
			String cancelaction	= getButtonAction(cancel);	
			
			String okname		= getButtonName(ok);
			String cancelname	= getButtonName(cancel);	
			
	        OSLWTabs.getInstance().showAlert(msg, okname, okaction, cancelname, cancelaction);
		}
		// The id is stored even when the alert was skipped.
		lastid = id;
		OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_BID, String.valueOf(lastid));		
	}
	
	public static void startButtonAction(Context context,String action)
	{
		// Code "i" starts an intent with the data as its action, and "w" opens the data as a URI;
		// other codes do nothing.
		String acode	= action.substring(0,1);
		String adata	= action.substring(1);
		
		// intent
		if ("i".equals(acode))
		{
	        try
	        {
	        	context.startActivity(new Intent(adata));
	        }
	        catch (Exception e) {}
		}
		
		// web
		if ("w".equals(acode))
		{
	        try
	        {
	        	context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(adata)));
	        }
	        catch (Exception e) {}
		}
	}
	
	public String getButtonName(String but)
	{
		String s = null;
		
		if (but != null && but.length() != 0)
		{
			int idx1 = but.indexOf(";");
			if (idx1 >= 0){
				s = but.substring(0, idx1);
			}else{
				s = but;
			}
		}
		
		return s;
	}
	
	public String getButtonAction(String but)
	{
		String s = null;
		
		if (but != null && but.length() != 0)
		{
			// split drops trailing empty tokens, so "Open;" and "Open" both give null, while
			// "Open;wdata" gives "wdata".
			String[] tok = but.split(";");
			if (tok.length < 2)	return null;
			s = tok[1];
		}
		
		return s;
	}
}
