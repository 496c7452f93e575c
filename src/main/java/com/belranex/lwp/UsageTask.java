/*
 * Reports usage time for the given key with an HTTP GET, then records the time, cast to int, as a
 * tracker event and dispatches it.
 */
package com.belranex.lwp;

final class UsageTask implements Runnable {
    final String key;
    final long time;
    UsageTask(String s, long t) {
        key = s; 
        this.time = t;
    }
    public void run() {
    	OSLWUtil.httpGet("http://www.lwpvendor.example/lwp_phone_updateusage.jsp?k="+key+"&t="+time);
    	OSLWTracker.trackEvent("LWP_USAGE", "USAGE", key, (int)time);
    	OSLWTracker.dispatch();
    }
    
}
