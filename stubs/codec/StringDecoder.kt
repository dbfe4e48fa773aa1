// Stand-in for the hidden-string decoder: it decodes nothing and gives an empty string.
package codec

object StringDecoder {
    fun decode(bytes: ByteArray, key: ByteArray): String = ""
}
