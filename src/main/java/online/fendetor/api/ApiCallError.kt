package online.fendetor.api

import java.io.IOException

/**
 * API call exception class
 */
class ApiCallError(msg: String?, val errorCode:Int = 0, val httpCode:Int = 0, e:IOException? = null) : IOException(msg, e)
