package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Clears the captcha error and loads a new captcha image for the stored student number.
internal suspend fun refreshCaptcha(
    context: Context,
    captchaErrorState: MutableState<String?>,
    captchaStudentState: MutableState<String>,
    captchaImageState: MutableState<String?>
) {
    // Cleared before fetching, so an old captcha error is not shown next to the new image.
    captchaErrorState.value = null
    val image = withContext(Dispatchers.IO) {
        WhistleAuth.fetchCaptcha(context, captchaStudentState.value)
    }
    // A blank result keeps the previous image rather than showing an empty one.
    if (image.isNotBlank()) captchaImageState.value = image
}
