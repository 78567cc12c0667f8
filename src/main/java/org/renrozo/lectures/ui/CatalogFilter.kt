package org.renrozo.lectures.ui

/**
 * Private to this file, so no other file can reference it.
 */
private enum class CatalogFilter { ALL, DOWNLOADED }
