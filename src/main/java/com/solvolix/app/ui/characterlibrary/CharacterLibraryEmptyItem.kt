/*
 * Renders the library's empty-list placeholder as a lazy-list item, with wording chosen from the
 * captured state.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvolix.app.service.ActState
import com.solvolix.app.ui.common.EmptyState

internal class CharacterLibraryEmptyItem(
    private val allState: ActState,
) {
    /**
     * As an extension on LazyItemScope, it can only be called inside a lazy list item block.
     */
    @Composable operator fun LazyItemScope.invoke() {
        EmptyState(
            icon = Icons.Outlined.Groups,
            title = if (allState == ActState.IDLE) "还没有角色" else "正在分析中…",
            subtitle = if (allState == ActState.IDLE) "点击上方「一键生成角色库」开始" else "稍候角色会出现在这里",
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 56.dp),
        )
    }
}
