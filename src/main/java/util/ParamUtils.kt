/*
 * Turns null into empty text and formats one key=value& query pair.
 */
package util

object ParamUtils {
    fun valueOrEmpty(value: String?): String = value ?: ""

    fun toParam(key: String, value: String?): String = "$key=$value&"
}
