package com.solvolix.app.ui.characterlibrary

/** 旁白音色:第一个值非空时用它,否则用第二个。 */
internal fun pickNarratorVoice(edit: String?, saved: String?): String? =
    edit ?: saved
