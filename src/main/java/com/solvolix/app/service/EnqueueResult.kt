package com.solvolix.app.service

/** Результат постановки операции: [STARTED] — взята в работу; [QUEUED] — ушла в
 *  очередь; [DUPLICATE] — такая уже работает или стоит в очереди. */
enum class EnqueueResult {
    /**
     * A when over these three values needs no else branch.
     */
    STARTED, QUEUED, DUPLICATE,
}
