package com.melvilor.tranheadset.weigth

class TranConstants {

    /**
     * PHONE and NONE are sides besides the left and right earpieces.
     */
    enum class TALK_BLE_SIDE {
        LEFT, RIGHT, PHONE, NONE
    }

    enum class TALK_TYPE {
        CONVS_AUTO, CONVS_HAND, QUES, HIS
    }
}
