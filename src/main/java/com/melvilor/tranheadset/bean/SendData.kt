/*
 * Holds one audio chunk with its index, time tag and last flag.
 */
package com.melvilor.tranheadset.bean

class SendData(byteArray: ByteArray, index: Long, tagTime: Long, isLast: Boolean) {
    var byteArray = byteArray
    var index : Long = index
    var tagTime : Long = tagTime
    var isLast : Boolean = isLast

    /**
     * Empty form: a zero-length array, index -1, tagTime 0, not last.
     */
    constructor() : this(ByteArray(0), -1L, 0, false)

    constructor(byteArray: ByteArray, index: Long, tagTime: Long) : this(byteArray, index, tagTime, false)
}
