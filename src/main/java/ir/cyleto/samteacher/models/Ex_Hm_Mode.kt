/*
 * Lists three modes: exam, homework and discipline.
 */
package ir.cyleto.samteacher.models

enum class Ex_Hm_Mode {
    EXAM,
    HOMEWORK,
    DISCIPLINE
}
