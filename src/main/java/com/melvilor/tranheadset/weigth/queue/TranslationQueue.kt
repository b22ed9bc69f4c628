/*
 * A FIFO of byte arrays. add, clear and get lock the instance, while size, isNull and
 * checkSizePage read without the lock.
 */
package com.melvilor.tranheadset.weigth.queue

import java.util.LinkedList

open class TranslationQueue {

    var list = LinkedList<ByteArray>()

    val size: Int
        get() = list.size

    @Synchronized
    fun clear() = list.clear()

    @Synchronized
    fun add(datas: ArrayList<ByteArray>) {
        for (item in datas) {
            list.add(item)
        }
    }

    @Synchronized
    fun add(data: ByteArray) {
        list.add(data)
    }

    @Synchronized
    fun get(): ByteArray {
        return list.removeFirst()
    }

    fun isNull(): Boolean {
        return list.isEmpty()
    }

    /**
     * Integer division, so a 250-byte entry gives 6.
     */
    fun checkSizePage(index: Int): Int {
        return list[index].size / 40
    }
}
