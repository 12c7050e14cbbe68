/*
 * Encrypts one 16-byte block with a fixed key, compares the result with an expected ciphertext,
 * and checks that decode returns the original bytes.
 */
package se.dravavia.dm80.callmanager.pncip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class TEATest {

    @Test
    void encodesKnownXteaVectorAndDecodesBack() {
        HexFormat hex = HexFormat.of();
        TEA xtea = new TEA(hex.parseHex("000102030405060708090a0b0c0d0e0f"));
        byte[] plain = hex.parseHex("41424344454647484142434445464748");

        byte[] encrypted = xtea.encode(plain);

        assertArrayEquals(hex.parseHex("497df3d072612cb5497df3d072612cb5"), encrypted);
        // Decoding the ciphertext gives back the plaintext.
        assertArrayEquals(plain, xtea.decode(encrypted));
    }
}
