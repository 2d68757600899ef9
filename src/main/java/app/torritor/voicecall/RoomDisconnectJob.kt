package app.torritor.voicecall

import io.livekit.android.room.Room

/** Отключается от комнаты, если она есть; ошибки игнорируются. */
internal class RoomDisconnectJob(
    private val room: Room?,
) {
    fun run() {
        // Nothing is returned, so callers cannot tell whether disconnect succeeded.
        runCatching { room?.disconnect() }
    }
}
