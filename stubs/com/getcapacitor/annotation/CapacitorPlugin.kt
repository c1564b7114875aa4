/*
 * Stand-in for Capacitor's annotation that names a plug-in to the host; see
 * stubs/com/getcapacitor/Capacitor.kt.
 */
package com.getcapacitor.annotation

@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
