/*
 * Bundles everything a login attempt needs into a no-argument click handler. On each click, all of
 * it is forwarded unchanged to submitLogin.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState objects themselves are held, not their values. As a result, whatever
 * submitLogin reads from them reflects the student number and password entered at click time, not
 * when this handler was built.
 */
internal class LoginScreenSubmitClick(
    private val scope: CoroutineScope,
    private val studentNumberState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val captchaImageState: MutableState<String?>,
    private val captchaErrorState: MutableState<String?>,
    private val captchaStudentState: MutableState<String>
) : Function0<Unit> {
    /**
     * The coroutine scope, context and onSuccess callback are passed through as given, so
     * submitLogin decides where its work runs and when success is reported.
     */
    override fun invoke() {
        submitLogin(
            scope = scope,
            studentNumberState = studentNumberState,
            passwordState = passwordState,
            errorState = errorState,
            loadingState = loadingState,
            context = context,
            onSuccess = onSuccess,
            captchaImageState = captchaImageState,
            captchaErrorState = captchaErrorState,
            captchaStudentState = captchaStudentState
        )
    }
}
