package app.callui

/** Данные для подключения к голосовой комнате: id звонка, токен и адрес сервера. */
data class ConnectionInfo(val callId: String, val token: String, val url: String)
