/*
 * Lays out the captcha dialog body: a title and student number, then the captcha image or a
 * fallback hint, a filtered code field, an optional error line, and a row with refresh and confirm
 * buttons. Each instance holds one snapshot of its inputs. The only shared mutable value is
 * codeState, which CaptchaCodeFilter writes on every edit and CaptchaConfirmClick reads on click.
 * Confirm passes the current code to onConfirm and refresh calls onRefresh. Both buttons are
 * disabled while loading.
 */
package com.sellevex.idutmaterial.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class CaptchaDialogContent : @Composable () -> Unit {
    private val studentNumber: String
    /**
     * When null, a text hint telling the user to tap the refresh button is shown instead of the
     * image.
     */
    private val bitmap: Bitmap?
    private val codeState: MutableState<String>
    /**
     * When null, the error line is left out entirely.
     */
    private val error: String?
    private val onRefresh: () -> Unit
    /**
     * When true, both buttons are disabled and the confirm label shows a spinner.
     */
    private val loading: Boolean
    private val onConfirm: (String) -> Unit

    constructor(
        studentNumber: String,
        bitmap: Bitmap?,
        codeState: MutableState<String>,
        error: String?,
        onRefresh: () -> Unit,
        loading: Boolean,
        onConfirm: (String) -> Unit,
    ) {
        this.studentNumber = studentNumber
        this.bitmap = bitmap
        this.codeState = codeState
        this.error = error
        this.onRefresh = onRefresh
        this.loading = loading
        this.onConfirm = onConfirm
    }

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "输入图片验证码",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "学号 $studentNumber",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // bitmap is a private val, so it smart-casts to non-null inside this branch.
            if (bitmap != null) {
                // The height is fixed at 88dp and Fit scaling keeps the whole image visible at any
                // dialog width, leaving empty space rather than cropping.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "验证码",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(88.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text("验证码图片加载失败，请点「换一张」")
            }
            // Each recomposition creates a new filter, but every one of them writes the same
            // codeState. The field therefore only ever shows filtered text.
            OutlinedTextField(
                value = codeState.value,
                onValueChange = CaptchaCodeFilter(codeState),
                label = LoginScreenStaticContent.CaptchaLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                modifier = Modifier.fillMaxWidth(),
            )
            if (error != null) {
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Like confirm, this is disabled while loading. Its label comes from
                // LoginScreenStaticContent.
                TextButton(
                    onClick = onRefresh,
                    enabled = !loading,
                    content = LoginScreenStaticContent.NewCaptchaLabel,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Confirm becomes enabled only when the code has exactly 4 characters, which is
                // the filter's maximum. For example, "ab1" keeps it disabled and "ab12" enables it
                // unless loading is true.
                Button(
                    onClick = CaptchaConfirmClick(onConfirm, codeState),
                    enabled = codeState.value.length == 4 && !loading,
                    content = { CaptchaButtonLabel(loading)(this) },
                )
            }
        }
    }
}
