// Stand-in for Google's reCAPTCHA client, whose token the login request carries
// (captcha_type "recaptcha"). The real client needs Google's sign-in service, which can't be had
// here, so this plain one is compiled into the app instead (pom: stubs/recaptcha is a source
// root). It has only the call LoginScreen makes. The server replacement accepts any non-empty
// token and refuses a login without one.
package org.renrozo.lectures.recaptcha

import java.util.UUID

object RecaptchaClient {
    /**
     * A token proving the user is human, for POST /api/auth/login. A client error is thrown, and
     * LoginScreen shows its message. The stand-in just makes a random non-empty token.
     */
    suspend fun token(): String = UUID.randomUUID().toString()
}
