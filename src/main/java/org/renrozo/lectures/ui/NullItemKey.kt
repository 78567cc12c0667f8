package org.renrozo.lectures.ui

/**
 * Key function that maps every item, including null, to null, so the lazy list keys each item by
 * its position.
 */
internal object NullItemKey : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
