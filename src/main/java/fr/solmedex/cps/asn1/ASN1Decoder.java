/*
 * Parses ASN.1 bytes with Bouncy Castle into a map from tag number to ASN1Entry, where each entry
 * holds either raw octets or a map of child entries keyed by their own tag numbers. read takes the
 * first object and expects it to be a tagged object wrapping either a sequence of tagged children
 * or one tagged child; each child goes through _readTagged, which recurses into sequences and
 * nested tagged objects to build the tree. Content of any other type is logged at debug level and
 * skipped. ASN1Entry renders its octets as hex, printable ASCII or decimal, and bytesToCharsString
 * and split are the byte helpers behind those renderings.
 */
package fr.solmedex.cps.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

public class ASN1Decoder {

    private static final Logger log = LoggerFactory.getLogger(ASN1Decoder.class);

    @SuppressWarnings("unchecked")
    public static Map<Integer, ASN1Entry> read(final byte[] rawData) {
        // Null input gives null, an untagged top-level object gives an immutable empty map, and
        // any other outcome gives the mutable map built here.
        if (rawData == null) return null;

        Map<Integer, ASN1Entry> toReturn = new HashMap<>();
        try (ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(rawData))) {

            // Only the first top-level object is read, so bytes after it are ignored; an empty
            // array skips this block and returns an empty map.
            if (is.available() > 0) {
                ASN1Primitive primitive = is.readObject();

                // The raw EMPTY_MAP constant is what the unchecked-warning suppression on the
                // method covers.
                if (!(primitive instanceof DLTaggedObject readObject))
                    return Collections.EMPTY_MAP;

                switch (readObject.getBaseObject()) {
                    case DLSequence sequence -> {

                        // Sequence elements that are not tagged are skipped silently, unlike in
                        // _readTagged, where they are logged.
                        for (Iterator<ASN1Encodable> iterator = sequence.iterator(); iterator.hasNext();) {
                            ASN1Encodable encodable = iterator.next();
                            if (encodable instanceof DLTaggedObject)
                                _readTagged((DLTaggedObject) encodable, toReturn);
                        }
                    }
                    case DLTaggedObject taggedObject -> {
                        _readTagged(taggedObject, toReturn);
                    }
                    default -> {
                        log.debug("UNKNOWN : " + ASN1Dump.dumpAsString(readObject.getBaseObject(), true));
                    }
                }

                log.trace(ASN1Dump.dumpAsString(primitive, true));
            }
        }
        catch (IOException ex) {
            // A malformed encoding makes readObject throw, and the method then returns the map
            // filled so far instead of propagating the error.
            log.warn("erreur lecture ASN1Entry : {}", ex.getMessage());
        }
        return toReturn;
    }

    /**
     * Adds one entry under this object's tag number, so a repeated tag number in the same map
     * replaces the earlier entry. An octet string becomes a leaf with bytes; a sequence or a
     * nested tagged object becomes an entry whose sons hold its tagged children.
     */
    private static void _readTagged(final DLTaggedObject taggedObject, Map<Integer, ASN1Entry> toReturn) {
        switch (taggedObject.getBaseObject()) {
            case DEROctetString octetString -> {
                toReturn.put(taggedObject.getTagNo(), ASN1Entry.builder()
                    .bytes(octetString.getOctets())
                    .build());
            }
            case DLSequence subSequence -> {
                Iterator<ASN1Encodable> subIterator = subSequence.iterator();
                ASN1Entry.ASN1EntryBuilder entries = ASN1Entry.builder();
                HashMap<Integer, ASN1Entry> sons = new HashMap<>();
                while (subIterator.hasNext()) {
                    ASN1Encodable subEncodable = subIterator.next();
                    switch (subEncodable) {
                        case DLTaggedObject subTaggedObject -> {
                            _readTagged(subTaggedObject, sons);
                        }
                        default -> {
                            log.debug("UNKNOWN : " + ASN1Dump.dumpAsString(subEncodable, true));
                        }
                    }
                }
                entries.sons(sons);
                toReturn.put(taggedObject.getTagNo(), entries.build());
            }
            case DLTaggedObject loneTaggedObject -> {
                // a constructed tag holding a single tagged child is parsed as that child, not as a sequence
                HashMap<Integer, ASN1Entry> sons = new HashMap<>();
                _readTagged(loneTaggedObject, sons);
                // The child is kept one level down, so reading it takes two lookups: the outer
                // tag, then the child's own tag in sons.
                toReturn.put(taggedObject.getTagNo(), ASN1Entry.builder().sons(sons).build());
            }
            // Base objects of any other type, such as integers or other string types, produce no
            // entry.
            default -> {
                log.debug("UNKNOWN : " + ASN1Dump.dumpAsString(taggedObject.getBaseObject(), true));
            }
        }
    }

    @Data
    @Builder
    public static class ASN1Entry {

        /**
         * Null for entries built from a sequence or a nested tagged object.
         */
        private byte[] bytes;
        @Singular
        private Map<Integer, ASN1Entry> sons;

        /**
         * Bouncy Castle writes lowercase hex, two digits per byte, e.g. bytes 0A FF give "0aff".
         */
        public String getHex() {
            return bytes == null ? null : Hex.toHexString(bytes);
        }

        public String getChars() {
            return bytes == null ? null : bytesToCharsString(bytes);
        }

        public String getDeci() {
            String hex = getHex();
            // Values below 10 keep their hex spelling with leading zeros, e.g. bytes 05 give "05"
            // while 0A gives "10", and no bytes give "". More than 4 bytes, or a value above
            // Integer.MAX_VALUE, makes parseInt throw NumberFormatException.
            return hex == null || hex.isEmpty() ? hex : Integer.parseInt(hex, 16) < 10 ? hex : Integer.toString(Integer.parseInt(hex, 16));
        }
    }

    /** Keeps only the printable ASCII characters. */
    public static String bytesToCharsString(final byte[] bytes) {
        // Java bytes are signed, so bytes 0x80 to 0xFF are negative, fail the lower bound and are
        // dropped with the control bytes; e.g. 41 FF 42 gives "AB".
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i != bytes.length; i++) {
            if (bytes[i] >= 32 && bytes[i] <= 126) {
                buf.append((char) bytes[i]);
            }
        }

        return buf.toString();
    }

    /**
     * The result always has one more element than there are delimiters; e.g. 01 FF 02 FF split on
     * 0xFF gives [01], [02] and an empty array. Adjacent delimiters also produce empty arrays, and
     * an empty input gives one empty array.
     */
    public static List<byte[]> split(final byte[] array, final byte delimiter) {
        List<byte[]> byteArrays = new LinkedList<>();
        int begin = 0;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == delimiter) {
                byteArrays.add(Arrays.copyOfRange(array, begin, i));
                begin = i + 1;
            }
        }
        // This adds the segment after the last delimiter, which is empty when the input ends with
        // a delimiter.
        byteArrays.add(Arrays.copyOfRange(array, begin, array.length));

        return byteArrays;
    }
}
