package org.renrozo.lectures.ui

/**
 * Key provider for the transcript list: passes each index and its item to
 * the given key function.
 */
internal class TranscriptListKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * Throws outside items' bounds; returned keys must be unique per row.
   */
  override operator fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
