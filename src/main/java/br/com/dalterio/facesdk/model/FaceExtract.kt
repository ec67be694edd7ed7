/*
 * Pairs a status code with an optional template byte array, comparing, hashing and printing the
 * array by its contents.
 */
package br.com.dalterio.facesdk.model

class FaceExtract(val status: Int, val template: ByteArray?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FaceExtract

        if (status != other.status) return false
        // Two null templates count as equal; a null template never equals a non-null one.
        if (!template.contentEquals(other.template)) return false

        return true
    }

    override fun hashCode() = 31 * status + template.contentHashCode()

    override fun toString() =
        "FaceExtract(status=$status, template=${template.contentToString()})"

}
