/*
 * Plain holder pairing a school ID and name with a class ID and name. hasOnline is stored as an
 * Int flag.
 */
package ir.cyleto.samteacher.models

class ClassRoom {
    var sc_ID: Int = 0
    var cl_ID: Int = 0
    var sc_Name = ""
    var cl_Name = ""
    var hasOnline = 0

    constructor()

    constructor(_Sc_ID: Int, _Sc_Name: String, _Cl_ID: Int, _Cl_Name: String, _hasOnline: Int) {

        sc_ID = _Sc_ID
        sc_Name = _Sc_Name
        cl_ID = _Cl_ID
        cl_Name = _Cl_Name
        hasOnline = _hasOnline

    }
}
