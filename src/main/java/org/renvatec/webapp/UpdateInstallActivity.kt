/*
 * Decides on opening whether an update screen is needed at all: UpdateManager checks the manifest,
 * and an absent, failed or snoozed update goes straight to MainActivity. Otherwise the manifest is
 * kept in remote, which both buttons read, so until the check finishes install does nothing and
 * skip snoozes nothing. Install reuses the APK in UpdateStore when its versionCode matches, else
 * downloads it, marks the version pending in UpdateGate and hands a FileProvider URI to the system
 * installer. onResume refreshes the unknown-sources hint each time the screen comes back.
 */
package org.renvatec.webapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * Install screen, opened with no extras by SplashActivity and by the update-ready notification. It
 * checks the manifest again, then installs the stored or a freshly downloaded APK, or lets the user
 * skip that version for 24 h.
 */
class UpdateInstallActivity : AppCompatActivity() {

    private lateinit var updateTitle: TextView
    private lateinit var updateStatus: TextView
    private lateinit var updateHint: TextView
    private lateinit var updateProgress: ProgressBar
    private lateinit var btnInstall: Button
    private lateinit var btnSkip: Button
    private lateinit var btnAllow: Button

    private val gate by lazy { UpdateGate(this) }
    /**
     * Null until the check finds an update that is not snoozed; install() and the skip button both
     * depend on it.
     */
    private var remote: UpdateManager.RemoteManifest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_install)

        updateTitle = findViewById(R.id.updateTitle)
        updateStatus = findViewById(R.id.updateStatus)
        updateHint = findViewById(R.id.updateHint)
        updateProgress = findViewById(R.id.updateProgress)
        btnInstall = findViewById(R.id.btnInstall)
        btnSkip = findViewById(R.id.btnSkip)
        btnAllow = findViewById(R.id.btnAllow)

        updateTitle.text = "Обновление"
        updateStatus.text = "Проверка обновлений…"
        // Stays disabled until the check sets remote, so a tap cannot reach install() before there
        // is something to install.
        btnInstall.isEnabled = false
        btnInstall.setOnClickListener { install() }
        btnSkip.setOnClickListener {
            // Skip works even before the check ends; then nothing is snoozed and the app just
            // opens.
            remote?.let { gate.snooze(it.versionCode) }
            openMain()
        }
        btnAllow.setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        }

        lifecycleScope.launch {
            val result = UpdateManager.checkForUpdate(this@UpdateInstallActivity)
            // No update, a failed check or a snoozed version all go on into the app.
            if (result !is UpdateManager.CheckResult.UpdateAvailable || gate.isSnoozed(result.remote.versionCode)) {
                openMain()
                return@launch
            }
            val r = result.remote
            remote = r
            updateTitle.text = "Доступно обновление ${r.versionName}"
            // A pending mark for this version means an earlier tap already handed it to the
            // installer, and the text reports that instead of the plain version.
            updateStatus.text = if (gate.isPendingInstall(r.versionCode)) {
                "Установка версии ${r.versionName} (${r.versionCode}) уже запущена"
            } else {
                "Версия ${r.versionName} (${r.versionCode})"
            }
            btnInstall.isEnabled = true
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may come back from the "install unknown apps" setting.
        val allowed = packageManager.canRequestPackageInstalls()
        btnAllow.visibility = if (allowed) View.GONE else View.VISIBLE
        updateHint.text = if (allowed) "" else "Разрешите установку из этого источника"
    }

    private fun install() {
        val r = remote ?: return
        btnInstall.isEnabled = false
        lifecycleScope.launch {
            val store = UpdateStore(this@UpdateInstallActivity)
            // getDownloadedApk returns null for any other stored version, so a file from an older
            // update is never installed here.
            var apk = store.getDownloadedApk(r.versionCode)
            if (apk == null) {
                updateStatus.text = "Загрузка…"
                updateProgress.visibility = View.VISIBLE
                // The download runs without a notification; the progress bar shows it while it
                // lasts, and on failure apk stays null.
                if (UpdateManager.downloadAndStore(this@UpdateInstallActivity, r, showNotification = false)) {
                    // Read back from the store, since the download call only reports success.
                    apk = store.getDownloadedApk(r.versionCode)
                }
                updateProgress.visibility = View.GONE
            }
            if (apk == null) {
                updateStatus.text = "Не удалось загрузить обновление"
                btnInstall.isEnabled = true
                return@launch
            }
            // The authority must match a FileProvider configured for this package; getUriForFile
            // throws when the authority or file path is not covered.
            val uri = FileProvider.getUriForFile(this@UpdateInstallActivity, "$packageName.fileprovider", apk)
            // Marked before the installer opens, so a later opening of this screen reports the
            // install as already started.
            gate.setPendingInstall(r.versionCode)
            updateStatus.text = "Установка…"
            // Re-enabled, so a second tap starts the installer again with the same stored file.
            btnInstall.isEnabled = true
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    private fun openMain() {
        // finish() removes this screen, so Back from MainActivity does not return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
