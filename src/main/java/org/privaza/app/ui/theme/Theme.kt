/*
 * Applies the Material 3 theme with a teal primary colour, picking the dark or light scheme from
 * the system setting each time it composes; every other colour keeps the library default.
 */
package org.privaza.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF00696B)
private val LightTeal = Color(0xFF4CDADA)

@Composable
fun PrivaZaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = LightTeal)
        else lightColorScheme(primary = Teal),
        content = content
    )
}
