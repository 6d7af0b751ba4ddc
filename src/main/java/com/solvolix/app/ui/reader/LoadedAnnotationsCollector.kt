/*
 * Serves as the annotation flow's collector, so each emitted list replaces the previous one
 * wholesale.
 */
package com.solvolix.app.ui.reader

import com.solvolix.app.domain.model.Annotation
import kotlinx.coroutines.flow.FlowCollector

/** Copies each freshly-loaded annotation list into `_annotations`. */
internal class LoadedAnnotationsCollector(private val model: ReaderViewModel) : FlowCollector<List<Annotation>> {
    override suspend fun emit(value: List<Annotation>) {
        // An empty list clears the state.
        model._annotations.value = value
    }
}
