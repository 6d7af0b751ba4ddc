package com.solvolix.app.service

/** Состояние кнопки операции с ключом [key]: она выполняется, стоит в очереди
 *  или не запущена. */
fun jobActState(key: String, running: RunningJob?, pending: List<MacJob>): ActState = when {
    // Checked before the queue, so a key both running and queued shows RUNNING.
    running?.job?.key == key -> ActState.RUNNING
    pending.any { it.key == key } -> ActState.QUEUED
    else -> ActState.IDLE
}
