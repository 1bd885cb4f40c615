/*
 * Shows a status screen while an update check runs, then routes the user. It goes to
 * UpdateInstallActivity when an update is available and to MainActivity otherwise, recording a
 * non-fatal report first when the check failed. Notification channels and permission are set up
 * before the check so that later update notifications can be posted.
 */
package org.renvatec.webapp

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private lateinit var splashStatus: TextView
    private lateinit var splashProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        splashStatus = findViewById(R.id.splashStatus)
        splashProgress = findViewById(R.id.splashProgress)

        // ensure channels & perms early
        NotificationUtil.ensureChannels(this)
        RuntimePerms.requestNotificationsIfNeeded(this)

        splashStatus.text = "Проверка обновлений…"

        // The check runs in lifecycleScope, so it is cancelled if the splash is destroyed before
        // it returns, and then no navigation happens.
        lifecycleScope.launch {
            val result = UpdateManager.checkForUpdate(this@SplashActivity)

            when (result) {
                is UpdateManager.CheckResult.UpdateAvailable -> {
                    // IMPORTANT:
                    // We do NOT auto-download/install here.
                    // We open the install screen instead.
                    startActivity(Intent(this@SplashActivity, UpdateInstallActivity::class.java))
                    // Each branch finishes the splash so that Back from the next screen leaves the
                    // app instead of returning here.
                    finish()
                }
                is UpdateManager.CheckResult.NoUpdate -> {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
                is UpdateManager.CheckResult.Error -> {
                    // Still go to app, but save report
                    ErrorReporter.nonFatal(this@SplashActivity, "update_check_failed", "${result.reason}\n${result.diagnostics.toPrettyText()}")
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }
}
