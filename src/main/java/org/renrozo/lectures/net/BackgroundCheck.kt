package org.renrozo.lectures.net

/** Request tag for background checks: Api's interceptor never drops the session on their 401. */
object BackgroundCheck
