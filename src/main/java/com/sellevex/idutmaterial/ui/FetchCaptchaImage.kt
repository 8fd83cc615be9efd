/*
 * Loads a captcha image for a student number by delegating directly to WhistleAuth.fetchCaptcha.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import com.sellevex.idutmaterial.data.WhistleAuth

internal suspend fun fetchCaptchaImage(context: Context, student: String): String {
    return WhistleAuth.fetchCaptcha(context, student)
}
