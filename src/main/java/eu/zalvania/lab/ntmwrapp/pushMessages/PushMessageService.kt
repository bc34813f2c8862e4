/*
 * Handles Firebase Cloud Messaging events. A new registration token is passed to TokenUpdater
 * along with the app's preferences. Every incoming message becomes a high-priority notification
 * whose title comes from the data key "body". Its "url" is made absolute against the stored base
 * URL, and it is put with "messageID" as extras on an intent that reopens MainActivity in a fresh
 * task when tapped. On API 26 and above the channel is set up before each post.
 */
package eu.zalvania.lab.ntmwrapp.pushMessages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import eu.zalvania.lab.ntmwrapp.R
import eu.zalvania.lab.ntmwrapp.activities.MainActivity
import eu.zalvania.lab.ntmwrapp.device.TokenUpdater

import java.util.Random

class PushMessageService: FirebaseMessagingService() {
    /**
     * Must match between the channel created in setupNotificationChannels and the builder, or
     * notifications on API 26+ have no valid channel.
     */
    private val ADMIN_CHANNEL_ID = "42"
    /**
     * Assigned in sendNotification before setupNotificationChannels reads it; calling that method
     * first would throw.
     */
    private lateinit var notificationManager: NotificationManager


    override fun onNewToken(token:String) {
        val sharedPreferences = this.getSharedPreferences(
            "teknomedia.ntm.ntmwrapper.preferences",
            Context.MODE_PRIVATE
        )
        super.onNewToken(token)
        val tokenUpdater=TokenUpdater()
        tokenUpdater.updateToken(sharedPreferences,token)
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
        }
        // A notification is posted even when the data map is empty, in which case the title and
        // both extras are null.
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage){
        val relativeUrl=remoteMessage.data["url"]
        val messageUrl= relativeUrl?.let { createAbsoluteUrl(it) }

        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("url", messageUrl)
        intent.putExtra("messageID", remoteMessage.data["messageID"])
        // The time-based request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // does not overwrite the url extra of an earlier, still visible notification.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels()
        }
        // A random id in 0..59999 keeps new notifications from usually replacing older ones,
        // though two can collide.
        val notificationId = Random().nextInt(60000)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .setSmallIcon(R.drawable.inv_logo)
            .setContentTitle(remoteMessage.data["body"])
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
//        Creating an absolute Url
    private fun createAbsoluteUrl(relativeURL:String):String{
        val sharedPreferences = this.getSharedPreferences(
            "teknomedia.ntm.ntmwrapper.preferences",
            Context.MODE_PRIVATE
        )

        val mainAppUrl = sharedPreferences.getString("baseUrl", "")

        val isAbsoluteUrl=Uri.parse(relativeURL).isAbsolute
        if(!isAbsoluteUrl){
             return  "$mainAppUrl$relativeURL"
        }else{

            return relativeURL
        }
    }

//    Used to create notification channels for API level 26 and above
    private fun setupNotificationChannels(){
        val adminChannelName = "Nyheter"
        val adminChannelDescription ="Senaste Nyheter"
        // NotificationChannel exists only from API 26, hence the version check at the call site;
        // creating a channel with an existing id again is permitted.
        val adminChannel =
            NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        adminChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(adminChannel)
    }

}
