// Stand-in for com.nbsp.materialfilepicker.MaterialFilePicker (library MaterialFilePicker, not served by
// any registry). Builder that starts ui.FilePickerActivity for result; the chosen file's absolute path
// comes back in the result extra FilePickerActivity.RESULT_FILE_PATH ("result_file_path").
package com.nbsp.materialfilepicker

import android.app.Activity
import android.content.Intent
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import java.util.regex.Pattern

class MaterialFilePicker {
    private var activity: Activity? = null
    private var requestCode = FilePickerActivity.DEFAULT_REQUEST_CODE
    private var filter: Pattern? = null
    private var title: String? = null

    fun withActivity(activity: Activity): MaterialFilePicker {
        this.activity = activity
        return this
    }

    fun withRequestCode(requestCode: Int): MaterialFilePicker {
        this.requestCode = requestCode
        return this
    }

    fun withFilter(pattern: Pattern): MaterialFilePicker {
        this.filter = pattern
        return this
    }

    fun withTitle(title: String): MaterialFilePicker {
        this.title = title
        return this
    }

    fun start() {
        val intent = Intent(activity!!, FilePickerActivity::class.java)
        filter?.let { intent.putExtra(FilePickerActivity.ARG_FILTER, it.pattern()) }
        title?.let { intent.putExtra(FilePickerActivity.ARG_TITLE, it) }
        activity!!.startActivityForResult(intent, requestCode)
    }
}
