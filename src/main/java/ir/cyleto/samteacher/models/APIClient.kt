/*
 * Builds Retrofit clients for two base URLs. Each read of client or skyRoomClient builds a new
 * instance and stores it in the shared retrofit var. That var therefore holds whichever client was
 * built last. The scalars converter is added before Gson, so plain string bodies are handled
 * before JSON mapping.
 */
package ir.cyleto.samteacher.models

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

var retrofit: Retrofit? = null
/**
 * JvmName gives Java callers client() instead of getClient, which would clash with the function
 * below.
 */
@get:JvmName("client") val client: Retrofit get() = getClient()
@get:JvmName("skyRoomClient") val skyRoomClient: Retrofit get() = getSkyRoomClient()

fun getClient(): Retrofit {
    retrofit = null
    retrofit = Retrofit.Builder()
        .baseUrl(SERVER_URL)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    return retrofit as Retrofit
}
fun getSkyRoomClient(): Retrofit {
    retrofit = null
    retrofit = Retrofit.Builder()
        .baseUrl(SKY_SERVER_URL)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    return retrofit as Retrofit
}
