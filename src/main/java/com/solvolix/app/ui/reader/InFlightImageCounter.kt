package com.solvolix.app.ui.reader

import com.solvolix.app.service.JobKind
import com.solvolix.app.service.MacJob
import com.solvolix.app.service.RunningJob

/** Counts the scene-image jobs that are running or still queued. */
internal class InFlightImageCounter {
    fun count(currentJob: RunningJob?, pending: List<MacJob>): Int {
        // A null current job, or one of another kind, adds zero.
        val current = if (currentJob?.job?.kind == JobKind.SCENE_IMAGE) 1 else 0
        val queued = pending.count { it.kind == JobKind.SCENE_IMAGE }
        // Example: one running image job plus two queued gives 3.
        return current + queued
    }
}
