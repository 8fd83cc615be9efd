/*
 * Exposes the login state as a StateFlow that stays false until refresh reads the current status
 * from AuthManager.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 登录状态变更总线。调用 [refresh] 会按当前登录状态更新 [state]。 */
object LoginBus {
    private val _state = MutableStateFlow(false)
    val state: StateFlow<Boolean> = _state

    fun refresh(context: Context) {
        _state.value = AuthManager.isLoggedIn(context)
    }
}
