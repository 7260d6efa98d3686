/*
 * Plays a frame animation held in a drawable resource whenever its image view is tapped.
 */
package ir.cyleto.samteacher

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class test : AppCompatActivity() {

    private lateinit var rocketAnimation: AnimationDrawable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // Using XML
        val rocketImage: ImageView = findViewById(R.id.klmh)
        rocketImage.setBackgroundResource(R.drawable.voiceanim)
        // The cast needs voiceanim to inflate to an AnimationDrawable, or it throws
        // ClassCastException.
        rocketAnimation = rocketImage.background as AnimationDrawable



        // Controlling Animation
        findViewById<ImageView>(R.id.klmh).setOnClickListener {
            // The animation starts only on a tap, not when the screen opens.
            rocketAnimation.start()
        }
    }
}
