/*
 * Bare activity that only sets public_layout as its content, with no further logic.
 */
package ir.cyleto.samteacher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class StDicipline_Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)

    }
}
