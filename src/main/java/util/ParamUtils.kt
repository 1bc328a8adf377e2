package util

class ParamUtils {
    companion object INSTANCE {
        fun valueOrEmpty(value: String?): String = value ?: ""

        fun toParam(key: String, value: String?): String = "$key=$value&"
    }
}
