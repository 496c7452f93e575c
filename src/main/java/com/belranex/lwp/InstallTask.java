/*
 * Reports an install of the given key with an HTTP GET, then records and dispatches a matching
 * tracker event.
 */
package com.belranex.lwp;

final class InstallTask implements Runnable {
    final String key;
    InstallTask(String s) { 
    	key = s; 
    }
    public void run() {
    	OSLWUtil.httpGet("http://www.lwpvendor.example/lwp_phone_install.jsp?k="+key);
    	OSLWTracker.trackEvent("LWP_USAGE", "INSTALL", key, 0);
    	OSLWTracker.dispatch();
    }
    
}
