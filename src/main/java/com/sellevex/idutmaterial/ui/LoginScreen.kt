package com.sellevex.idutmaterial.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 学号密码登录页：密码登录、统一身份认证入口，服务端要求时弹出图片验证码。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onBack: () -> Unit, onSsoLogin: () -> Unit, onSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val studentNumberState = remember(calculation = LoginScreenStudentNumberState)
    val passwordState = remember { mutableStateOf("") }
    val passwordVisibleState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // A non-null image (blank when it failed to load) keeps the captcha dialog open.
    val captchaImageState = remember { mutableStateOf<String?>(null) }
    val captchaErrorState = remember { mutableStateOf<String?>(null) }
    val captchaStudentState = remember { mutableStateOf("") }
    val submit = LoginScreenSubmitClick(
        scope, studentNumberState, passwordState, errorState, loadingState, context, onSuccess,
        captchaImageState, captchaErrorState, captchaStudentState,
    )

    Scaffold(
        topBar = { TopAppBar(title = text("账号登录"), navigationIcon = { LoginScreenBackButton(onBack)() }) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("使用学号和校园服务密码登录", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = studentNumberState.value,
                onValueChange = StudentNumberTrimmer(studentNumberState),
                label = text("学号"),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = passwordState.value,
                onValueChange = LoginScreenPasswordChange(passwordState),
                label = text("密码"),
                singleLine = true,
                visualTransformation = if (passwordVisibleState.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { LoginScreenVisibilityButton(passwordVisibleState).Content() },
                modifier = Modifier.fillMaxWidth(),
            )
            errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = submit, enabled = !loadingState.value, modifier = Modifier.fillMaxWidth()) {
                LoginScreenButtonLabel(loadingState).Content(this)
            }
            OutlinedButton(onClick = onSsoLogin, modifier = Modifier.fillMaxWidth(), content = rowText("统一身份认证"))
        }
    }

    val image = captchaImageState.value
    if (image != null) {
        // A new image starts with an empty code field.
        val codeState = remember(image) { mutableStateOf("") }
        val bitmap = remember(image) {
            runCatching { Base64.decode(image, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
        }
        Dialog(onDismissRequest = { if (!loadingState.value) captchaImageState.value = null }) {
            Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
                CaptchaDialogContent(
                    studentNumber = captchaStudentState.value,
                    bitmap = bitmap,
                    codeState = codeState,
                    error = captchaErrorState.value,
                    onRefresh = { scope.launch { refreshCaptcha(context, captchaErrorState, captchaStudentState, captchaImageState) } },
                    loading = loadingState.value,
                    onConfirm = { code ->
                        submitLogin(
                            scope, studentNumberState, passwordState, errorState, loadingState, context, onSuccess,
                            captchaImageState, captchaErrorState, captchaStudentState, code,
                        )
                    },
                )()
            }
        }
    }
}

/**
 * Empty fields are refused before any request. With a captcha code, the login is for the student
 * number the captcha was issued to.
 */
internal fun submitLogin(
    scope: CoroutineScope,
    studentNumberState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    context: Context,
    onSuccess: () -> Unit,
    captchaImageState: MutableState<String?>,
    captchaErrorState: MutableState<String?>,
    captchaStudentState: MutableState<String>,
    code: String = "",
) {
    val student = if (code.isEmpty()) studentNumberState.value.trim() else captchaStudentState.value
    if (student.isEmpty() || passwordState.value.isEmpty()) {
        errorState.value = "请输入学号和密码"
        return
    }
    errorState.value = null
    loadingState.value = true
    scope.launch {
        when (val result = loginWithPassword(context, student, code, passwordState)) {
            is WhistleAuth.LoginResult.Success -> {
                captchaImageState.value = null
                onSuccess()
            }
            is WhistleAuth.LoginResult.NeedCaptcha -> if (captchaImageState.value != null) {
                // A wrong code: the server wants a new one, so the dialog shows a new image.
                refreshCaptcha(context, captchaErrorState, captchaStudentState, captchaImageState)
                captchaErrorState.value = result.message
            } else {
                captchaStudentState.value = student
                captchaErrorState.value = null
                captchaImageState.value = withContext(Dispatchers.IO) { fetchCaptchaImage(context, student) }
            }
            is WhistleAuth.LoginResult.Failure -> {
                captchaImageState.value = null
                errorState.value = result.message
            }
        }
        loadingState.value = false
    }
}

/**
 * The shared lambdas the login pieces name, made by the functions below.
 */
internal object LoginScreenStaticContent {
    val BackIcon: @Composable () -> Unit = icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    val CaptchaLabel: @Composable () -> Unit = text("验证码")
    val NewCaptchaLabel: @Composable RowScope.() -> Unit = rowText("换一张")
}

private fun icon(image: ImageVector, description: String): @Composable () -> Unit = { Icon(image, contentDescription = description) }

private fun text(value: String): @Composable () -> Unit = { Text(value) }

private fun rowText(value: String): @Composable RowScope.() -> Unit = { Text(value) }
