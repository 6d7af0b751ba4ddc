/*
 * Tells Hilt which concrete parser to supply for the EPUB, TXT and MOBI parser interfaces. Each
 * binding is singleton-scoped, so all injection sites share one parser of each kind.
 */
package com.solvolix.app.di

import com.solvolix.app.data.parser.EpubParser
import com.solvolix.app.data.parser.EpubParserImpl
import com.solvolix.app.data.parser.MobiParser
import com.solvolix.app.data.parser.MobiParserImpl
import com.solvolix.app.data.parser.TxtParser
import com.solvolix.app.data.parser.TxtParserImpl
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds each book parser interface to its implementation.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ParserModule {

    @Binds
    @Singleton
    abstract fun bindEpubParser(impl: EpubParserImpl): EpubParser

    @Binds
    @Singleton
    abstract fun bindTxtParser(impl: TxtParserImpl): TxtParser

    @Binds
    @Singleton
    abstract fun bindMobiParser(impl: MobiParserImpl): MobiParser
}
