/*
 * Restarts the push service for each broadcast it receives while push notifications are enabled in
 * the application, and logs the action and any exception through CorePreferences.
 */
package com.jalrarix.bbs.ui.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.core.constant.CorePreferences;

public class APNRecevier extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        CorePreferences.ERROR("action:" + intent.getAction());
        try {
            BBSApplication mApplicaiton = (BBSApplication) context.getApplicationContext();
            if (mApplicaiton.isEnablePushNotification()) {
                PushServiceUtil pushServiceUtil = new PushServiceUtil();
                //网络状态发生变化，删除PullServiceManager实例
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The old pull service manager is dropped only on a connectivity change. Other
                    // actions start the service without dropping it.
                    mApplicaiton.removePullServiceManager();
                }
                pushServiceUtil.startPNService(context, (BBSApplication) context.getApplicationContext(),
                        1, null, "123456");
            }
        }
        catch (Exception ex) {
            CorePreferences.ERROR(ex);
        }
    }
}
