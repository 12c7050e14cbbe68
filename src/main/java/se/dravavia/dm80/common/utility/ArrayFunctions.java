/*
 * Finds the first index of a byte value in an array, scanning forward from a start offset.
 */
package se.dravavia.dm80.common.utility;

/**
 * 
 * A class containing some common array functions.
 *
 * 
 */

public class ArrayFunctions {

	public static int findoffsetOfByteOccurenceInByteArray( byte[] mask, int startOffset, byte value ) {
		
		if ( mask == null ) return -1;
		// A null array, a negative start, a start at or past the length, or no match all yield -1.
		if ( startOffset < 0 ) return -1;
		
		int foundOffset = -1;
		
		for ( int i = startOffset; i < mask.length; i++ ) {
			if ( mask[i] == value ) {
				foundOffset = i;
				break;
			}
		}
		return foundOffset;
	}

}
