package com.solvolix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// 宣纸（浅色）配色：朱砂为主色，金色、翠绿为辅色
private val LightColors = lightColorScheme(
    primary = Cinnabar,
    onPrimary = PaperSurfaceHigh,
    primaryContainer = CinnabarContainerL,
    onPrimaryContainer = CinnabarOnContainerL,
    secondary = Gold,
    onSecondary = PaperSurfaceHigh,
    secondaryContainer = GoldContainerL,
    onSecondaryContainer = GoldOnContainerL,
    tertiary = Jade,
    onTertiary = PaperSurfaceHigh,
    tertiaryContainer = JadeContainerL,
    onTertiaryContainer = JadeOnContainerL,
    background = PaperBg,
    onBackground = InkOnPaper,
    surface = PaperSurface,
    onSurface = InkOnPaper,
    surfaceVariant = PaperVariant,
    onSurfaceVariant = InkMutedOnPaper,
    surfaceContainerLowest = PaperSurfaceHigh,
    surfaceContainerLow = PaperSurfaceLow,
    surfaceContainer = PaperSurface,
    surfaceContainerHigh = PaperSurfaceHigh,
    surfaceContainerHighest = PaperSurfaceHigh,
    outline = PaperOutline,
    outlineVariant = PaperOutlineVar,
    error = SealError,
    onError = PaperSurfaceHigh,
    errorContainer = SealErrorContainerL,
    onErrorContainer = CinnabarOnContainerL
)

// 墨底（深色）配色
private val DarkColors = darkColorScheme(
    primary = CinnabarBright,
    onPrimary = CinnabarOnContainerL,
    primaryContainer = CinnabarContainerD,
    onPrimaryContainer = CinnabarOnContainerD,
    secondary = GoldBright,
    onSecondary = GoldOnContainerL,
    secondaryContainer = GoldContainerD,
    onSecondaryContainer = GoldOnContainerD,
    tertiary = JadeBright,
    onTertiary = JadeOnContainerL,
    tertiaryContainer = JadeContainerD,
    onTertiaryContainer = JadeOnContainerD,
    background = InkBg,
    onBackground = PaperOnInk,
    surface = InkSurface,
    onSurface = PaperOnInk,
    surfaceVariant = InkVariant,
    onSurfaceVariant = PaperMutedOnInk,
    surfaceContainerLowest = InkSurfaceLow,
    surfaceContainerLow = InkSurfaceLow,
    surfaceContainer = InkSurface,
    surfaceContainerHigh = InkSurfaceHigh,
    surfaceContainerHighest = InkSurfaceHigh,
    outline = InkOutline,
    outlineVariant = InkOutlineVar,
    error = SealErrorBright,
    onError = CinnabarOnContainerL,
    errorContainer = SealErrorContainerD,
    onErrorContainer = CinnabarOnContainerD
)

/**
 * The app's MaterialTheme: the colours of Color.kt (paper by day, ink by night) and the shapes of
 * Shape.kt.
 */
@Composable
fun BookReaderTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = Shapes,
        content = content
    )
}
