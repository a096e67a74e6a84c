package sparse;

/**
 * Map of {@code int} keys to objects. The keys are not boxed; entries are kept
 * in arrays sorted by key and looked up by binary search.
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}.</p>
 */
public class IntSparseMap<E> implements Cloneable {

    /**
     * Marks a removed entry until the arrays are compacted.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * True whenever a TOMBSTONE may sit in slots 0..size-1; compact() is the only place that
     * clears it.
     */
    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    /**
     * Includes tombstoned slots until compaction.
     */
    private int size;

    /**
     * Creates a new IntSparseMap containing no mappings.
     */
    public IntSparseMap() {
        this(10);
    }

    /**
     * Creates a new IntSparseMap containing no mappings, with room for the
     * given number of mappings. A capacity of 0 uses shared empty arrays.
     */
    public IntSparseMap(int initialCapacity) {
        // A capacity of 0 shares the empty arrays; the first append or put replaces them before
        // writing.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Drops removed entries and closes the gaps they left.
     */
    private void compact() {
        // Stable compaction. Example: values [a,TOMBSTONE,c] under keys [1,3,5] become keys [1,5]
        // with size 2.
        final int n = this.size;
        final int[] keys = this.keys;
        final Object[] values = this.values;

        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Nulls the old slot so the moved value is not referenced twice.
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
    public void append(int key, E value) {
        // Only a key above the last slot key may go on the end; others need put's sorted insert
        // and duplicate check.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            put(key, value);
            return;
        }

        // Removing entries keeps the new key the greatest, so appending after compaction stays
        // ordered.
        if (this.garbage && this.size >= this.keys.length) {
            compact();
        }

        int pos = this.size;
        if (pos >= this.keys.length) {
            int n = ContainerHelpers.idealIntArraySize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

            this.keys = nkeys;
            this.values = nvalues;
        }

        this.keys[pos] = key;
        values[pos] = value;
        this.size = pos + 1;
    }

    /**
     * Removes all key-value mappings from this IntSparseMap.
     */
    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        // Releases value references; keys and capacity are kept.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.size = 0;
        this.garbage = false;
    }

    /**
     * Creates a copy of this IntSparseMap. The key and value elements
     * themselves are not cloned.
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public IntSparseMap<E> clone() {
        IntSparseMap<E> clone = null;
        try {
            // Shallow copy with separate arrays; removed entries remain marked, since TOMBSTONE is
            // shared.
            clone = (IntSparseMap<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Gets the Object mapped from the specified key, or null if no such mapping has been made.
     */
    public E get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        // Reads without compacting; a removed slot keeps its key, so the sorted search still
        // works.
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }


    /**
     * Returns the index of the first mapping holding the specified value
     * (compared by identity), or -1 if there is none.
     */
    public int indexOfValue(E value) {
        // Compacts first so the returned index is usable with keyAt and valueAt.
        if (this.garbage) {
            compact();
        }

        for (int i = 0; i < this.size; i++) {
            // Compares by identity and scans linearly; null finds the first null value.
            if (this.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the key from the {@code index}th key-value mapping that this
     * {@code IntSparseMap} stores.
     */
    public int keyAt(int index) {
        // Compacts first so index counts only live entries.
        if (this.garbage) {
            compact();
        }

        return this.keys[index];
    }

    /**
     * Adds a mapping from the specified {@code key} to the specified
     * {@code value}, replacing the previous mapping from the specified key
     * if there was one.
     */
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        if (i >= 0) {
            // Overwrites even a tombstoned slot for this key, bringing the mapping back.
            this.values[i] = value;
        } else {
            i = ~i;

            // Re-use a removed slot at the insertion point
            if (i < this.size && this.values[i] == TOMBSTONE) {
                // Filling a removed slot at the insertion point keeps keys sorted. Example: keys
                // [2,4,6] with 4 removed; put(3) gives [2,3,6] with no shift.
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }

            // Only a full array is worth compacting, since that may spare a reallocation.
            if (this.garbage && this.size >= this.keys.length) {
                compact();

                // Search again because indices may have changed.
                i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
            }

            int pos = this.size;
            if (pos >= this.keys.length) {
                int n = ContainerHelpers.idealIntArraySize(pos + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            // Opens slot i by moving slots i..size-1 up by one.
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
     * IntSparseMap currently stores.
     */
    public int size() {
        // Compacts so the count excludes removed entries.
        if (this.garbage) {
            compact();
        }

        return this.size;
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the value from the {@code index}th key-value mapping that this
     * {@code IntSparseMap} stores.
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
        // The size() call compacts, so the loop reads only live entries.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i=0; i<this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // Guards against endless recursion when the map holds itself.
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
