/*
 * Streams one network radio station through ExoPlayer inside a foreground service, driven either
 * by play, pause and stop intent actions or by direct calls from a client bound through
 * LocalBinder. Each start command rebuilds the foreground notification, renews a partial wake lock
 * and requests audio focus before dispatching the action. Player state changes and errors pass
 * through exoPlayerListener to the registered PlayerCallback and to the notification, whose single
 * button switches between Play and Pause. Player errors start retryConnection, which posts delayed
 * playStream calls on the main-thread handler, and stopStream and onDestroy clear those pending
 * posts.
 */
package com.minevex.leleonlinefm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer

import java.io.IOException

import kotlin.math.pow

class RadioService : Service() {
    /**
     * Counts retries already scheduled; it is incremented inside each posted retry and reset to
     * zero only once maxRetries is exhausted.
     */
    private var retryCount = 0
    /**
     * Set only when a transient focus loss pauses active playback, so a later focus gain resumes
     * playback only if the service itself paused it.
     */
    private var wasPlayingBeforeInterruption = false
    private var exoPlayer: ExoPlayer? = null
    private val binder = LocalBinder()
    /**
     * A JVM system property can replace the stream address; without it, the built-in default is
     * used.
     */
    private val streamUrl = System.getProperty("leleonline.streamUrl", "https://stream.zeno.fm/example-stream")
    private lateinit var wakeLock: PowerManager.WakeLock
    private val maxRetries = 3
    private var callback: PlayerCallback? = null
    /**
     * Bound to the main looper, so delayed retries and their playStream calls run on the same
     * thread as onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val retryDelay = 5000L
    private var audioManager: AudioManager? = null

    companion object {
        const val ACTION_PLAY = "com.minevex.leleonlinefm.ACTION_PLAY"
        const val ACTION_PAUSE = "com.minevex.leleonlinefm.ACTION_PAUSE"
        const val ACTION_STOP = "com.minevex.leleonlinefm.ACTION_STOP"
        const val CHANNEL_ID = "radio_channel"
        const val NOTIFICATION_ID = 1
    }

    /**
     * Runs on every startService call, so the channel, foreground notification, wake lock and
     * focus request are redone even when the intent carries no known action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        // The notification starts in the paused form; updateNotification replaces it once playback
        // state is known.
        startForeground(NOTIFICATION_ID, createNotification(false))

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // The previous lock is released before it is replaced, so repeated start commands do not
        // leave older locks held.
        if (::wakeLock.isInitialized && wakeLock.isHeld) wakeLock.release()
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadioService::WakeLock")
        // 5 × 60 × 60 × 1000 = 18,000,000 ms, so the lock lapses on its own after five hours.
        wakeLock.acquire(5 * 60 * 60 * 1000L)

        requestAudioFocus()

        // A null intent, which a sticky restart delivers, or an unknown action changes nothing
        // about playback.
        when (intent?.action) {
            ACTION_PLAY -> playStream()
            ACTION_PAUSE -> pauseStream()
            ACTION_STOP -> stopStream()
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * If focus is refused, any existing player is paused; the action that onStartCommand
     * dispatches afterwards still runs.
     */
    private fun requestAudioFocus() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result: Int?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            // Requests indefinite focus; later changes arrive in audioFocusChangeListener.
            val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .setAudioAttributes(audioAttributes)
                .build()
            result = audioManager?.requestAudioFocus(audioFocusRequest)
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                exoPlayer?.pause()
            }
        } else {
            // Before API 26, focus is requested by stream type with the same listener.
            result = audioManager?.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                exoPlayer?.pause()
            }
        }
    }

    /**
     * Property initializers run at construction, so this listener exists before any start command
     * calls requestAudioFocus.
     */
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Permanent loss discards the player, so the next playStream builds a new one
                // through initializePlayer.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    exoPlayer?.stop()
                    exoPlayer?.release()
                    exoPlayer = null
                    wasPlayingBeforeInterruption = false
                    callback?.onPlaybackStateChanged(Player.STATE_IDLE)
                }
                // Pauses only while actually playing, so the resume flag is never set for a stream
                // that was already paused.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (exoPlayer?.isPlaying == true) {
                        exoPlayer?.pause()
                        wasPlayingBeforeInterruption = true
                        callback?.onPlaybackStateChanged(Player.STATE_IDLE)
                    }
                }
                // Ducks to half volume; a focus gain restores 1.0.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    exoPlayer?.volume = 0.5f
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    exoPlayer?.volume = 1.0f
                    if (wasPlayingBeforeInterruption) {
                        exoPlayer?.play()
                        wasPlayingBeforeInterruption = false
                        callback?.onPlaybackStateChanged(Player.STATE_READY)
                    }
                }
            }
        }

    private fun retryConnection() {
        if (retryCount < maxRetries) {
            // Exponential backoff with random jitter
            val delay = (retryDelay * 2.0.pow(retryCount.toDouble())).toLong() + (Math.random() * retryDelay).toLong()
            handler.postDelayed({
                android.util.Log.d("RadioService", "Retry attempt $retryCount")
                try {
                    // Incremented before playStream, so an error reported from that attempt sees
                    // the higher count.
                    retryCount++
                    playStream()
                } catch (e: Exception) {
                    android.util.Log.e("RadioService", "Error during retry: ${e.message}", e)
                    callback?.onError(e)
                    if (e is IOException) { // Network error, retry again
                        handler.postDelayed({ retryConnection() }, retryDelay * 2)
                    }
                }
            }, delay)
        } else {
            // After the last attempt, one final error is reported and the counter resets, so a
            // later player error starts a new series.
            callback?.onError(IOException("Unable to connect. Please check your network connection."))
            retryCount = 0 // Reset retry count after reaching max retries
        }
    }

    private fun createNotification(isPlaying: Boolean): Notification {
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE)

        val actionIntent: PendingIntent
        val actionText: String
        val actionIcon: Int

        if (isPlaying) {
            // Both broadcasts use request code 0 but different actions, so they resolve to
            // distinct PendingIntents.
            actionIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, NotificationReceiver::class.java).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE
            )
            actionText = "Pause"
            actionIcon = R.drawable.pause_button
        } else {
            actionIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, NotificationReceiver::class.java).setAction(ACTION_PLAY),
                PendingIntent.FLAG_IMMUTABLE
            )
            actionText = "Play"
            actionIcon = R.drawable.play_button
        }

        val statusText = if (isPlaying) "La Station est en cours de lecture" else "La Station est en pause"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Leleonline FM")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(contentIntent)
            .addAction(NotificationCompat.Action(actionIcon, actionText, actionIntent))
            .setOngoing(true)
            .build()
    }

    /**
     * Channels exist only on API 26 and later, and re-creating an existing channel ID does not add
     * a duplicate.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Leleonline FM Radio Service", NotificationManager.IMPORTANCE_HIGH)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * prepare is asynchronous, so buffering, ready and error results arrive later through
     * exoPlayerListener.
     */
    private fun initializePlayer() {
        exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer?.addListener(exoPlayerListener)

        val mediaItem = MediaItem.fromUri(streamUrl)
        exoPlayer?.setMediaItem(mediaItem)
        exoPlayer?.prepare()
    }

    /**
     * Called from intent dispatch, by bound clients and by retries, and reports every exception to
     * the callback instead of throwing.
     */
    fun playStream() {
        try {
            if (exoPlayer == null) initializePlayer()
            // A player stopped by an error stays idle until it is prepared again.
            if (exoPlayer?.playbackState == Player.STATE_IDLE) exoPlayer?.prepare()
            exoPlayer?.play()
            // Reported right after play() without waiting for buffering; the listener later
            // forwards the player's actual states.
            callback?.onPlaybackStateChanged(Player.STATE_READY)
            updateNotification()
        } catch (e: IOException) {
            callback?.onError(e)
        } catch (e: PlaybackException) {
            callback?.onError(e)
        } catch (e: Exception) {
            callback?.onError(e)
            android.util.Log.e("RadioService", "Error in playStream: ${e.message}", e)
        }
    }

    fun stopStream() {
        // A pending retry would build a new player after the stop.
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.stop()
        exoPlayer?.release()
        // Setting the player to null makes the next playStream build and prepare a fresh one.
        exoPlayer = null
        callback?.onPlaybackStateChanged(Player.STATE_IDLE)
        // Removes the notification and leaves foreground mode; the service itself is not stopped
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(STOP_FOREGROUND_REMOVE) else stopForeground(true)
    }

    fun pauseStream() {
        // Unlike stop, this keeps the player and its prepared media, so playStream can resume
        // without rebuilding.
        exoPlayer?.pause()
        callback?.onPlaybackStateChanged(Player.STATE_IDLE)
        updateNotification()
    }

    /**
     * Every bind returns the same binder; clients call getService and then setCallback.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are cleared first, so none can rebuild a player after destruction.
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.release()
        wakeLock.release()
        audioManager?.abandonAudioFocus(audioFocusChangeListener)
    }

    inner class LocalBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    /**
     * Holds a single callback; each call replaces the previous one.
     */
    fun setCallback(callback: PlayerCallback) {
        this.callback = callback
    }

    private fun updateNotification() {
        // The button reflects isPlaying at the moment of the call.
        val notification = createNotification(exoPlayer?.isPlaying == true)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private val exoPlayerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            // Forwarded before the null check, so the callback sees state changes even while the
            // player is being torn down.
            callback?.onPlaybackStateChanged(playbackState)
            // The player may already have been set to null by stopStream or by permanent focus
            // loss while its events are still delivered.
            if (exoPlayer == null) return
            when (playbackState) {
                // These four constants cover every Player state, so each state change refreshes
                // the notification.
                Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_IDLE, Player.STATE_ENDED -> {
                    try {
                        updateNotification()
                    } catch (e: Exception) {
                        Log.e("RadioService", "Error in onPlaybackStateChanged: ${e.message}")
                        Toast.makeText(this@RadioService, "An error occurred", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            callback?.onError(error)
            // Every player error is forwarded first and then starts or continues the retry series.
            retryConnection()
        }
    }
}
