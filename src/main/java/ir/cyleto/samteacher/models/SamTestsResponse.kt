package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SamTestsResponse {
    /**
     * A missing "tests" key leaves an empty list rather than null.
     */
    @SerializedName("tests")
    var testsList:ArrayList<SamTest> = arrayListOf()
}
