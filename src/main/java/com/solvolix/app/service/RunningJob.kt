package com.solvolix.app.service

/** Текущая выполняемая операция и её прогресс [done] из [total]. */
data class RunningJob(
    val job: MacJob,
    val message: String,
    val done: Int = 0,
    val total: Int = 0,
)
