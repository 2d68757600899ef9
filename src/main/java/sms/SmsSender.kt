/*
 * Sends a text message through SmsManager and reports the outcome at most once through an optional
 * callback. The text is split into parts, one sent PendingIntent is made per part for a per-call
 * broadcast action, and a receiver counts down those broadcasts. A main-thread timeout and the
 * receiver share a done flag, so only the first of them unregisters and calls back.
 */
package sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object SmsSender {
    fun hasSendSmsPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true once the message has been handed to SmsManager, and the send result arrives
     * later through the callback; early false returns never invoke the callback.
     */
    fun sendSms(
        context: Context,
        destination: String,
        text: String,
        callback: ((Boolean) -> Unit)?,
    ): Boolean {
        var receiver: BroadcastReceiver? = null
        val handler = Handler(Looper.getMainLooper())
        // The receiver, the timeout and the catch block all share this flag; whichever sets it
        // first owns cleanup and the single callback call.
        val done = AtomicBoolean(false)
        val appContext = context.applicationContext
        try {
            if (destination.isBlank() || text.isBlank()) return false
            if (!hasSendSmsPermission(context)) return false

            // From Android S onward, the manager comes from the context's system service, and
            // older releases use the default instance; a null manager returns false.
            val smsManager =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java)
                } else {
                    SmsManager.getDefault()
                } ?: return false

            val parts = smsManager.divideMessage(text)
            // The counter suffix gives each call a distinct action, so a receiver only sees the
            // sent broadcasts for its own message.
            val action = "${appContext.packageName}.SMS_REPLY_SENT.${requestCounter.incrementAndGet()}"
            // With three parts, the third sent broadcast brings this to zero and triggers finish.
            val remainingParts = AtomicInteger(parts.size)
            val failureSeen = AtomicBoolean(false)

            val sentReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        ctx: Context,
                        intent: Intent,
                    ) {
                        // Any non-OK result marks the whole message as failed, even if later parts
                        // succeed.
                        if (resultCode != Activity.RESULT_OK) {
                            failureSeen.set(true)
                        }
                        if (remainingParts.decrementAndGet() == 0) {
                            finish(!failureSeen.get())
                        }
                    }

                    fun finish(success: Boolean) {
                        // Only the first finisher passes this check; it cancels the timeout,
                        // unregisters the receiver (ignoring errors) and calls back.
                        if (done.compareAndSet(false, true)) {
                            handler.removeCallbacksAndMessages(null)
                            receiver?.let {
                                try {
                                    appContext.unregisterReceiver(it)
                                } catch (_: Throwable) {
                                }
                            }
                            callback?.invoke(success)
                        }
                    }
                }
            receiver = sentReceiver

            // Reports failure if the last sent broadcast has not arrived within TIMEOUT_MS.
            val timeoutRunnable =
                Runnable {
                    if (done.compareAndSet(false, true)) {
                        handler.removeCallbacksAndMessages(null)
                        receiver?.let {
                            try {
                                appContext.unregisterReceiver(it)
                            } catch (_: Throwable) {
                            }
                        }
                        callback?.invoke(false)
                    }
                }

            handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
            // The receiver is registered as not exported, and the intents below are pinned to this
            // app's package.
            ContextCompat.registerReceiver(
                appContext,
                sentReceiver,
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )

            val sentIntents = ArrayList<PendingIntent>(parts.size)
            repeat(parts.size) { index ->
                val sentIntent =
                    Intent(action)
                        .setPackage(appContext.packageName)
                // Using the part index as the request code keeps the PendingIntents for one action
                // distinct, and FLAG_ONE_SHOT lets each of them fire only once.
                sentIntents +=
                    PendingIntent.getBroadcast(
                        appContext,
                        index,
                        sentIntent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
            }

            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(destination, null, parts, sentIntents, null)
            } else {
                smsManager.sendTextMessage(destination, null, text, sentIntents[0], null)
            }
            return true
        } catch (_: Throwable) {
            // Setting done stops any later broadcast or timeout from calling back, so an exception
            // leaves the callback uninvoked.
            done.set(true)
            handler.removeCallbacksAndMessages(null)
            receiver?.let {
                try {
                    appContext.unregisterReceiver(it)
                } catch (_: Throwable) {
                }
            }
            return false
        }
    }

    private val requestCounter = AtomicInteger()
    private const val TIMEOUT_MS = 60_000L
}
