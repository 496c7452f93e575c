/*
 * Runs one HTTP GET or POST on a separate thread while the caller waits up to a time-out,
 * returning the response only when its status is 200. get and post store the request type and form
 * data in fields, start a thread on run and join it; run adds version, locale, screen-size and
 * device headers, executes the request and stores the result in rsp. Because type, data and rsp
 * are shared fields, one instance serves one call at a time.
 */
package com.belranex.lwp;

import android.os.Build;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class OSLWHttp implements Runnable {
	
	public static final int TYPE_GET	= 0;
	public static final int TYPE_POST	= 1;
	
	private String url;
	/**
	 * Written by the request thread and read by the waiting caller.
	 */
	private volatile HttpResponse rsp;
	private int type;
	private List<NameValuePair> nameValuePairs;
	
	public OSLWHttp(String url)
	{
		this.url = url;
	}
	
	public HttpResponse get(long timeout)
	{
		rsp 	= null;
		type	= TYPE_GET;
		
		Thread t = new Thread(this);
		t.start();
		
		try
		{
			// join returns once the time-out passes even if the request is still running, leaving
			// rsp null; a time-out of 0 waits until the request ends.
			t.join(timeout);
		}
		catch(Exception e){}
			
		// read once: after a time-out the request thread may still set rsp
		HttpResponse r = rsp;
		// A 404 reply comes back as null, the same as a time-out or a failure.
		if (r != null && r.getStatusLine().getStatusCode() != 200){
			r = null;
		}
		
		return r;
	}
	
	public HttpResponse post(List<NameValuePair> data,long timeout)
	{
		rsp = null;
		type	= TYPE_POST;
		nameValuePairs	= data;
		
		Thread t = new Thread(this);
		t.start();
		
		try
		{
			t.join(timeout);
		}
		catch(Exception e){}
			
		// read once: after a time-out the request thread may still set rsp
		HttpResponse r = rsp;
		if (r != null && r.getStatusLine().getStatusCode() != 200){
			r = null;
		}
		
		return r;
	}	
	
	public void run() {

		// Any failure, including running out of memory, leaves rsp null.
		try
		{
			HttpClient http = new DefaultHttpClient();
			if (type == TYPE_GET)
			{
				HttpGet get = new HttpGet(url);
				
				get.addHeader("X-LWP-VERSION",OSLWEngine.OSLW_VERSION);
				get.addHeader("X-LWP-BUILD",OSLWEngine.OSLW_BUILD);
				
				get.addHeader("X-LWP-LANGUAGE",Locale.getDefault().getLanguage());
				get.addHeader("X-LWP-COUNTRY",Locale.getDefault().getCountry());
				
				// A fakeId of 0 sends the real screen size; otherwise it indexes fixed size
				// tables, and a value outside 0 to 3 throws and is caught below, leaving no
				// response.
				if (OSLWTabs.fakeId == 0)
				{
					get.addHeader("X-LWP-WIDTH",String.valueOf(OSLWEngine.OSLW_DEVICE_WIDTH));
					get.addHeader("X-LWP-HEIGHT",String.valueOf(OSLWEngine.OSLW_DEVICE_HEIGHT));
				}
				else
				{
					get.addHeader("X-LWP-WIDTH",String.valueOf(new int[]{0,320,480,480}[OSLWTabs.fakeId]));
					get.addHeader("X-LWP-HEIGHT",String.valueOf(new int[]{0,480,800,854}[OSLWTabs.fakeId]));
				}
						
				get.addHeader("X-LWP-BRAND",Build.BRAND);
				get.addHeader("X-LWP-MODEL",Build.MODEL);
				get.addHeader("X-LWP-SDK",String.valueOf(Build.VERSION.SDK_INT));     		
				
				rsp = http.execute(get);
			}
			else
			{
				HttpPost post = new HttpPost(url);

				post.addHeader("X-LWP-VERSION",OSLWEngine.OSLW_VERSION);
				post.addHeader("X-LWP-BUILD",OSLWEngine.OSLW_BUILD);
				
				post.addHeader("X-LWP-LANGUAGE",Locale.getDefault().getLanguage());
				post.addHeader("X-LWP-COUNTRY",Locale.getDefault().getCountry());
				
				if (OSLWTabs.fakeId == 0)
				{
					post.addHeader("X-LWP-WIDTH",String.valueOf(OSLWEngine.OSLW_DEVICE_WIDTH));
					post.addHeader("X-LWP-HEIGHT",String.valueOf(OSLWEngine.OSLW_DEVICE_HEIGHT));
				}
				else
				{
					post.addHeader("X-LWP-WIDTH",String.valueOf(new int[]{0,640,960,960}[OSLWTabs.fakeId]));
					post.addHeader("X-LWP-HEIGHT",String.valueOf(new int[]{0,480,800,854}[OSLWTabs.fakeId]));
				}
	     		
				post.addHeader("X-LWP-BRAND",Build.BRAND);
				post.addHeader("X-LWP-MODEL",Build.MODEL);
				post.addHeader("X-LWP-SDK",String.valueOf(Build.VERSION.SDK_INT));     		
	     		
				// Matches the form encoding of the entity set next.
				post.setHeader("Content-type", "application/x-www-form-urlencoded");     		
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));     		
				rsp = http.execute(post);
			}
		}
		catch(OutOfMemoryError o){} 
		catch(Exception e){}
		
	}

}
