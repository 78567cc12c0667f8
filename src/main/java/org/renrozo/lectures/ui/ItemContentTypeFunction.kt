package org.renrozo.lectures.ui

class ItemContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Every item has a null content type; the lookup only checks the index
    override fun invoke(i: Int): Any? {
        // The read makes an out-of-range index throw IndexOutOfBoundsException.
        items[i]
        return null
    }
}
