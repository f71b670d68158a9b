package com.valvovik.sye.syeClient.closedCaptions.cc608

import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionData
import org.json.JSONObject

/**
 * CEA-608 captions as the player reports them: {"rows":["...", ...]}, top to bottom.
 */
class Cc608Captions(jsonString: String) : CaptionData {
    override val tokens: List<String>

    init {
        val rows = JSONObject(jsonString).optJSONArray("rows")
        tokens = List(rows?.length() ?: 0) { rows!!.getString(it) }
    }

    override fun getType(): CCType = CCType.NTSCC
}
