/*
 * Shared keys and codes: enums for the talking side and talk mode, VOD progress codes 1, 2 and 5,
 * and Intent extra keys.
 */
package com.melvilor.tranheadset.weigth

class TranConstants {

    enum class TALK_BLE_SIDE {
        LEFT, RIGHT, PHONE, NONE
    }

    enum class TALK_TYPE {
        CONVS_AUTO, CONVS_HAND, QUES, HIS
    }
}

val VOD_START = 1
val VOD_ING = 2
val VOD_END = 5

val INTENT_BLE_LEFT = "BLE_LEFT"
val INTENT_BLE_RIGHT = "BLE_RIGHT"

//SELECT LAGUES
val INTENT_LAGUES_1 = "INTENT_LAGUES_1"
val INTENT_LAGUES_2 = "INTENT_LAGUES_2"

// QUESTION_MANAGER
val INTENT_IS_QUES = "INTENT_IS_QUES"
val INTENT_QUES_LEFT = "INTENT_QUES_LEFT"

//HIS_MANAGER
val INTENT_HIS = "INTENT_HIS"
