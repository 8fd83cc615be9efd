/*
 * Provides the content of the captcha confirm button. A loading flag, fixed when the object is
 * built, picks between a small spinner with in-progress text and the plain action text.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 确认按钮的内容，加载中时显示进度图标
internal class CaptchaButtonLabel : @Composable (RowScope) -> Unit {
    /**
     * This is fixed for each instance, so a label only changes when a new one is built.
     * CaptchaDialogContent builds a new one each time it recomposes.
     */
    private val loading: Boolean

    constructor(loading: Boolean) {
        this.loading = loading
    }

    /**
     * The scope argument is unused. The children go straight into the caller's row.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        if (loading) {
            // The spinner is 18dp with a 2dp stroke so it fits beside the text inside the button.
            // It uses the onPrimary colour.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("验证中…")
        } else {
            Text("验证并登录")
        }
    }
}
