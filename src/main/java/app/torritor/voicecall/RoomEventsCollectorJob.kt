package app.torritor.voicecall

import io.livekit.android.room.Room

/** Тело корутины, которая слушает события комнаты, пока её не отменят. */
internal class RoomEventsCollectorJob(
    private val room: Room,
    private val service: VoiceCallService,
) {
    suspend fun run() {
        // collect suspends for the whole call and returns only when the coroutine is cancelled or
        // the flow ends.
        room.events.events.collect(RoomEventCollector(service))
    }
}
