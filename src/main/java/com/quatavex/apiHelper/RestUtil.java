/*
 * Reports whether the device has an active, connected network, reaching ConnectivityManager
 * through the MyApplication instance; having no active network at all counts as not connected.
 */
package com.quatavex.apiHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatavex.helper.MyApplication;

public class RestUtil {
	   
   	public static boolean isConnectingToInternet(){
           ConnectivityManager connectivity = 
                           (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
           return networkInfo != null && networkInfo.isConnected();
   	}    	
}
