/*
 * Checks how ASN1Decoder turns DER bytes into entries keyed by context tag, how an entry shows its
 * bytes in decimal, and how split cuts a byte array on a delimiter.
 */
package fr.solmedex.cps.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.junit.jupiter.api.Test;

class ASN1DecoderTest {

    private static DLTaggedObject tagged(int tag, ASN1Encodable content) {
        return new DLTaggedObject(true, tag, content);
    }

    @Test
    void readsTaggedOctetStringsAndSequencesKeyedByTag() throws Exception {
        // Inside an explicit [0] wrapper: tag 0, tag 1 twice, an untagged octet string, a tag 2
        // sequence and an implicitly tagged [3] sequence.
        byte[] raw = tagged(0, new DLSequence(new ASN1Encodable[]{
                tagged(0, new DEROctetString(new byte[]{0x05})),
                tagged(1, new DEROctetString(new byte[]{0x0A})),
                tagged(1, new DEROctetString("M\u00e9D".getBytes("ISO-8859-1"))),
                new DEROctetString(new byte[]{1}),
                tagged(2, new DLSequence(tagged(0, new DEROctetString(new byte[]{0x01})))),
                new DLTaggedObject(false, 3, new DLSequence(tagged(0, new DEROctetString(new byte[]{0x02}))))
        })).getEncoded();

        Map<Integer, ASN1Decoder.ASN1Entry> entries = ASN1Decoder.read(raw);

        // There are four keys, 0 to 3. The untagged string is skipped and the later tag 1 replaces
        // the earlier one, and getChars of its M, é, D bytes gives MD.
        assertEquals(4, entries.size());
        assertEquals("05", entries.get(0).getDeci());
        assertEquals("MD", entries.get(1).getChars());
        // A tagged sequence yields child entries in sons and null bytes, whether it is tagged
        // explicitly or implicitly.
        assertEquals("01", entries.get(2).getSons().get(0).getHex());
        assertNull(entries.get(2).getBytes());
        assertEquals("02", entries.get(3).getSons().get(0).getHex());
    }

    @Test
    void decimalKeepsHexBelowTen() {
        // 0x05 gives 05 and 0x0A gives 10, its decimal value, so below ten it matches the hex. No
        // bytes give an empty string.
        assertEquals("05", ASN1Decoder.ASN1Entry.builder().bytes(new byte[]{0x05}).build().getDeci());
        assertEquals("10", ASN1Decoder.ASN1Entry.builder().bytes(new byte[]{0x0A}).build().getDeci());
        assertEquals("", ASN1Decoder.ASN1Entry.builder().bytes(new byte[0]).build().getDeci());
    }

    @Test
    void nullAndUntaggedInput() throws Exception {
        // Null input gives null, and an untagged top-level value or no bytes give an empty map.
        assertNull(ASN1Decoder.read(null));
        assertTrue(ASN1Decoder.read(new DEROctetString(new byte[]{1}).getEncoded()).isEmpty());
        assertTrue(ASN1Decoder.read(new byte[0]).isEmpty());
    }

    @Test
    void splitGivesEmptyPartsAroundDelimiters() {
        // Three delimiters give four parts: an empty one before the first, then A, then the parts
        // between and after the last two, the final one empty.
        List<byte[]> parts = ASN1Decoder.split(new byte[]{(byte) 0xFF, 'A', (byte) 0xFF, (byte) 0xFF}, (byte) 0xFF);

        assertEquals(4, parts.size());
        assertArrayEquals(new byte[]{'A'}, parts.get(1));
        assertEquals(0, parts.get(3).length);
    }
}
