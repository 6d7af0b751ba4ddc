/*
 * Fallback key function: returns null for any item it receives.
 */
package com.solvolix.app.ui.library

internal object DefaultItemKey : (Any?) -> Any? by { null }
