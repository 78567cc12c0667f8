package org.renrozo.lectures.ui

/**
 * Key function that maps every item, including null, to null.
 */
private object NullItemKey : (Any?) -> Nothing? { override fun invoke(o: Any?) = null }
