package com.solvolix.app.testing

import com.solvolix.app.di.TTSModule
import dagger.Module
import dagger.Provides
import dagger.hilt.components.SingletonComponent
import dagger.hilt.testing.TestInstallIn
import javax.inject.Singleton
import okhttp3.OkHttpClient
import stubs.StandInServer

/**
 * Test wiring: the app's one OkHttpClient, with an interceptor that sends the hosts fixed in the
 * app's code to the in-process stand-in server (stubs/), so that no test leaves this machine.
 */
@Module
@TestInstallIn(components = [SingletonComponent::class], replaces = [TTSModule::class])
object StandInNetworkModule {

    /** One stand-in for the whole test run, on a free loopback port. */
    val server: StandInServer by lazy { StandInServer.start(0) }

    private val fixedHosts = setOf(
        "primary-updates.example", "mirror-updates.example", "fallback-updates.example",
        "updates-primary.example", "updates-mirror.example",
        "tts.tencentcloudapi.com", "sami.bytedance.com", "dashscope.aliyuncs.com", "api.maolaoapi.cc",
        "speech.platform.bing.com",
    )

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        val app = TTSModule.provideOkHttpClient()
        return app.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                val url = request.url
                when {
                    url.host in fixedHosts -> {
                        val local = url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
                        chain.proceed(request.newBuilder().url(local).build())
                    }
                    url.host == "127.0.0.1" || url.host == "localhost" -> chain.proceed(request)
                    else -> throw java.net.UnknownHostException("${url.host} is not reachable in tests")
                }
            }
            .build()
    }
}
