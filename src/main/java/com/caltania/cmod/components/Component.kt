/*
 * Immutable catalog entry; ready holds only when status is exactly "ready".
 */
package com.caltania.cmod.components

data class Component(
    val name: String,
    val description: String,
    val provider: String,
    val status: String,
    val dependencies: List<String>,
    val steps: List<ComponentStep>,
    val snapshot: String = "",
) {
    val ready: Boolean get() = status == "ready"
}
