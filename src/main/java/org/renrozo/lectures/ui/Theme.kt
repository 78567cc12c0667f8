/*
 * Wraps app content in a Material 3 theme whose blue palette follows the system light or dark
 * setting, then lays a full-size background surface under that content.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val Blue = Color(0xFF1C7ABF)
private val BlueLight = Color(0xFF38AAF9)
private val DarkInk = Color(0xFF0F2E4B)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Blue,
    secondary = BlueLight,
    tertiary = DarkInk,
)

/**
 * Only primary and secondary are set here; tertiary and all other roles keep the darkColorScheme
 * defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BlueLight,
    secondary = Blue,
)

@Composable
fun RenrozoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
    ) {
        // Fills the whole screen so content sits on the chosen scheme's background colour.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content,
        )
    }
}
