package sparse;

/**
 * Map of {@code long} keys to objects. The keys are not boxed; entries are kept
 * in arrays sorted by key and looked up by binary search.
 */
public class LongSparseMap<E> implements Cloneable {

    /**
     * Marks a removed entry until the arrays are compacted.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * True whenever a TOMBSTONE may sit in slots 0..size-1; only compact() clears it.
     */
    private boolean garbage = false;

    private long[] keys;
    private Object[] values;
    /**
     * Counts used slots, tombstoned ones included, until the next compact().
     */
    private int size;

    /**
     * Creates a new {@code LongSparseMap} containing no mappings.
     */
    public LongSparseMap() {
        this(10);
    }

    /**
     * Creates a new {@code LongSparseMap} containing no mappings, with room
     * for the given number of mappings. A capacity of 0 uses shared empty arrays.
     */
    public LongSparseMap(int initialCapacity) {
        // The shared empty arrays are never written, since append and put grow them first.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_LONGS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            int n = ContainerHelpers.idealLongArraySize(initialCapacity);
            this.keys = new long[n];
            values = new Object[n];
        }
    }

    /**
     * Drops removed entries and closes the gaps they left.
     */
    private void compact() {
        // Keeps the order of the survivors. Example: keys [1,3,5] with 3 removed become [1,5] and
        // size 2.
        final int n = this.size;
        final long[] keys = this.keys;
        final Object[] values = this.values;

        int o = 0;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Clears the vacated slot so the map holds no stale reference to the moved
                    // value.
                    values[i] = null;
                }
                o += 1;
            }
        }

        this.garbage = false;
        this.size = o;
    }

    /**
     * Puts a key/value pair, optimized for the case where the key is greater
     * than all existing keys.
     */
    public void append(long key, E value) {
        // A key not above the last slot key goes through put to keep keys sorted and unique.
        if (this.size != 0 && key <= keys[this.size - 1]) {
            put(key, value);
            return;
        }

        // Compacting only drops entries, so the new key stays greater than every remaining key.
        if (this.garbage && this.size >= this.keys.length) {
            compact();
        }

        int pos = this.size;
        if (pos >= this.keys.length) {
            int n = ContainerHelpers.idealLongArraySize(pos + 1);

            long[] nkeys = new long[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            this.values = nvalues;
        }

        this.keys[pos] = key;
        this.values[pos] = value;
        this.size = pos + 1;
    }


    /**
     * Removes all key-value mappings from this {@code LongSparseMap}.
     */
    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        // Values are cleared to release references. Keys and capacity stay; size 0 hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.size = 0;
        this.garbage = false;
    }

    /**
     * Creates a copy of this {@code LongSparseMap}.
     * The key and value elements themselves are not cloned.
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public LongSparseMap<E> clone() {
        LongSparseMap<E> clone = null;
        try {
            // Shallow: the arrays are copied but the values are shared. Tombstones and the garbage
            // flag carry over and stay valid, since TOMBSTONE is static.
            clone = (LongSparseMap<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    /**
     * Gets the Object mapped from the specified {@code key}, or {@code null}
     * if no such mapping has been made.
     */
    public E get(long key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified {@code key}, or the specified
     * Object if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        // No compaction here. A tombstoned slot keeps its key, so the binary search over 0..size-1
        // still sees sorted keys.
        if (i < 0 || this.values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) this.values[i];
        }
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(long key) {
        // Compacts first so the index matches keyAt and valueAt. put treats a negative result as
        // the bitwise complement of the insertion point.
        if (this.garbage) {
            compact();
        }

        return ContainerHelpers.binarySearch(this.keys, this.size, key);
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the key from the {@code index}th key-value mapping that this
     * {@code LongSparseMap} stores.
     */
    public long keyAt(int index) {
        if (this.garbage) {
            compact();
        }

        return this.keys[index];
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key) {
        // Removal is lazy: the key stays in place and only the value is marked. Deleting twice
        // changes nothing.
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        if (i >= 0) {
            if (this.values[i] != TOMBSTONE) {
                this.values[i] = TOMBSTONE;
                this.garbage = true;
            }
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    public void removeAt(int index) {
        // Does not compact, so the indices of other entries stay the same across a series of
        // removeAt calls.
        if (this.values[index] != TOMBSTONE) {
            this.values[index] = TOMBSTONE;
            this.garbage = true;
        }
    }

    /**
     * Adds a mapping from the specified {@code key} to the specified
     * {@code value}, replacing the previous mapping from the specified key
     * if there was one.
     */
    public void put(long key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        if (i >= 0) {
            // Also revives a tombstoned slot for the same key; garbage may then stay true with
            // nothing to drop, which only costs an extra compact.
            this.values[i] = value;
        } else {
            i = ~i;

            // Re-use a removed slot at the insertion point
            if (i < this.size && this.values[i] == TOMBSTONE) {
                // The key fits between its neighbours, so order holds. Example: keys [2,4,6] with
                // 4 removed; put(3) lands at index 1 and gives [2,3,6].
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }

            // Compacts only when the arrays are full, trading a scan for a reallocation.
            if (this.garbage && this.size >= this.keys.length) {
                compact();

                // Search again because indices may have changed.
                i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
            }

            int pos = this.size;
            if (pos >= this.keys.length) {
                int n = ContainerHelpers.idealLongArraySize(pos + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            // Shifts slots i..size-1 one place right to open slot i.
            if (this.size - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
            }

            this.keys[i] = key;
            this.values[i] = value;
            this.size++;
        }
    }


    /**
     * Returns the number of key-value mappings that this
     * {@code LongSparseMap} currently stores.
     */
    public int size() {
        // Compacts so the count excludes removed entries and indices 0..size()-1 line up with
        // keyAt and valueAt.
        if (this.garbage) {
            compact();
        }

        return this.size;
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the value from the {@code index}th key-value mapping that this
     * {@code LongSparseMap} stores.
     * <p>
     * The values corresponding to indices in numerical order by key,
     * as returned by {@link #keyAt}.
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (this.garbage) {
            compact();
        }

        return (E) this.values[index];
    }


    /**
     * Returns the mappings as {@code {key=value, ...}}.
     */
    @Override
    public String toString() {
        // size() compacts first, so the loop below never meets a tombstone.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i=0; i<this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // A map stored in itself is printed as a marker instead of recursing without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }


}
