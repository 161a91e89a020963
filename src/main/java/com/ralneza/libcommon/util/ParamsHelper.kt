/*
 * Serialises a parameter map with Gson into a UTF-8 application/json request body.
 */
package com.ralneza.libcommon.util

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object ParamsHelper {

    /**
     * 参数转为 JSON 请求体
     */
    fun addJsonParams(params: Map<String, Any>): RequestBody =
        Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())
}
