/*
 * Holds upgrade state: a started flag, an integer progress and the file, which is null until set.
 */
package com.melvilor.tranheadset.bean

import java.io.File

/**
 * 升级文件操作类
 */
class BleUpZipBean {
    var start:Boolean = false

    var process:Int = 0

    var file : File? = null
}
