package org.renrozo.lectures.ui

/**
 * Always null, so the lazy list keys each item by its position.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
