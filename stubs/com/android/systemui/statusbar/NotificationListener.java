/*
 * Stand-in for SystemUI's notification listener (not on this machine): only the two callbacks
 * the module hooks. SystemUI's own handling of the notifications is not rebuilt.
 */
package com.android.systemui.statusbar;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener {
    public void onNotificationPosted(StatusBarNotification sbn,
                                     NotificationListenerService.RankingMap rankingMap) {}

    public void onNotificationRemoved(StatusBarNotification sbn,
                                      NotificationListenerService.RankingMap rankingMap, int reason) {}
}
