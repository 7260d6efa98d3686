/*
 * Plays a media file or shows a remote image full screen, chosen by the boolean "isLocal" extra. A
 * local file is looked up by its "fileName" extra inside MESSAGING_FILES_LOCATION and played in
 * mp_videoView with a MediaController. If that file is missing, the screen closes at once. A
 * remote "url" is loaded into mp_isSong by Glide, and tapping the image closes the screen.
 * Playback pauses and resumes with the activity lifecycle.
 */
package ir.cyleto.samteacher

import android.os.Bundle
import android.view.View
import android.widget.MediaController

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.models.MESSAGING_FILES_LOCATION

import kotlinx.android.synthetic.main.media_player_layout.*

import java.io.File

class MediaPlayerActivity : AppCompatActivity() {
    lateinit var file: File
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_player_layout)
        // When the extra is absent, the screen defaults to local playback.
        if (intent.getBooleanExtra("isLocal", true)) {
            val fileName = intent.getStringExtra("fileName")
            file = File("$MESSAGING_FILES_LOCATION/$fileName")
            if (file.exists()) {
                val mediaController = MediaController(this)
                // Only an exact, lowercase "3gpp" extension shows mp_isSong over the video.
                if (file.extension == "3gpp")
                    mp_isSong.visibility = View.VISIBLE

                mediaController.setAnchorView(mp_videoView);
                mp_videoView.setMediaController(mediaController)
                mp_videoView.setVideoPath(file.getPath())
                mp_videoView.requestFocus()
                mp_videoView.start()
            } else
                finish()
        }
        else {
            val url = intent.getStringExtra("url")
            mp_isSong.visibility = View.VISIBLE

            Glide.with(this).load(url).
                    fitCenter().placeholder(R.drawable.image_gray).
                    into(mp_isSong)
            mp_isSong.setOnClickListener {
                finish()
            }
        }
        // This is set after either branch, so finishing playback always closes the screen.
        mp_videoView.setOnCompletionListener {finish()}
    }

    override fun onPause() {
        super.onPause()
        // Stops playback while the activity is in the background; onResume continues it.
        mp_videoView.pause()
    }

    override fun onResume() {
        super.onResume()
        mp_videoView.resume()
    }
}
