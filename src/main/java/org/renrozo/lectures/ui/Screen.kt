/*
 * Closed set of navigation destinations; only Player carries data, a lecture name.
 */
package org.renrozo.lectures.ui

sealed class Screen {
    data object Catalog : Screen()
    data object Notebook : Screen()
    data class Player(val lectureName: String) : Screen()
    data object Settings : Screen()
    data object Login : Screen()
}
