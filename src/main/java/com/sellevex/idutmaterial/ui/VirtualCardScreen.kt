/*
 * Renders the virtual card payment screen for each VirtualCardUiState in a centred scaffold, and
 * sends every button to a callback from the caller. In Ready, ZXing turns the card's URL into a QR
 * bitmap, which is kept per URL while the countdown text redraws. The screen keeps no other state;
 * the owner of the state decides on refresh, login and payment.
 */
package com.sellevex.idutmaterial.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** 虚拟卡付款码：二维码、倒计时、支付结果与登录入口。 */
@Composable
fun VirtualCardScreen(
    state: VirtualCardUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onLogin: () -> Unit,
    onBalance: () -> Unit,
    onDone: () -> Unit,
) {
    CentredStateScaffold(
        title = "虚拟卡",
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    ) {
        when (state) {
            VirtualCardUiState.Loading -> {
                CircularProgressIndicator()
                Text("正在生成付款码…", style = MaterialTheme.typography.bodyMedium)
            }
            is VirtualCardUiState.Ready -> {
                // The line shows only when at least one value is non-null. Both present gives
                // "name · number"; one null gives only the other.
                listOfNotNull(state.name, state.studentNumber).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), style = MaterialTheme.typography.titleMedium)
                }
                // The code is drawn again only when the card changes, not on every countdown tick.
                val qr = remember(state.card.url) { qrImage(state.card.url) }
                // The 512-pixel bitmap from qrImage is scaled to 260dp.
                Image(qr, contentDescription = "付款码", modifier = Modifier.size(260.dp))
                Text("${state.remainingSeconds} 秒后自动刷新", style = MaterialTheme.typography.bodyMedium)
                // Refresh uses onRetry, the same callback as the failure state's retry button.
                OutlinedButton(onClick = onRetry) { Text("刷新付款码") }
                OutlinedButton(onClick = onBalance) { Text("查看余额") }
            }
            is VirtualCardUiState.NeedLogin -> {
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onLogin) { Text("去登录") }
            }
            is VirtualCardUiState.Failure -> {
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onRetry) { Text("重试") }
            }
            is VirtualCardUiState.Paid -> {
                Text(state.title, style = MaterialTheme.typography.headlineSmall)
                // A Paid state without a description shows just the title and the done button.
                state.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Button(onClick = onDone) { Text("完成") }
            }
        }
    }
}

/**
 * Encodes text as a size-by-size QR code with a one-module quiet zone, then copies it into an ARGB
 * bitmap.
 */
private fun qrImage(text: String, size: Int = 512): ImageBitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are row-major: index i is column i % size and row i / size. For size 512, index 513
    // is column 1, row 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}
