/*
 * Maps each analyze status to true when it is Running and false otherwise; every collection of
 * this flow collects the source afresh.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.service.AnalyzeStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 分析是否在运行 = status 是否为 [AnalyzeStatus.Running]。 */
internal class RunningStatusFlow(
    private val source: Flow<AnalyzeStatus>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it is AnalyzeStatus.Running) }
    }
}
