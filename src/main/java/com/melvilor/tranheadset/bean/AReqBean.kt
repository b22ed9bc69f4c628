package com.melvilor.tranheadset.bean

/**
 * 绑定服务的返回：code 为 200 时 data 为本次会话码
 */
class AReqBean(var code: Int = 0, var message: String = "", var data: String = "")
