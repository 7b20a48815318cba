/*
 * Contract through which RadioService reports player states and errors to the activity it is bound
 * to.
 */
package com.minevex.leleonlinefm

interface PlayerCallback {
    fun onPlaybackStateChanged(playbackState: Int)
    fun onError(error: Exception)
}
