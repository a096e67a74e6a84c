/*
 * Gives the sparse maps zero-length arrays to share, capacities rounded up to power-of-two byte
 * sizes less an array header, and a binary search over only the filled prefix of a key array.
 */
package sparse;

/**
 * Shared empty arrays, array sizing and binary search for IntSparseMap and LongSparseMap.
 */
final class ContainerHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ContainerHelpers() {
    }

    static int idealIntArraySize(int need) {
        // Example: a need of 6 ints is 24 bytes. The next fit is 64 - 12 = 52 bytes, so the
        // capacity is 13.
        return idealByteArraySize(need * 4) / 4;
    }

    static int idealLongArraySize(int need) {
        // Example: a need of 3 longs is 24 bytes. That rounds to 52 bytes, and integer division
        // gives a capacity of 6.
        return idealByteArraySize(need * 8) / 8;
    }

    /**
     * Rounds a byte count up to the next power of two, less 12 bytes of array header.
     */
    private static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    /**
     * Searches the first size keys, which are sorted. Returns the key's index, or the complement
     * of its insertion point when absent.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi passes the int
            // range.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: searching keys 2, 5, 9 for 6 ends with lo at 2, so the result is ~2 = -3;
        // callers recover the insertion slot with ~result. With size 0 the result is -1.
        return ~lo;
    }

    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
