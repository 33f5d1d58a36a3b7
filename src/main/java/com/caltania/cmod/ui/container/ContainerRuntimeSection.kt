/*
 * Renders the "Runtime" settings group as a composable object that the runtime pane invokes like a
 * composable lambda. It shows a title, then on arm64 an emulator picker with FEXCore version and
 * preset rows, then Box64 (or WOWBox64) version and preset rows. Each row's handler writes the
 * choice into a MutableState this composable reads, which updates the row, and into the Container,
 * followed by saveData. Version rows appear only while the catalog state holds a value. Their
 * install actions go through installRuntime with the shared installing set, the revision counter
 * and the matching version handler.
 */
package com.caltania.cmod.ui.container

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.ui.settings.SettingChoice
import com.caltania.cmod.ui.settings.SettingInstallChoice
import com.caltania.cmod.ui.settings.SettingMappedChoice
import com.caltania.cmod.ui.settings.SettingsCatalog
import com.caltania.cmod.ui.settings.SettingsDivider
import kotlinx.coroutines.CoroutineScope

/** "Runtime" settings group of the container runtime pane. */
internal class ContainerRuntimeSection(
    private val arm64: Boolean,
    private val container: Container,
    private val fexPresets: Map<String, String>,
    private val boxPresets: Map<String, String>,
    private val emulator: MutableState<String>,
    private val catalog: State<SettingsCatalog?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val fexVersion: MutableState<String>,
    private val installing: MutableState<Set<String>>,
    private val revision: MutableState<Int>,
    private val fexPreset: MutableState<String>,
    private val boxVersion: MutableState<String>,
    private val boxPreset: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                Text(uiStr(R.string.ui_runtime), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                SettingsDivider()
                // Reading the catalog state here means this group recomposes when the catalog
                // arrives, so the version rows appear without other triggers.
                val cat = catalog.value
                if (arm64) {
                    // 32-bit emulator choice (FEXCore or WOWBox64), shown only on arm64; it decides
                    // whether the Box64 settings below appear.
                    val onEmulatorChoice = remember(container) {
                        // Keyed on container, so the same handler instance survives recompositions
                        // and is rebuilt only for a different container.
                        EmulatorChoiceHandler(emulator, container, fexVersion, scope, installing, context, revision)
                    }
                    SettingChoice(
                        uiStr(R.string.ui_32_bit_emulator),
                        emulator.value,
                        listOf(
                            "FEXCore",
                            "WOWBox64",
                        ),
                        onEmulatorChoice,
                    )
                    // While the catalog is null only the picker and preset rows render; the
                    // FEXCore version row waits for the catalog.
                    if (cat != null) {
                        val onFexVersion = remember(container) {
                            { given: String ->
                                fexVersion.value = given
                                // The setter runs before saveData so the save writes the new
                                // version.
                                container.setFEXCoreVersion(given)
                                container.saveData()
                            }
                        }
                        SettingsDivider()
                        // The install action is handed the version handler, which keeps install
                        // and selection tied to the same state and container.
                        val onFexInstall = remember(scope, context, container) {
                            { v: String ->
                                installRuntime(scope, installing, context, revision, "FEXCore", v, onFexVersion)
                            }
                        }
                        // The current installing set is passed in so the row can reflect which
                        // installs are in progress.
                        SettingInstallChoice(
                            uiStr(R.string.fexcore_version),
                            fexVersion.value,
                            cat.fex,
                            installing.value,
                            "FEXCore",
                            onFexInstall,
                            onFexVersion,
                        )
                    }
                    SettingsDivider()
                    val onFexPreset = remember(container) {
                        { given: String ->
                            fexPreset.value = given
                            container.setFEXCorePreset(given)
                            container.saveData()
                        }
                    }
                    // Preset options come from the fexPresets map given to the constructor; the
                    // chosen value is stored as given.
                    SettingMappedChoice(
                        uiStr(R.string.fexcore_preset),
                        fexPreset.value,
                        fexPresets,
                        onFexPreset,
                    )
                }
                // Box64 rows always show off arm64; on arm64 they show only while the emulator
                // state is "WOWBox64". For example, arm64 with "FEXCore" selected hides them.
                if (!arm64 || emulator.value == "WOWBox64") {
                    // One component name drives both the row label and the install type:
                    // "WOWBox64" on arm64, "Box64" otherwise.
                    val boxComp = if (arm64) "WOWBox64" else "Box64"
                    if (cat != null) {
                        // The version list follows the same split: cat.wow on arm64, cat.box
                        // elsewhere.
                        val versionCatalog = if (arm64) cat.wow else cat.box
                        SettingsDivider()
                        val onBoxVersion = remember(container) {
                            { given: String ->
                                boxVersion.value = given
                                container.setBox64Version(given)
                                container.saveData()
                            }
                        }
                        // boxComp is a key because the captured component name differs between
                        // arm64 and other devices.
                        val onBoxInstall = remember(scope, context, boxComp, container) {
                            { v: String ->
                                installRuntime(scope, installing, context, revision, boxComp, v, onBoxVersion)
                            }
                        }
                        SettingInstallChoice(
                            uiStr(R.string.ui_1_s_version, boxComp),
                            boxVersion.value,
                            versionCatalog,
                            installing.value,
                            boxComp,
                            onBoxInstall,
                            onBoxVersion,
                        )
                    }
                    SettingsDivider()
                    // As with the other handlers, the state update precedes the container setter
                    // and saveData.
                    val onBoxPreset = remember(container) {
                        { given: String ->
                            boxPreset.value = given
                            container.setBox64Preset(given)
                            container.saveData()
                        }
                    }
                    SettingMappedChoice(
                        uiStr(R.string.box64_preset),
                        boxPreset.value,
                        boxPresets,
                        onBoxPreset,
                    )
                }
    }
}
