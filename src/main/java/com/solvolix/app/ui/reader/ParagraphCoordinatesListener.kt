/*
 * Acts as a position callback that records each paragraph's latest layout coordinates in a shared
 * snapshot map, keyed by the paragraph index fixed when the listener is built.
 */
package com.solvolix.app.ui.reader

/**
 * 段落 onGloballyPositioned 回调：登记段落坐标。
 */
internal class ParagraphCoordinatesListener(
    private val paraCoords: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, androidx.compose.ui.layout.LayoutCoordinates>,
    private val index: Int
) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: androidx.compose.ui.layout.LayoutCoordinates) {
        // 只登记仍附着在布局树上的坐标
        if (coordinates.isAttached) {
            // This overwrites any earlier entry for the same index. A detached callback leaves the
            // previous entry untouched.
            paraCoords[index] = coordinates
        }
    }
}
