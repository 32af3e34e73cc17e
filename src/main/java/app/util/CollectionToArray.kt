package app.util

import java.util.Arrays

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

// Copies the elements into a new array. The array grows by half when the iterator yields
// more elements than the reported size and is trimmed when it yields fewer.
internal fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        // A non-zero size with no elements (the collection shrank meanwhile) falls through to the
        // shared empty array.
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result
                    // Grows by about half, rounding up: index 10 gives 31 ushr 1 = 15; ushr reads
                    // an overflowed product as unsigned.
                    var newSize = ((index * 3) + 1) ushr 1
                    // Overflow left newSize no larger than index, so it is clamped to 2147483645;
                    // at that size growth is impossible.
                    if (newSize <= index) {
                        if (index >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, index)
                }
            }
        }
    }
    return EMPTY_ARRAY
}

// Fills the given array when it is large enough, otherwise a new array of the same component type.
// When the given array is used and has room left, the slot after the last element is set to null.
@Suppress("UNCHECKED_CAST")
internal fun <T> toArray(collection: Collection<*>, array: Array<T?>): Array<T?> {
    val size = collection.size
    if (size == 0) {
        // An empty collection leaves the array unchanged apart from a null in slot 0.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    var result: Array<T?> = when {
        // The caller's array is reused only when the reported size fits into it.
        size <= array.size -> array
        else -> java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    }
    var index = 0
    while (true) {
        result[index++] = iterator.next() as T?
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = ((index * 3) + 1) ushr 1
            if (newSize <= index) {
                if (index >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // A reused caller array gets a null after the last element; a grown array is trimmed
            // to the count.
            if (result === array) {
                array[index] = null
                return array
            }
            return Arrays.copyOf(result, index)
        }
    }
}
