/*
 * Reports an uninstall of the given key with an HTTP GET, then records and dispatches a matching
 * tracker event.
 */
package com.belranex.lwp;

final class UninstallTask implements Runnable {
    final String key;
    UninstallTask(String s) { 
    	key = s; 
    }
    public void run() {
    	OSLWUtil.httpGet("http://www.lwpvendor.example/lwp_phone_uninstall.jsp?k="+key);
    	OSLWTracker.trackEvent("LWP_USAGE", "UNINSTALL", key, 0);
    	OSLWTracker.dispatch();
    }
    
}
