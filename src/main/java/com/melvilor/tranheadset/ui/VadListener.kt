/*
 * Exposes the TalkConvsAct screen to voice-activity detection code.
 */
package com.melvilor.tranheadset.ui

/**
 * 自动模式的语音检测监听，VadSideRunnable 通过它找到界面
 */
interface VadListener {
    val act: TalkConvsAct
}
