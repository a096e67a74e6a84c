/*
 * Exercises IntSparseMap and LongSparseMap, maps from primitive keys that keep their keys sorted
 * and expose positions through keyAt, valueAt, indexOfKey and removeAt. The tests cover put and
 * append in any key order and growth from capacity 0. They also check identity-based indexOfValue,
 * clones independent of their source, a map holding itself, reuse of deleted slots, and clear.
 */
package sparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseMapTest {

    @Test
    public void intKeysStaySortedThroughPutAppendGrowthCloneAndClear() {
        IntSparseMap<String> map = new IntSparseMap<>();
        map.put(30, "c");
        map.put(10, "a");
        map.append(40, "d");
        map.append(20, "b");
        // put on an existing key replaces its value. Appending 20 after 40 still leaves the keys
        // sorted, so append inserts in place when the key is not the largest.
        map.put(10, "A");
        assertEquals("{10=A, 20=b, 30=c, 40=d}", map.toString());
        assertEquals("b", map.get(20));
        assertNull(map.get(25));
        assertEquals("z", map.getOrDefault(25, "z"));

        // new String gives a distinct object equal to "c". indexOfValue finds the stored instance
        // at index 2 but returns -1 for an equal copy, so it compares by identity.
        String value = new String("c");
        map.put(30, value);
        assertEquals(2, map.indexOfValue(value));
        assertEquals(-1, map.indexOfValue(new String("c")));

        // Putting into the copy leaves the original at 4 entries, so the clone does not share its
        // arrays.
        IntSparseMap<String> copy = map.clone();
        copy.put(5, "e");
        assertEquals(4, map.size());
        assertEquals(5, copy.keyAt(0));

        IntSparseMap<Object> grown = new IntSparseMap<>(0);
        // Descending keys from capacity 0 make every put insert at index 0 and force repeated
        // growth.
        for (int key = 99; key >= 0; key--) {
            grown.put(key, key);
        }
        grown.append(100, grown);
        assertEquals(101, grown.size());
        for (int i = 0; i <= 100; i++) {
            assertEquals(i, grown.keyAt(i));
        }
        assertEquals(7, grown.valueAt(7));
        // A map stored as its own value prints as "(this Map)" instead of recursing; the substring
        // keeps the text after the last '=' up to the closing brace.
        assertEquals("(this Map)", grown.toString().substring(grown.toString().lastIndexOf('=') + 1, grown.toString().length() - 1));

        map.clear();
        assertEquals("{}", map.toString());
        assertNull(map.get(20));
    }

    @Test
    public void longKeysSurviveDeletesAndReuseFreedSlots() {
        LongSparseMap<String> map = new LongSparseMap<>(0);
        for (long key = 2; key <= 40; key += 2) {
            map.append(key, "v" + key);
        }
        // Appending 1 after keys up to 40 still places it at index 0.
        map.append(1L, "v1");
        assertEquals(21, map.size());
        assertEquals(1L, map.keyAt(0));

        map.delete(4);
        // Deleting a key that is already gone changes nothing.
        map.delete(4);
        assertNull(map.get(4));
        assertEquals("none", map.get(4, "none"));
        // Key 3 lands in the slot that 4 left.
        map.put(3, "v3");
        assertEquals("v3", map.get(3));
        map.removeAt(map.indexOfKey(6));
        map.removeAt(map.indexOfKey(8));
        assertEquals(19, map.size());
        // With 4, 6 and 8 gone and 3 added, the keys run 1, 2, 3, 10, so 10 sits at index 3.
        assertEquals(10L, map.keyAt(3));
        assertEquals("v10", map.valueAt(3));
        // A missing key gives the bitwise complement of its insertion point: 9 belongs before 10
        // at index 3, hence ~3.
        assertEquals(~3, map.indexOfKey(9));
        map.put(9, "v9");
        assertEquals(3, map.indexOfKey(9));
        assertEquals("v40", map.get(40));

        LongSparseMap<String> copy = map.clone();
        copy.delete(1);
        assertEquals("v1", map.get(1));
        assertEquals(19, copy.size());
        assertEquals("{1=v1, 2=v2, 3=v3, 9=v9}", firstFour(map));
        map.clear();
        assertEquals(0, map.size());
        assertEquals("{}", map.toString());
    }

    private static String firstFour(LongSparseMap<String> map) {
        // The first four entries are appended in order into a new map only so they can be printed
        // with toString.
        LongSparseMap<String> head = new LongSparseMap<>();
        for (int i = 0; i < 4; i++) {
            head.append(map.keyAt(i), map.valueAt(i));
        }
        return head.toString();
    }
}
