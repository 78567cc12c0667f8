/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package org.renrozo.lectures.ui

private class ItemContentType(
    private val contentTypeFn: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentTypeFn(items[i])
}
