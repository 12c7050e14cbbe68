/*
 * Holds a byte pattern parsed from comma-separated decimal values and tests incoming messages
 * against it. A pattern containing "*" is a prefix pattern. Only the values before the first "*"
 * entry are kept, and a message matches when it begins with them. Any other pattern must equal the
 * message exactly.
 */
package se.dravavia.dm80.generalserver.espa;

import java.util.Arrays;

import se.dravavia.dm80.common.logger.SttLogger;

public class EspaSequence {

  private final SttLogger logger = SttLogger.getLogger(EspaSequence.class);
  private static final String WILDCARD = "*";

  private final byte[] byteSequence;
  private final boolean isWildcardSequence;

  public EspaSequence(String sequence) {
    isWildcardSequence = sequence.contains(WILDCARD);
    byteSequence = createByteArray(sequence);
  }

  public byte[] getSequence() {
    return byteSequence;
  }

  private int getWildcardPosition(String[] strings) {
    int foundPosition = -1;
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].equals(WILDCARD)) {
        return i;
      }
    }
    return foundPosition;
  }

  private byte[] createByteArray(String sequence) {
    final String[] strings = sequence.split("\\s*,\\s*");
    // Example: "2, 49, 3, *" keeps the first 3 entries, giving {2, 49, 3}.
    final int arrayInitSize = isWildcardSequence ? getWildcardPosition(strings) : strings.length;
    final byte[] answer = new byte[arrayInitSize];

    try {
      for (int i = 0; i < arrayInitSize; i++) {
        // Parsing stops at the first non-numeric entry or value outside -128..127. Earlier bytes
        // are kept, and the remaining slots stay 0.
        answer[i] = Byte.parseByte(strings[i].trim());
      }
    } catch (NumberFormatException e) {
      logger.error(e.getMessage());
    }
    return answer;
  }

  public boolean sequenceMatches(byte[] incomingMessage) {
    if (isWildcardSequence) {
      final int elementsToCompare = byteSequence.length;
      if (incomingMessage.length < elementsToCompare) {
        return false;
      }

      // A prefix pattern shorter than three bytes never matches, whatever the message.
      if (elementsToCompare < 3) return false;

      for (int i = 0; i < elementsToCompare; i++) {
        byte b = byteSequence[i];
        if (b != incomingMessage[i]) return false;
      }

      return true;
    }

    return Arrays.equals(byteSequence, incomingMessage);

  }

}
