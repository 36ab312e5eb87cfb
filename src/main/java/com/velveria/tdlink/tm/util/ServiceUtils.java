/*
 * Starts or stops an Android service only after checking, through the ActivityManager's list of
 * running services, whether one with this app's package name and the given class's full name is
 * running. Both public methods run that private check first, so a start is skipped when the
 * service runs and a stop is skipped when it does not, and each outcome is logged.
 */
package com.velveria.tdlink.tm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceUtils {
	
    private static final String TAG = "ServiceUtils";

    /** Start service
	 * @param Context context
	 * @param Class<?> clss
	 * */
	public static void startService(Context context, Class<?> clss) {
		
		boolean isServiceFound = isServiceFound(context, clss);
		
		// A start intent is sent only when no match was found.
		if (!isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.startService(intent);
		} else {
			Log.i(TAG, "Service: " + clss.getSimpleName() + " already running !!!!!");
		}
	}
	
	/** Stop service
	 * @param Context context
	 * @param Class<?> clss
	 * */
	public static void stopService(Context context, Class<?> clss) {
		
		boolean isServiceFound = isServiceFound(context, clss);
		
		if (isServiceFound) {
			Log.d(TAG, "Stopping Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.stopService(intent);
		} else {
			Log.i(TAG, "Service: " + clss.getSimpleName() + " not running !!!!!");
		}
	}
	
	/** Check if service is already running
	 * @param Context context
	 * @param Class<?> clss
	 * @return boolean isServiceFound
	 * */
	private static boolean isServiceFound(Context context, Class<?> clss) {
		
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceFound = false;
        
        String packageName = context.getPackageName();
        String serviceName = clss.getName();

        // Integer.MAX_VALUE asks for every running service; the loop stops at the first entry
        // whose package and class name both match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (packageName.equals(service.service.getPackageName())) {
                if (serviceName.equals(service.service.getClassName())) {
                    isServiceFound = true;
                    break;
                }
            }
        }
        
        return isServiceFound;
	}
}
