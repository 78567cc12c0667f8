/*
 * Names the three login steps, declared as email, captcha and code.
 */
package org.renrozo.lectures.ui

internal enum class LoginStep { EMAIL, CAPTCHA, CODE }
