/*
 * Maps roles to wire strings and Russian display labels; fromWire turns any unknown or empty wire
 * string into PLAYER rather than failing.
 */
package com.norrimex.app

enum class Assignment(val wire: String, val label: String) {
    PLAYER("player", "Игрок"),
    TABLE("table", "Планшет за столом"),
    CARDS("cards", "Камера личных карт"),
    OVERHEAD("overhead", "Камера над столом");

    companion object {
        fun fromWire(wire: String) = entries.firstOrNull { it.wire == wire } ?: PLAYER
    }
}
