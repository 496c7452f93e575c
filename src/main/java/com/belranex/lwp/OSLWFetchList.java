/*
 * Fetches one page of the wallpaper store listing on a worker thread, parses the XML reply into
 * OSLWStoreItem objects, then moves to the UI thread to add them to the adapter and update the
 * progress, empty and error state. The constructor normalises the query, run issues the request,
 * and parseResponse walks the document, collecting the child texts of each wallpaper element into
 * a table and emitting an item when that element closes. A broadcast element in the reply raises
 * an alert through OSLWBroadcast. The adapter's fetching flag is cleared at the end of every run.
 */
package com.belranex.lwp;

import android.view.View;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSLWFetchList implements Runnable {
	
	private OSLWPubStore activity;
	private OSLWStoreAdapter adapter;
	private String flpage,flpagesize,fluser,flkeyword,flpswd;
	private int fltype,flcat;
	
	private ArrayList<OSLWStoreItem> fetchList;
	private boolean neterr;
	
	private OSLWBroadcast broadcaster;

	public OSLWFetchList(OSLWPubStore activity,OSLWStoreAdapter adapter,int fltype,int flcat,String flpage,String flpagesize,String fluser,String flpswd,String flkeyword)
	{
		// "o:<user>" keyword lists the wallpapers of that owner
		if (flkeyword != null && flkeyword.length() > 0 && flkeyword.startsWith("o:"))
		{
			// For "o:name" the type becomes LISTBY_CREATOR and both keyword and user become
			// "name"; the parameters are rewritten before they are copied into fields.
			fltype 		= OSLWPubStore.LISTBY_CREATOR;
			flkeyword 	= flkeyword.substring(2);
			fluser		= flkeyword;
		}
			
		
		this.activity 		= activity;
		this.adapter 		= adapter;
		this.fltype 		= fltype;
		this.flcat 			= flcat;
		this.flpage 		= flpage;
		this.flpagesize 	= flpagesize;
		this.fluser 		= fluser;
		// Password and keyword are URL-encoded once here; the user is encoded when the URL is
		// built in run.
		this.flpswd			= URLEncoder.encode(flpswd);
		this.flkeyword 		= URLEncoder.encode(flkeyword);
		
		this.broadcaster	= new OSLWBroadcast();
	}

	public void run() {
		// Built on the worker thread and read later by the UI-thread runnable.
		fetchList = new ArrayList<OSLWStoreItem>();
		
		InputStream is = OSLWUtil.httpGet(
				"https://store.example/lwp_phone_listcatlwp2.jsp?" +
				"o=" + fltype +
				"&c=" + flcat +
				"&p=" + flpage +
				"&ps=" + flpagesize +
				"&u=" + URLEncoder.encode(fluser) +
				"&up=" + flpswd +
				"&k=" + flkeyword);

        // The adapter's page counter advances only after a fully parsed reply.
        if (is != null && parseResponse(is))
        {
        	adapter.incPage();
        	neterr = false;
        }
        else
        {
        	neterr = true;
        }
		
        // Adapter changes must happen on the UI thread, so the results are posted there.
        activity.runOnUiThread(new Runnable() {public void run() {
	        
			// add all items in a slot
            if (fetchList != null && fetchList.size() > 0) 
            {
            	adapter.notifyDataSetChanged();
                for (int i=0;i<fetchList.size();i++)
     	            adapter.add(fetchList.get(i));
            }
            
            // No error dialog is raised once the activity has stopped.
            if (neterr && !activity.isStopped())
            	activity.showDialog(OSLWPubStore.DLG_NETERR);
            
            adapter.notifyDataSetChanged();
            
            // Progress and list visibility change only if this adapter is still the one on screen,
            // since the user may have switched lists during the fetch.
            if (activity.getCurrentAdapter() == adapter){
            	activity.hideListProgress();
        	    if (adapter.getTotalServerItem() == 0)
        	    {
        		    activity.getListView().setVisibility(View.GONE);
        		    activity.updateEmptyStatus(adapter);
        	    }
        	    else
        	    {
        		    activity.getListView().setVisibility(View.VISIBLE);
            	}
            }
            
        	// Cleared last, so a new fetch for this adapter can begin.
        	adapter.setFetching(false);
        }});           		
	}

	private boolean parseResponse(InputStream is)
	{
		boolean result = false;
		
        try
        {
	        // response
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(is,null);
	        
	        Hashtable<String,String> hash = new Hashtable<String,String>();
	       	// Name of the latest start tag; each text event is stored under it.
	       	String tag = "";
	        
	        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) 
	        {
	            switch (xpp.getEventType()) 
	            {
		            case XmlPullParser.START_TAG: 
		            	tag = xpp.getName();
		            	if ("wallpapers".equalsIgnoreCase(tag)){
		            		
		            		int t = Integer.parseInt(xpp.getAttributeValue(null, "total"));
		        			int p = Integer.parseInt(flpage);
		        			// For example, total 0 on page 3 returns false, so run reports a
		        			// network error and the page does not advance; total 0 on page 1 is
		        			// stored and leads to the empty status.
		        			if (t == 0 && p > 1){
		        				return false;
		        			}else{
		        				adapter.setTotalServerItem(t);
		        			}
		        						            		
		            	}else if ("broadcast".equalsIgnoreCase(tag)){	
		        			broadcaster.show(
		        					Integer.parseInt(xpp.getAttributeValue(null,"action")),
		        					xpp.getAttributeValue(null,"msg"),
		        					xpp.getAttributeValue(null,"ok"),
		        					xpp.getAttributeValue(null,"cancel"),
		        					Integer.parseInt(xpp.getAttributeValue(null,"id")),
		        					Integer.parseInt(xpp.getAttributeValue(null,"style")));
		            	}
	         		break;
	         		
		            case XmlPullParser.TEXT:
		         		   // Keys are lowercased to match the lookups below; the table is reused,
		         		   // so a field missing from one wallpaper keeps the previous wallpaper's
		         		   // value.
		         		   if (isValidTag(tag))
		         			   hash.put(tag.toLowerCase(),xpp.getText());
		         		break;
		         	
		            case XmlPullParser.END_TAG:
		    	        String s = xpp.getName();
		    	        if ("wallpaper".equalsIgnoreCase(s)){
		    	   		 	// A missing or non-numeric count throws and fails the whole reply,
		    	   		 	// though items appended before it stay in fetchList and are still
		    	   		 	// added to the adapter.
		    	   		 	appendItem(
		    	   		 		hash.get("lwpkey"),
		    	   		 		hash.get("name"),
		    	   		 		hash.get("host"),
		    	   		 		hash.get("user"),
		    	   		 		Integer.parseInt(hash.get("ago")),
		    	   		 		Integer.parseInt(hash.get("ratecount")),
		    	   		 		Integer.parseInt(hash.get("rate")),
		    	   		 		Integer.parseInt(hash.get("download")),
		    	   		 		hash.get("preview"),
		    	   		 		"1".equals(hash.get("sound")),
		    	   		 		"1".equals(hash.get("touch")),
		    	   		 		"1".equals(hash.get("animate")));
		    	        }
		    	        break;
	            }
	            
	            xpp.next();
	        }
	        
            // Reached only when the document was parsed without an exception.
            OSLWTracker.trackPageView(
            		"list?type=" + fltype + 
            		"&page=" + flpage +
            		"&user=" + fluser +
            		"&keyword=" + flkeyword);
            
            
	        result = true;
        } 
        catch (Exception e) 
        {
            result = false;
        }
        finally
        {
        	try
        	{
        		is.close();
        	}
        	catch (Exception e){}
        }
        
        return result;
	}
	
	private boolean isValidTag(String tag)
	{
		boolean result = false;
		String[] t = {"lwpkey","name","host","preview","user","download","rate","ratecount","ago","sound","touch","animate"};
		
		for (int i=0;i<t.length;i++)
			if (t[i].equalsIgnoreCase(tag)){ result = true; break;}
		
		return result;
	}
	
	public void appendItem(String key,String name,String host,String owner,int ago,int ratecount,int rating,int download,String preview,boolean sound,boolean touch,boolean animate)
	{
		fetchList.add(new OSLWStoreItem(key,name,host,owner,ago,ratecount,rating,download,preview,sound,touch,animate));
	}	
}
