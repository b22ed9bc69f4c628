/*
 * Holds one log entry as a mutable tag and message pair.
 */
package com.melvilor.basemodel.bean

class LogBean(var tag:String, var msg:String) {
}
