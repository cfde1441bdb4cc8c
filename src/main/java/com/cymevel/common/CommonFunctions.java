package com.cymevel.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cymevel.activity.MainActivity;
import com.d.screenoff.R;

/** Service and device admin helpers shared by the activities. */
public class CommonFunctions {

	public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by full class name; Integer.MAX_VALUE asks for every running service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private static ComponentName getAdmin(Context context) {
		// Must name the same receiver as the manifest's device admin; the tests activate this
		// exact ComponentName.
		return new ComponentName(context, AdminReceiver.class);
	}

	private static DevicePolicyManager getPolicyManager(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public static boolean isActiveAdmin(Context context) {
		return getPolicyManager(context).isAdminActive(getAdmin(context));
	}

	/** Opens the system's screen that asks the user to activate the app's device admin. */
	public static void activeAdmin(Activity activity) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdmin(activity));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.admin_explanation));
		// The result comes back to the activity's onActivityResult under MainActivity's request
		// code.
		activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ENABLE_ADMIN);
	}

	public static void screenLock(Context context) {
		// lockNow throws SecurityException unless the admin is active, so callers check
		// isActiveAdmin first.
		getPolicyManager(context).lockNow();
	}

	/** Device admin has no other way to turn the screen off than locking, so this locks too. */
	public static void screenOff(Context context) {
		getPolicyManager(context).lockNow();
	}
}
