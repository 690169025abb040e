/*
 * Failure for a non-2xx status, keeping the code and full body; the message shows only 200
 * characters.
 */
package com.syvefen.tchitchi.net

import java.io.IOException

class HttpException(val code: Int, val body: String) : IOException("HTTP $code: ${body.take(200)}")
