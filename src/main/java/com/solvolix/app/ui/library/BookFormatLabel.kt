package com.solvolix.app.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.Book

// Small label showing the book's file format
internal fun BookFormatLabel(book: Book): @Composable () -> Unit = {
    Text(
        text = book.format.name,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall
    )
}
