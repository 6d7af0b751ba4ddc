package com.solvolix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class AppStartTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LibraryActivity>()

    @Test
    fun appStartsOnTheEmptyShelf() {
        // The shelf shows a spinner until the database's first list arrives.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("书架空空如也").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("书架空空如也").assertIsDisplayed()
        compose.onNodeWithContentDescription("导入书籍").assertIsDisplayed()
    }
}
