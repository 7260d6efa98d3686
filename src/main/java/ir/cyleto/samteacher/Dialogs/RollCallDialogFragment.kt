package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.Absent

/**
 * A top-level list, so one instance is shared across the whole process.
 */
var absentsUN = arrayListOf<Absent>()
