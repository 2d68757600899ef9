package app.prefs

import android.content.SharedPreferences
import android.view.View
import java.util.function.Consumer

/** One value in shared preferences, read with its type's getter. */
class Setting<T : Any>(
    private val prefs: SharedPreferences,
    val key: String,
    private val default: T,
) {
    @Suppress("UNCHECKED_CAST")
    fun get(): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default)
        is Int -> prefs.getInt(key, default)
        is Float -> prefs.getFloat(key, default)
        is String -> prefs.getString(key, default)
        else -> error("unsupported type for $key")
    } as T

    fun set(value: T) {
        val edit = prefs.edit()
        when (value) {
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Float -> edit.putFloat(key, value)
            is String -> edit.putString(key, value)
        }
        edit.apply()
    }

    /** Hands the value now and on every change while [view] is attached. */
    fun observe(view: View, observer: Consumer<T>) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k == key) observer.accept(get()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
                observer.accept(get())
            }

            override fun onViewDetachedFromWindow(v: View) = prefs.unregisterOnSharedPreferenceChangeListener(listener)
        })
        observer.accept(get())
    }

    fun register(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    fun unregister(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
}

fun <T : Any> Setting<T>.currentValue(): T = get()
