package com.sellevex.idutmaterial.data

/** 各 Activity 实现它，把当前页面关键状态作为一段文字交给诊断系统。 */
interface Diagnosable {
    /**
     * Return null to leave out the page section. The text is appended as is, so end it with a
     * newline to keep a blank line before the events.
     */
    fun diagBlock(): String?
}
