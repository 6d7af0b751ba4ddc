/*
 * Shows the settings screen and the app-update dialog in one Compose tree. It also turns the view
 * model's save and test results into toasts. The injected update manager drives the dialog: its
 * state flow is rendered, and the dialog buttons and the screen's check-update action all call
 * back into that same manager.
 */
package com.solvolix.app.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.solvolix.app.data.update.AppUpdateManager
import com.solvolix.app.ui.theme.BookReaderTheme
import com.solvolix.app.ui.update.AppUpdateDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {

    @Inject
    lateinit var updateManager: AppUpdateManager

    private val viewModel: SettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            BookReaderTheme {
                // Collecting as Compose state makes the dialog recompose whenever the manager
                // publishes a new state.
                val updateState by updateManager.state.collectAsState()
                SettingsScreen(
                    viewModel = viewModel,
                    onBack = { finish() },
                    onCheckUpdate = { updateManager.checkForUpdates(manual = true) },
                )

                AppUpdateDialog(
                    state = updateState,
                    onDownload = updateManager::download,
                    onInstall = updateManager::requestInstall,
                    onDismiss = updateManager::dismiss,
                )
            }
        }

        observeSaveStatus()
    }

    override fun onResume() {
        super.onResume()

        // Reading an unset lateinit property throws, so the resume notice is skipped until
        // injection has filled the field.
        if (::updateManager.isInitialized) {
            updateManager.onHostResumed()
        }
    }

    private fun observeSaveStatus() {
        lifecycleScope.launch {
            // Idle and Saving fall to the else branch, so only a finished save, whether success or
            // error, shows a toast.
            viewModel.saveStatus.collect { status ->
                when (status) {
                    is SaveStatus.Success -> {
                        Toast.makeText(this@SettingsActivity, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show()
                    }

                    is SaveStatus.Error -> {
                        Toast.makeText(this@SettingsActivity, status.message, Toast.LENGTH_LONG).show()
                    }

                    else -> Unit
                }
            }
        }

        // This runs in its own coroutine because collect suspends while its flow stays active.
        // Chained after the first collector in one launch, it would never start.
        lifecycleScope.launch {
            viewModel.testStatus.collect { status ->
                when (status) {
                    is TestStatus.Success -> {
                        Toast.makeText(this@SettingsActivity, status.message, Toast.LENGTH_LONG).show()
                    }

                    is TestStatus.Error -> {
                        Toast.makeText(this@SettingsActivity, status.message, Toast.LENGTH_LONG).show()
                    }

                    else -> Unit
                }
            }
        }
    }
}
