package com.melvilor.tranheadset.recog.microsoft

import com.google.gson.annotations.SerializedName

/**
 * 短语音识别返回 {RecognitionStatus, DisplayText, Offset, Duration}
 */
class MSKBean {
    /**
     * Only DisplayText is mapped; Gson ignores the other fields.
     */
    @SerializedName("DisplayText")
    var displayText: String = ""
}
