/*
 * Captures the full List<SpeakerSpan> type, which Gson needs to deserialize generic lists.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.SpeakerSpan

internal class SpeakerSpanListType : com.google.gson.reflect.TypeToken<List<SpeakerSpan>>()
