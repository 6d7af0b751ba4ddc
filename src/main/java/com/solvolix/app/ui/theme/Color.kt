/*
 * Declares the app's palette as top-level Compose Color constants, each built from a 0xAARRGGBB
 * literal whose FF alpha byte makes it fully opaque. Accent hues come in families of a base tone,
 * a brighter tone and container/on-container pairs with L and D suffixes. Separate paper and ink
 * groups hold the neutral surfaces, text and outlines under the light and dark section headings.
 */
package com.solvolix.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── 朱砂 ────────────────────────────────────────────────────────────────────
val Cinnabar            = Color(0xFFA8392B)
/**
 * Each accent family puts its brighter tone directly after the base tone, and the error group
 * follows the same base-then-bright order.
 */
val CinnabarBright      = Color(0xFFE8836E)
val CinnabarContainerL  = Color(0xFFF4D9CF)   // Light container
val CinnabarOnContainerL= Color(0xFF3B0E07)
val CinnabarContainerD  = Color(0xFF5A271C)   // Dark container
val CinnabarOnContainerD= Color(0xFFFAD9CF)

// ── 金色 ────────────────────────────────────────────────────────────────────
val Gold                = Color(0xFF8A6A2E)
val GoldBright          = Color(0xFFD8B872)
val GoldContainerL      = Color(0xFFF1E2C0)
val GoldOnContainerL    = Color(0xFF2E2305)
val GoldContainerD      = Color(0xFF4A3A18)
val GoldOnContainerD    = Color(0xFFF5E4BE)

// ── 翠绿 ────────────────────────────────────────────────────────────────────
val Jade                = Color(0xFF3F6657)
val JadeBright          = Color(0xFF8FC0AC)
val JadeContainerL      = Color(0xFFCDE6DA)
val JadeOnContainerL    = Color(0xFF0A2019)
val JadeContainerD      = Color(0xFF284A3D)
val JadeOnContainerD    = Color(0xFFC9E9DB)

// ── 宣纸底（Light 模式）──────────────────────────────────────────────────────
val PaperBg             = Color(0xFFF4ECDD)
val PaperSurface        = Color(0xFFFBF5E9)
val PaperSurfaceLow     = Color(0xFFF1E8D7)
val PaperSurfaceHigh    = Color(0xFFFFFBF2)
val PaperVariant        = Color(0xFFE7DCC8)
/**
 * The ink-named values in this paper group are the dark tones drawn on these light surfaces,
 * mirrored by the paper-named text colours in the ink group below.
 */
val InkOnPaper          = Color(0xFF2A241D)
val InkMutedOnPaper     = Color(0xFF564E40)
val PaperOutline        = Color(0xFF897F6C)
val PaperOutlineVar     = Color(0xFFCFC1A9)

// ── 墨底（Dark 模式）────────────────────────────────────────────────────────
val InkBg               = Color(0xFF16120D)
val InkSurface          = Color(0xFF1E1912)
val InkSurfaceLow       = Color(0xFF181410)
val InkSurfaceHigh      = Color(0xFF2A2419)
val InkVariant          = Color(0xFF3A342A)
val PaperOnInk          = Color(0xFFECE2D2)
val PaperMutedOnInk     = Color(0xFFCFC4AF)
val InkOutline          = Color(0xFF988D78)
val InkOutlineVar       = Color(0xFF4C4538)

// ── 状态色 ────────────────────────────────────────────────────────────────────
val SealError           = Color(0xFF9C4234)
val SealErrorBright     = Color(0xFFE8A595)
val SealErrorContainerL = Color(0xFFF6D7CF)
val SealErrorContainerD = Color(0xFF5B2018)
