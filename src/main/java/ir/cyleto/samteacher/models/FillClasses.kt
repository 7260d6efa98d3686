/*
 * App-wide constants and shared mutable state: service URLs built from JVM properties, storage
 * paths, request codes, and the selected and loaded model objects that screens read and replace.
 * Helpers create the storage folders, hand out one Volley queue, open the connection-error screen,
 * convert between numeric scores and four-level descriptive codes, format byte counts and resolve
 * content URIs to file paths.
 */
package ir.cyleto.samteacher.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Base64

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.ConnectionErrorActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

val NUMBERS_IN_LETERS = arrayListOf("اول", "دوم", "سوم", "چهارم", "پنجم", "ششم", "هفتم", "هشتم", "نهم", "دهم", "یازدهم", "دوازدهم", "پیش دبستان")
/**
 * Indices 1 to 4 line up with the codes scoreToDescriptive returns and DescriptiveToScore accepts.
 */
val descriptive_score = arrayListOf("", "نیاز به تلاش بیشتر", "قابل قبول", "خوب", "خیلی خوب")
/** Scheme and host of each outside service: JVM system properties, defaulting to the addresses as written. */
val SCHOOL_SERVER: String = System.getProperty("samteacher.server", "https://school-api.example")
val SCHOOL_PICS_SERVER: String = System.getProperty("samteacher.server", "http://school-api.example")
val SKY_SERVER: String = System.getProperty("samteacher.skyroom", "https://www.skyroom.online")
val SMS_SERVER: String = System.getProperty("samteacher.sms", "https://api.kavenegar.com")
/**
 * Each derived URL is fixed when this file loads, so a property set afterwards changes nothing;
 * all but the lookup URL end with a slash for appending a path.
 */
val BASE_URL: String = "$SCHOOL_SERVER/api99/teachers/"
val BASE_PUBLIC_URL: String = "$SCHOOL_SERVER/api99/public/"
val SERVER_URL: String = "$SCHOOL_SERVER/api99/"
val SKY_SERVER_URL: String = "$SKY_SERVER/"
const val SKY_API_KEY: String = "YOUR_SKYROOM_API_KEY"
val BASE_USER_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/users/"
val BASE_LE_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/lessons/"
val BASE_ONLINE_HM_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/onlinehm/"
val BASE_NEWS_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/news/"
val BASE_SAMQ_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/samq/"
val BASE_CHANNEL_PIC_URL: String = "$SCHOOL_PICS_SERVER/pic01/channel/"
val BASE_SAMQ_URL: String = "$SCHOOL_SERVER/api99/samq/"
val SERVER_PICS_URL: String = "$SCHOOL_PICS_SERVER/pic01/"
val BASE_SMS_lookup_URL: String = "$SMS_SERVER/v1/YOUR_KAVENEGAR_API_KEY/verify/lookup.json?"
const val TEMP_EXTENSION: String = ".samDownload"
const val RECEIVE_PUSH: String = "ir.cyleto.samteacher.RECEIVE_PUSH"
val TEMP_LOCATION: String = Environment.getExternalStorageDirectory().absolutePath + "/sam/temp"
val MESSAGING_FILES_LOCATION: String = Environment.getExternalStorageDirectory().absolutePath + "/sam/Files"
const val SUPPORT_PHONE: String = "+980000000000"

//selected classes
var selectedHM: HomeWorks? = HomeWorks()
var selectedEX: Exams? = Exams()
var selectedDisc: Discipline? = Discipline()
var teacher: Teacher = Teacher()
var selectedSchedule: Schedule? = Schedule()
var selectedStudents: ArrayList<Students> = arrayListOf()
var selectedStudent: Students = Students()
var selectedNews: News? = News()
var scheduleList: ArrayList<Schedule> = arrayListOf()
var scorelists: ArrayList<ScoreList> = arrayListOf()

var disciplineList: ArrayList<Discipline> = arrayListOf()
var newsList: ArrayList<News> = arrayListOf()
var homeWorksList: ArrayList<HomeWorks> = arrayListOf()
var examList: ArrayList<Exams> = arrayListOf()
var hmResultList : ArrayList<hmResult> = arrayListOf()
var studentsList: ArrayList<Students> = arrayListOf()
var chatsList: ArrayList<Chat> = arrayListOf()
var classesList: ArrayList<ClassRoom> = arrayListOf()
var skyRoomsList: ArrayList<Rooms> = arrayListOf()


var selectedChat: Chat = Chat()
/**
 * FinalScore.toParams reads selectedScoreList and studentsList, so both must describe the list
 * being saved before it is called.
 */
var selectedScoreList: ScoreList = ScoreList()
var selectedRoom: Rooms = Rooms()
var questionsList: QuestionsList = QuestionsList()
var selectedSamTest: SamTest = SamTest()
var newMessage: Int = 0

var SELECT_IMAGE_CODE = 100
var SELECT_FILE_CODE = 200
var UPLOADER_FILE_CODE = 300
var QUESTION_VIEW = 400
var SAM_TEST_SAVE = 500


/**
 * Creates both folders with any missing parents; existing folders are left as they are.
 */
fun createSamFolder(context: Context, activity: Activity) {

    var fileFolder = File(MESSAGING_FILES_LOCATION)
    if (!fileFolder.exists()) {
        fileFolder.mkdirs()
    }

    var tempFolder = File(TEMP_LOCATION)
    if (!tempFolder.exists()) {
        tempFolder.mkdirs();
    }
}

/** One request queue, on the application's context, for every row of the lists (previews, opens, deletes). */
private var listsQueue: RequestQueue? = null
/**
 * The first call builds and stores the queue; later calls return it and ignore their context.
 */
fun sharedQueue(context: Context): RequestQueue =
    listsQueue ?: Volley.newRequestQueue(context.applicationContext).also { listsQueue = it }

/**
 * The context must not be null.
 */
fun connErr(context: Context?) {
    val errorIntent = Intent(context, ConnectionErrorActivity::class.java)
    context!!.startActivity(errorIntent)
}

/**
 * Maps codes 1 to 4 to 10, 13, 16 and 20, anything else to -1.0; each result fed to
 * scoreToDescriptive returns its code, e.g. 3 -> 16.0 -> 3.
 */
fun DescriptiveToScore(Descriptive: Int): Double {
    return when (Descriptive) {
        1 -> 10.0
        2 -> 13.0
        3 -> 16.0
        4 -> 20.0
        else -> -1.0
    }
}


/**
 * Branches are tried in order: 17 and up is 4, 14 to 16 is 3, 11 to 13 is 2, below 11 is 1.
 */
fun scoreToDescriptive(score: Int): Int {
    return when {
        score >= 17 -> 4
        score in 14..16 -> 3
        score in 11..13 -> 2
        score < 11 -> 1
        score < 0 -> 0
        else -> 0
    }
}

/**
 * The 14.0..17.0 and 11.0..14.0 ranges cover fractions between whole scores, so 16.5 -> 3 and 13.5
 * -> 2, while 17.0 is caught first as 4.
 */
fun scoreToDescriptive(score: Double): Int {
    return when {
        score >= 17 -> 4
        score in 14.0..17.0 -> 3
        score in 11.0..14.0 -> 2
        score < 11 -> 1
        score < 0 -> 0
        else -> 0
    }
}

/**
 * Uses 1024-based units, rounded up to two decimals: 1500 -> 1.46484375 -> 1.47KB; 1,572,864 ->
 * 1.50MB; 1024 or less stays bytes, e.g. 1024.0B.
 */
fun roundSize(bytes: Int):String {
    val b = bytes.toString().toDouble()
    val m = 1024.00 * 1024.00
    return if (b > m) {
        val k = (b/m).toString()
        val big = BigDecimal(k)
        val next = big.setScale(2, RoundingMode.UP)

        next.toString() + "MB"
    } else if(b > 1024) {
        val k = (b/1024.00).toString()
        val big = BigDecimal(k)
        val next = big.setScale(2, RoundingMode.UP)
        next.toString() + "KB"
    }else{
        b.toString()+"B"
    }
}

private fun imgToString(bitmap: Bitmap): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    // Quality 20 keeps the payload small; Base64.DEFAULT inserts line breaks.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)

    val imageString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)

    return imageString
}

/**
 * Returns the _data column of the first row the resolver gives for the URI.
 */
fun getRealPathFromURI(context: Context?, uri: Uri): String {
    val cursor = context!!.getContentResolver().query(uri, null, null, null, null)
    cursor.moveToFirst()
    val idx = cursor.getColumnIndex("_data")
    val realPath = cursor.getString(idx)
    return realPath
}
