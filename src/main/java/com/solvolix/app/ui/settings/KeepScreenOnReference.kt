/*
 * Wraps the view model's keep-screen-on update as a Boolean callback object.
 */
package com.solvolix.app.ui.settings

internal class KeepScreenOnReference(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateKeepScreenOn(value)
    }
}
