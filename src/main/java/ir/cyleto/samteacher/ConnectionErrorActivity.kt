/*
 * Error screen whose retry button simply finishes it, returning to the screen underneath. The back
 * key instead closes every activity in the task.
 */
package ir.cyleto.samteacher

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class ConnectionErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connection_error_layout);

        findViewById<Button>(R.id.cer_try).setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }
}
