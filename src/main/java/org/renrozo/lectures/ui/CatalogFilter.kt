package org.renrozo.lectures.ui

/**
 * Internal to the module, for the catalogue screen.
 */
internal enum class CatalogFilter { ALL, DOWNLOADED }
