/*
 * Labels what started a seek request, each with a string value.
 */
package com.amazon.tahoe.react.rothko

enum class VideoSeekType(val value: String) {
    FORWARD_TEN_SEC_BUTTON("ForwardTenSecsButton"),
    BACKWARD_TEN_SEC_BUTTON("BackwardTenSecsButton"),
    SEEK_BAR("SeekBar");
}
