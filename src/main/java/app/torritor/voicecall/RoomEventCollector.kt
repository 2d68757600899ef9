/*
 * Maps LiveKit room events onto VoiceCallService's call state. A participant joining marks the
 * call active, and a disconnect marks it ended and then triggers cleanup. All other events are
 * ignored.
 */
package app.torritor.voicecall

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

/** Переводит события комнаты LiveKit в состояние звонка [VoiceCallService]. */
internal class RoomEventCollector(
    private val service: VoiceCallService,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.ParticipantConnected -> service.setState(VoiceCallService.CallState.ACTIVE)
            is RoomEvent.Disconnected -> {
                service.setState(VoiceCallService.CallState.ENDED)
                service.cleanup()
            }
            else -> Unit
        }
    }
}
