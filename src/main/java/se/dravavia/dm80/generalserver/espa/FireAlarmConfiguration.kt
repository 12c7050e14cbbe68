/*
 * Holds three immutable integers, start, numberOfStartToSkip and end, without validating them.
 */
package se.dravavia.dm80.generalserver.espa

class FireAlarmConfiguration
(
    val start : Int,
    val numberOfStartToSkip : Int,
    val end : Int
)
