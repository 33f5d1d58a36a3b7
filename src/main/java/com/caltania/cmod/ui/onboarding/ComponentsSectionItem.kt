/*
 * Draws the header of the onboarding components list: an optional title, a mode-dependent
 * description, the source picker, an optional local install progress card, the category picker and
 * an optional bundled runtime card. Category picks are written into the shared categoryState, so
 * the owner of that state sees the new choice. Install state arrives as plain values and State
 * holders fixed at construction.
 */
package com.caltania.cmod.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class ComponentsSectionItem(
    private val managerMode: Boolean,
    private val cb: OnboardingCallbacks,
    private val showLocalInstallProgress: Boolean,
    private val installingLabel: String,
    private val installingProgress: Int,
    private val categoryState: MutableState<String>,
    private val showBundled: Boolean,
    private val ready: androidx.compose.runtime.State<Boolean>,
    private val progress: androidx.compose.runtime.State<Int>,
    private val bundledInstalled: androidx.compose.runtime.State<Boolean>,
    private val bundledInUse: androidx.compose.runtime.State<Boolean>,
    private val installing: String?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Manager mode drops the title and also switches the description text below.
        if (!managerMode) {
            Text(
                uiStr(R.string.ui_choose_components),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // Trims the space above the first line so the description sits close to the heading.
        Text(
            if (managerMode) {
                uiStr(R.string.ui_install_and_manage_runtime_versions)
            } else {
                uiStr(R.string.ui_install_as_many_versions_as_you_want_at_l)
            },
            style = LocalTextStyle.current.copy(
                lineHeightStyle = LineHeightStyle(
                    LineHeightStyle.Alignment.Proportional,
                    LineHeightStyle.Trim.FirstLineTop,
                ),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        // Only the third argument does work here, calling onBrowseLocal; the first two are a fixed
        // false and an empty lambda.
        SourceSelector(false, {}, { cb.onBrowseLocal() })
        if (showLocalInstallProgress) {
            Spacer(Modifier.height(10.dp))
            InstallProgressCard(installingLabel, installingProgress)
        }
        Spacer(Modifier.height(12.dp))
        // Reads and writes the shared categoryState, so a pick here reaches the caller that owns
        // the state.
        CategorySelector(categoryState.value) { categoryState.value = it }
        if (showBundled) {
            Spacer(Modifier.height(10.dp))
            // ready and progress are passed as State holders rather than values, so the card reads
            // them itself; it shows as installing when the active id equals bundledRuntimeId.
            CoreComponentCard(
                ready = ready,
                progress = progress,
                installed = bundledInstalled.value,
                inUse = bundledInUse.value,
                isInstalling = installing == bundledRuntimeId,
                busy = installing != null,
                onInstall = cb::onInstallBundledRuntime,
                onRemove = cb::onRemoveBundledRuntime,
            )
        }
    }
}
