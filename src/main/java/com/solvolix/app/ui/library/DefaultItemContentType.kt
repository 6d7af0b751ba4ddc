/*
 * Fallback content-type function: returns null for any item it receives.
 */
package com.solvolix.app.ui.library

internal object DefaultItemContentType : (Any?) -> Any? by { null }
