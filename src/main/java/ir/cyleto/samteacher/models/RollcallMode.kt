/*
 * Enumerates six modes by name alone, with no extra data on each constant.
 */
package ir.cyleto.samteacher.models

enum class RollcallMode{
    ROLLCALL,
    ABSENTLIST,
    HOMEWORKVISIT,
    EXAM,
    SCORELIST,
    SELECTSTUDENTS
}
