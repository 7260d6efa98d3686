/*
 * Streams the file into the OkHttp sink in 2048-byte chunks and posts a percentage after each
 * chunk. If reading or writing throws, it posts onError and rethrows, so the call fails as well
 * and onFinish is skipped. onFinish is posted only after the whole file is written. Since every
 * callback goes through the same main-looper handler, they arrive in the order they were posted.
 */
package ir.cyleto.samteacher

import android.os.Handler
import android.os.Looper

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

import java.io.File
import java.io.FileInputStream

/**
 * The request body of an upload: writes the file and reports its progress to [listener] on the
 * main thread, since the callbacks touch views.
 */
class ProgressRequestBody(private val file: File, private val contentType: String, private val listener: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun contentType(): MediaType? = MediaType.parse(contentType)

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        val buffer = ByteArray(2048)
        var uploaded = 0L
        try {
            FileInputStream(file).use { input ->
                var read = input.read(buffer)
                while (read != -1) {
                    sink.write(buffer, 0, read)
                    uploaded += read
                    // Multiplying by 100 before the Long division keeps small fractions from
                    // becoming 0. For example, 2048 of 5000 bytes gives 204800 / 5000 = 40.
                    val percentage = if (total > 0) (100 * uploaded / total).toInt() else 100
                    handler.post { listener.onProgressUpdate(percentage) }
                    read = input.read(buffer)
                }
            }
        } catch (e: Exception) {
            handler.post { listener.onError() }
            throw e
        }
        handler.post { listener.onFinish() }
    }
}
