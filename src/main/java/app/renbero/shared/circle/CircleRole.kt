/*
 * Defines the two circle roles, each paired with the label text the UI shows for it.
 */
package app.renbero.shared.circle

/**
 * A member's role in a circle. Only an owner may change the membership; every member may send
 * circle messages. The label is shown in the UI.
 */
enum class CircleRole(val label: String) {
    OWNER("Владелец"),
    MEMBER("Участник"),
}
