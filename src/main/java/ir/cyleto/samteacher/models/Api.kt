/*
 * Retrofit service that posts a multipart body to the upload path and emits the raw response.
 */
package ir.cyleto.samteacher.models

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.POST

interface Api {
    @POST("/upload")
    fun uploadVideo(@Body requestBody: MultipartBody): Observable<ResponseBody>
}
