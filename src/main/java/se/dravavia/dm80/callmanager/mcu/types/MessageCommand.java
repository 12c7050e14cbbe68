/*
 * Lists the command kinds a message can carry, with UNKNOWN first.
 */
package se.dravavia.dm80.callmanager.mcu.types;

public enum MessageCommand {
	UNKNOWN,
	KEEPON,
	CLEARCALL,
	TALK,
	LISTEN,
	FULLDUPLEX,
	HALFDUPLEX,
	VOLUP,
	VOLDOWN,
	UNLOCK,
	LOCK,
	READPARAM,
	WRITEPARAM,
	ENDPROGRAMMING,
}
