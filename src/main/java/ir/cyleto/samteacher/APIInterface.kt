/*
 * Declares the Retrofit HTTP endpoints the app calls. Each method returns a Call that does nothing
 * until a caller enqueues or executes it. Path segments are filled from the @Path arguments, and
 * JSON bodies are passed in as strings the caller has already built. Replies are mapped either to
 * model classes or to plain strings, so the converters on the Retrofit instance decide how each
 * body is parsed. Question and test calls sit under samq, class and homework calls under teachers,
 * and the three room calls share one POST path.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.ChainsResponse
import ir.cyleto.samteacher.models.OnlineHMresultResponse
import ir.cyleto.samteacher.models.OnlineTestResultResponse
import ir.cyleto.samteacher.models.QuestionResponse
import ir.cyleto.samteacher.models.RoomResponse
import ir.cyleto.samteacher.models.SamTestsResponse
import ir.cyleto.samteacher.models.SkyusersResponse

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface APIInterface {
    @GET("samq/lists")
    fun getChainsTest(): Call<ChainsResponse>

    @GET("samq/testspecial/{id}")
    fun getTestQuestions(@Path("id") id: Int): Call<QuestionResponse>

    /**
     * ids fills a single path segment as a String, so the caller must join several ids into it
     * first. firstRow and rows select which page of results comes back.
     */
    @GET("samq/questions/{id}/{type}/{level}/{firstRow}/{rows}")
    fun getQuestions(@Path("id") ids: String, @Path("type") type: Int, @Path("level") level: Int, @Path("firstRow") firstRow: Int, @Path("rows") rows: Int): Call<QuestionResponse>

    /**
     * The body is a JSON string the caller has already built. The Content-Type header is fixed
     * here, so it does not depend on a converter.
     */
    @Headers("Content-Type: application/json")
    @POST("samq/post/test.php")
    fun addNewTest(@Body test: String): Call<String>

    @GET("samq/tests/registrar/{registrarId}")
    fun getTests(@Path("registrarId") registrarId: String): Call<SamTestsResponse>

    /**
     * The caller builds the MultipartBody.Part, including its form field name and file body. The
     * reply is read as a plain string.
     */
    @Multipart
    @POST("public/retuploadfile.php")
    fun uploadFileP(@Part file: MultipartBody.Part): Call<String>

    /**
     * skyRoom, getRooms and getRoomUsers post to the same path and differ only in their response
     * type. The JSON body alone tells the server which action to run, so the caller must pick the
     * method whose type matches that action's reply.
     */
    @Headers("Content-Type: application/json")
    @POST("skyroom/api/apikey-YOUR_API_KEY")
    fun skyRoom(@Body json: String): Call<String>

    @Headers("Content-Type: application/json")
    @POST("skyroom/api/apikey-YOUR_API_KEY")
    fun getRooms(@Body json: String): Call<RoomResponse>

    @Headers("Content-Type: application/json")
    @POST("skyroom/api/apikey-YOUR_API_KEY")
    fun getRoomUsers(@Body json: String): Call<SkyusersResponse>

    @GET("teachers/startOnlineClass/{classId}/{teacherID}")
    fun startSkyRoom(@Path("classId") id: Int, @Path("teacherID") teacherID: Int): Call<String>

    @GET("teachers/finishOnlineClass/{classId}/{teacherID}")
    fun finishSkyRoom(@Path("classId") id: Int, @Path("teacherID") teacherID: Int): Call<String>

    @GET("teachers/onlinehmr/{messageID}/{classID}")
    fun getOnlineHMresults(@Path("messageID") messageID: Int, @Path("classID") classID: Int): Call<OnlineHMresultResponse>

    @GET("samq/onlinetestresults/{testID}/{classID}")
    fun getOnlineTestResults(@Path("testID") testID: Int, @Path("classID") classID: Int): Call<OnlineTestResultResponse>

    @Headers("Content-Type: application/json")
    @POST("teachers/addonlinehomework")
    fun addNewOnlineHomework(@Body homework: String): Call<String>

    @GET("teachers/finishonlinehm/{id}")
    fun finishOnlineHM(@Path("id") homeworkID: Int): Call<String>

    @Headers("Content-Type: application/json")
    @POST("teachers/post/homeworks.php")
    fun addNewHomework(@Body homework: String): Call<String>

    @Headers("Content-Type: application/json")
    @POST("teachers/post/exams.php")
    fun addNewExam(@Body exam: String): Call<String>

    @Headers("Content-Type: application/json")
    @POST("public/post/message")
    fun sendMessage(@Body json: String): Call<String>
}
