// Stand-in for LiveKit's Room (see io.livekit.android.LiveKit in stubs/): no media flows. connect()
// checks the server URL and token, joins, and the room's other participant (the assistant agent)
// joins after it; disconnect() ends the call with a Disconnected event.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.MutableSharedFlow

class Room internal constructor(val context: Context) {
    private val flow = MutableSharedFlow<RoomEvent>(replay = 4, extraBufferCapacity = 16)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant()
    var isConnected = false
        private set

    suspend fun connect(url: String, token: String) {
        val scheme = url.substringBefore("://", "")
        require(scheme in setOf("ws", "wss", "http", "https")) { "not a room server URL: $url" }
        require(token.isNotBlank()) { "no room token" }
        isConnected = true
        flow.emit(RoomEvent.ParticipantConnected(this, "agent"))
    }

    fun disconnect() {
        if (!isConnected) return
        isConnected = false
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() {
        isConnected = false
    }

    class LocalParticipant {
        var isMicrophoneEnabled = false
            private set

        suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
            isMicrophoneEnabled = enabled
            return true
        }
    }
}
