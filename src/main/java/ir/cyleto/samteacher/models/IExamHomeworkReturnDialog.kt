/*
 * Callback for a dialog to report back a target tab index.
 */
package ir.cyleto.samteacher.models

public interface IExamHomeworkReturnDialog {
    fun onReturnDialog(targetTab : Int )
}
