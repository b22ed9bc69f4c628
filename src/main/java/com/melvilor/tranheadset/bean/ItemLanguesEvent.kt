/*
 * Carries a list position, a title and an isMy flag for one language item.
 */
package com.melvilor.tranheadset.bean

class ItemLanguesEvent(pos : Int, title: String, isMy : Boolean) {

    var pos : Int = pos

    var title: String = title

    var isMy: Boolean = isMy

}
