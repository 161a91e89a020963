package com.ralneza.libcommon.helper

/**
 * 后台返回码检查: 非成功码时抛出, 由调用方的 catch 处理
 */
fun responseCodeExceptionHandler(code: Int, msg: String?) {
    if (code != 200) throw IllegalStateException("code:$code msg:$msg")
}
