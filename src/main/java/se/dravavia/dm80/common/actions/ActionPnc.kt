/*
 * Marks an action as type 31 and keeps the IP address it targets.
 */
package se.dravavia.dm80.common.actions

class ActionPnc(val ip: String) : ActionGeneric() {
    init {
        actionType = 31
    }
}
