package ir.cyleto.samteacher.models

class ClassRoom {
    var Sc_ID: Int = 0
    var Cl_ID: Int = 0
    var Sc_Name = ""
    var Cl_Name = ""
    var hasOnline = 0

    constructor()

    /**
     * The parameter order is school ID, school name, class ID, class name, which differs from the
     * field order.
     */
    constructor(_Sc_ID: Int, _Sc_Name: String, _Cl_ID: Int, _Cl_Name: String, _hasOnline: Int) {

        Sc_ID = _Sc_ID
        Sc_Name = _Sc_Name
        Cl_ID = _Cl_ID
        Cl_Name = _Cl_Name
        hasOnline = _hasOnline

    }
}
