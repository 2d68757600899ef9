// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), a real-time media client over
// native WebRTC and a LiveKit server, neither of which can run here. Only the members the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
