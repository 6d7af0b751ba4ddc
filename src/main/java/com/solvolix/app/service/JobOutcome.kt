package com.solvolix.app.service

/** Итог завершённой операции. */
sealed interface JobOutcome {
    data class Done(val summary: String) : JobOutcome
    data class Failed(val message: String) : JobOutcome
    /** Stopped by the user (cancelRunning); [key] is the stopped job's key. */
    data class Paused(val key: String) : JobOutcome
}
