/*
 * Maps a list index to a key built from the index and its item.
 */
package org.renrozo.lectures.ui

class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
