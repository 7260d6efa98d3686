// Stand-in for com.nbsp.materialfilepicker.ui.FilePickerActivity (library MaterialFilePicker, not served by
// any registry). A plain ListView over the external storage directory: folders open, files whose names
// match the filter pattern are listed, and a tapped file ends the activity with RESULT_OK and its
// absolute path in the extra "result_file_path".
package com.nbsp.materialfilepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import java.util.regex.Pattern

class FilePickerActivity : Activity() {

    private lateinit var start: File
    private lateinit var current: File
    private var filter: Pattern? = null
    private lateinit var list: ListView
    private var entries = listOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filter = intent.getStringExtra(ARG_FILTER)?.let { Pattern.compile(it) }
        intent.getStringExtra(ARG_TITLE)?.let { title = it }
        start = Environment.getExternalStorageDirectory()
        current = start
        list = ListView(this)
        list.setOnItemClickListener { _, _, position, _ ->
            val f = entries[position]
            if (f.isDirectory) {
                show(f)
            } else {
                setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, f.absolutePath))
                finish()
            }
        }
        setContentView(list)
        show(current)
    }

    private fun show(dir: File) {
        current = dir
        val files = dir.listFiles()?.toList() ?: listOf()
        entries = files.filter { it.isDirectory || filter == null || filter!!.matcher(it.name).matches() }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            entries.map { if (it.isDirectory) it.name + "/" else it.name })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (current != start && current.parentFile != null) show(current.parentFile!!)
        else super.onBackPressed()
    }

    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
        const val ARG_FILTER = "arg_filter"
        const val ARG_TITLE = "arg_title"
        const val DEFAULT_REQUEST_CODE = 1
    }
}
