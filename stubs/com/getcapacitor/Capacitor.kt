/*
 * Stand-in for Capacitor's Android runtime, the host that loads this plug-in. Capacitor is served
 * only as Gradle source whose Bridge needs an AppCompat activity, Cordova's config parser and a
 * WebView running the app's JavaScript, so it is not rebuilt here. This gives just the members
 * the plug-in calls, and the host's side of them: the host hands the plug-in its Context, calls a
 * @PluginMethod with a PluginCall, takes back each resolved value as the JSON text Capacitor
 * would send to the web app, or the message of a rejection, and calls handleOnDestroy.
 */
package com.getcapacitor

import android.content.Context
import org.json.JSONObject

/** Marks a method that the web app may call by its name. */
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/** A JSON object whose getString gives null for a missing key. */
class JSObject(json: String = "{}") : JSONObject(json) {
    override fun getString(name: String): String? = optString(name, null)
}

/**
 * One call of the web app: its data, and where what it resolves, or the message it rejects with,
 * goes. A kept call may resolve again.
 */
class PluginCall(val data: JSObject, private val onResolve: (String?) -> Unit, private val onReject: (String) -> Unit) {
    fun resolve(data: JSObject? = null) = onResolve(data?.toString())
    fun reject(message: String) = onReject(message)
}

open class Plugin {
    /** Handed in by the host when it loads the plug-in. */
    lateinit var context: Context

    private val listeners = mutableMapOf<String, MutableList<PluginCall>>()

    /** The web app's addListener({eventName}): the call is kept and resolved by each event. */
    @PluginMethod
    fun addListener(call: PluginCall) {
        listeners.getOrPut(call.data.getString("eventName")!!) { mutableListOf() }.add(call)
    }

    protected fun notifyListeners(eventName: String, data: JSObject) {
        listeners[eventName]?.forEach { it.resolve(data) }
    }

    /** Called by the host when the app is destroyed. */
    open fun handleOnDestroy() {}
}
