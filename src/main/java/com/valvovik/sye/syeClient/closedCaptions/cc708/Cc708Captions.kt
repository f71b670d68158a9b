package com.valvovik.sye.syeClient.closedCaptions.cc708

import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionData
import org.json.JSONObject

/**
 * CEA-708 captions as the player reports them: {"windows":[{"width":W,"height":H,"rows":["..."]}]}.
 * A window's size is the video size it was laid out for.
 */
class Cc708Captions(jsonString: String) : CaptionData {
    class Cc708Window(val width: Int, val height: Int, private val rows: List<String>) {
        /**
         * @return the window's text, rows joined by line breaks
         */
        fun display(): String = rows.joinToString("\n")
    }

    val windows: List<Cc708Window>

    init {
        val source = JSONObject(jsonString).optJSONArray("windows")
        val parsed = mutableListOf<Cc708Window>()
        for (i in 0 until (source?.length() ?: 0)) {
            val window = source!!.getJSONObject(i)
            val rows = window.optJSONArray("rows")
            parsed.add(Cc708Window(window.optInt("width"), window.optInt("height"),
                List(rows?.length() ?: 0) { rows!!.getString(it) }))
        }
        windows = parsed
    }

    override fun getType(): CCType = CCType.DTVCC

    override val tokens: List<String>
        get() = windows.map { it.display() }
}
