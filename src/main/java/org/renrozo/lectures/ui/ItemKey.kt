/*
 * Turns a per-item key function into a lookup by list index.
 */
package org.renrozo.lectures.ui

private class ItemKey(
    private val keyFn: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = keyFn(items[i])
}
