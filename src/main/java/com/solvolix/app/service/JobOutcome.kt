package com.solvolix.app.service

/** Итог завершённой операции. */
sealed interface JobOutcome {
    /**
     * Only Done or Failed exist, so a when needs no else branch.
     */
    data class Done(val summary: String) : JobOutcome
    data class Failed(val message: String) : JobOutcome
}
