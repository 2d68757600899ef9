package app.torritor.voicecall

import io.livekit.android.room.Room

/** Отключается от комнаты, если она есть; ошибки игнорируются. */
internal class RoomCloseJob(
    private val room: Room?,
) {
    fun run() {
        // Same body as RoomDisconnectJob, so a null room does nothing here either.
        runCatching { room?.disconnect() }
    }
}
