package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The settings screen's stateless pieces: the back arrow and the section headings between the
 * cards. Callers reach them the way compiled code does, through INSTANCE and the getters.
 */
object ComposableSingletonsSettingsScreenKt {
    val INSTANCE: ComposableSingletonsSettingsScreenKt get() = this

    private val lambda2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    private fun header(text: String): @Composable LazyItemScope.() -> Unit = {
        Text(
            text,
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    private val lambda3 = header("提醒")
    private val lambda4 = header("消息与后台")
    private val lambda5 = header("关于")
    private val lambda6 = header("调试")

    fun getLambda2() = lambda2
    fun getLambda3() = lambda3
    fun getLambda4() = lambda4
    fun getLambda5() = lambda5
    fun getLambda6() = lambda6
}
