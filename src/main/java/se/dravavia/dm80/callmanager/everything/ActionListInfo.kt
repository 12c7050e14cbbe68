/*
 * Holds a nullable list of actions with the isTesActionList flag.
 */
package se.dravavia.dm80.callmanager.everything

import se.dravavia.dm80.common.actions.ActionGeneric

data class ActionListInfo(val actionList: List<ActionGeneric>?, val isTesActionList: Boolean)
