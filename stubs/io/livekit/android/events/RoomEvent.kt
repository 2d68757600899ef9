// Stand-in for LiveKit's room events (see io.livekit.android.LiveKit in stubs/).
package io.livekit.android.events

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val identity: String) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}

class EventListenable<T>(val events: SharedFlow<T>)
