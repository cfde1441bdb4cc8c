package com.cymevel.common;

import android.app.admin.DeviceAdminReceiver;

/** The app's device admin, with the force-lock policy of res/xml/device_admin.xml. */
public class AdminReceiver extends DeviceAdminReceiver {
}
