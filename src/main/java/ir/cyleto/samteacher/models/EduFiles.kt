/*
 * Plain holder for one educational file record's IDs, date, title and summary.
 */
package ir.cyleto.samteacher.models

class EduFiles {

    var EdF_ID = 0
    var Le_ID = 0
    var EdF_Date:String=""
    var Te_ID=""
    var EdF_Title=""
    var EdF_Summary=""
}
