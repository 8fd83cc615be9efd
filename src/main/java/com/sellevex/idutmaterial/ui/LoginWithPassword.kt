/*
 * Logs in with the given student number and captcha code, plus the password read from shared state
 * at the moment of the call.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.WhistleAuth

internal suspend fun loginWithPassword(
    context: Context,
    student: String,
    code: String,
    passwordState: MutableState<String>
): WhistleAuth.LoginResult {
    return WhistleAuth.login(context, student, passwordState.value, code)
}
