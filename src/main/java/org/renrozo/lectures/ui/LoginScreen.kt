package org.renrozo.lectures.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.R
import org.renrozo.lectures.i18n.tr
import org.renrozo.lectures.net.Api
import org.renrozo.lectures.recaptcha.RecaptchaClient

/**
 * Sign-in by e-mail: EMAIL asks for the address, CAPTCHA fetches a captcha token and requests the
 * login e-mail, CODE takes the 6-digit code from it. A successful verify saves the session inside
 * Api, and AppRoot then leaves this screen on its own; the magic link in the same e-mail is
 * handled by MainActivity and AppRoot, not here.
 */
@Composable
fun LoginScreen(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(LoginStep.EMAIL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var verifying by remember { mutableStateOf(false) }
    // The message under the form as a string key and its {msg}, so it is looked up in the UI
    // language when shown; a null key shows the server's own message as it is.
    var error by remember { mutableStateOf<Pair<String?, String>?>(null) }
    // The server URL can be changed before signing in; this draft is saved only by its button.
    var showServer by remember { mutableStateOf(false) }
    var baseUrl by remember { mutableStateOf(graph.settings.baseUrl) }

    // The whole request runs in this screen's scope, so leaving the screen cancels it.
    fun sendEmail() {
        val address = email.trim()
        if (address.isEmpty()) return
        error = null
        step = LoginStep.CAPTCHA
        scope.launch {
            val token = try {
                RecaptchaClient.token()
            } catch (e: Exception) {
                error = "login_captcha_error" to (e.message ?: "")
                step = LoginStep.EMAIL
                return@launch
            }
            when (val r = graph.api.requestLogin(address, token)) {
                Api.LoginResult.EmailSent -> { code = ""; step = LoginStep.CODE }
                Api.LoginResult.CaptchaRequired -> { error = "login_captcha_failed" to ""; step = LoginStep.EMAIL }
                is Api.LoginResult.RateLimited -> { error = null to r.message; step = LoginStep.EMAIL }
                is Api.LoginResult.Error -> { error = null to r.message; step = LoginStep.EMAIL }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(tr("login_subtitle"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        when (step) {
            LoginStep.EMAIL -> {
                OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("login_email")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(12.dp))
                Button(onClick = { sendEmail() }, modifier = Modifier.fillMaxWidth()) { Text(tr("login_send_email")) }
            }
            LoginStep.CAPTCHA -> {
                CircularProgressIndicator()
                Text(tr("login_checking_human"), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
            }
            LoginStep.CODE -> {
                Text(tr("login_sent_to"), style = MaterialTheme.typography.bodyMedium)
                Text(email.trim(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(12.dp))
                Text(tr("login_tap_or_code"), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = code, onValueChange = { code = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("login_code_label")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(12.dp))
                // Disabled while a verify is running, so one code is not sent twice.
                Button(onClick = {
                    verifying = true
                    error = null
                    scope.launch {
                        // Null covers a wrong or expired code and a network failure alike.
                        if (graph.api.verifyCode(email.trim(), code.trim()) == null) error = "login_invalid_code" to ""
                        verifying = false
                    }
                }, enabled = !verifying && code.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(tr("login_login")) }
                TextButton(onClick = { error = null; step = LoginStep.EMAIL }) { Text(tr("login_use_another")) }
            }
        }

        error?.let { (key, msg) ->
            Spacer(Modifier.height(12.dp))
            Text(if (key == null) msg else tr(key, "msg" to msg), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium)
        }

        // ---- Server URL (before signing in) ----
        if (step == LoginStep.EMAIL) {
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { showServer = !showServer }) { Text(tr("common_server")) }
            if (showServer) {
                OutlinedTextField(value = baseUrl, onValueChange = { baseUrl = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("common_base_url")) }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // SettingsStore trims the slashes; the field then shows the value as stored.
                Button(onClick = { graph.settings.baseUrl = baseUrl; baseUrl = graph.settings.baseUrl; showServer = false }) {
                    Text(tr("common_save"))
                }
            }
        }
    }
}
