package org.renrozo.lectures.ui

/**
 * One shared content type lets any row's composition be reused.
 */
internal class TranscriptListContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  // The item is read only for its bounds check; every row has the same (null) content type.
  override operator fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
