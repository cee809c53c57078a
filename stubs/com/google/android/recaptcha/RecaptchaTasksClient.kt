// Stand-in for the reCAPTCHA Enterprise client of one site key.
package com.google.android.recaptcha

class RecaptchaTasksClient(val siteKey: String)
