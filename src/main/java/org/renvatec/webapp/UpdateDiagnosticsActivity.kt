/*
 * Runs the update check with diagnostics and shows the outcome as text. The text starts with a
 * one-line header naming the result, with the remote version name and code when an update exists,
 * then a blank line and the full diagnostics dump.
 */
package org.renvatec.webapp

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class UpdateDiagnosticsActivity : AppCompatActivity() {

    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_diagnostics)
        text = findViewById(R.id.diagText)

        lifecycleScope.launch {
            // The result is destructured into the check outcome and its diagnostics record.
            val (res, diag) = UpdateManager.checkForUpdateWithDiagnostics(this@UpdateDiagnosticsActivity)
            val header = when (res) {
                is UpdateManager.CheckResult.UpdateAvailable -> "UPDATE AVAILABLE: ${res.remote.versionName} (${res.remote.versionCode})"
                is UpdateManager.CheckResult.NoUpdate -> "NO UPDATE"
                is UpdateManager.CheckResult.Error -> "ERROR: ${res.reason}"
            }
            text.text = "$header\n\n${diag.toPrettyText()}"
        }
    }
}
