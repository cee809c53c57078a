/*
 * Both methods put the given service in the foreground under notification id 1 with the given
 * service type; VpnChannelTest checks for that id.
 */
package compat

import android.app.Notification
import android.app.Service

object ForegroundCompat {
    @JvmStatic
    fun startForegroundApi34(service: Service, notification: Notification, type: Int) =
        service.startForeground(1, notification, type)

    @JvmStatic
    fun startForegroundApi29(service: Service, notification: Notification, type: Int) =
        service.startForeground(1, notification, type)
}
