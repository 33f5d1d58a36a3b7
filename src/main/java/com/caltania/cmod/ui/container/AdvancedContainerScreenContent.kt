/*
 * Renders the advanced container settings by reading a tab index and showing one of four pages.
 * Each page gets current values from the shared Compose state holders, plus callbacks that write
 * edits straight back into those holders. The states are read during composition, so any write
 * from a callback recomposes the page with the new value. On the startup and input page three
 * flags are coupled: turning exclusive mode off forces both XInput and DInput on, and while
 * exclusive mode is on the callbacks keep at most one of the two enabled.
 */
package com.caltania.cmod.ui.container

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Takes every state holder from the caller and keeps no state of its own, so all edits land in the
 * caller's lists, map and states.
 */
internal class AdvancedContainerScreenContent(
    private val envRows: SnapshotStateList<AdvancedEnvEntry>,
    private val components: SnapshotStateMap<String, Int>,
    private val cpu64: SnapshotStateList<Boolean>,
    private val cpu32: SnapshotStateList<Boolean>,
    private val tabState: MutableIntState,
    private val builtinDecoderState: MutableState<String>,
    private val softwareDecodingState: MutableState<Boolean>,
    private val startupState: MutableIntState,
    private val exclusiveState: MutableState<Boolean>,
    private val xinputState: MutableState<Boolean>,
    private val dinputState: MutableState<Boolean>,
    private val syncCpuState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Indexes 0 to 2 pick their own pages; any other value, such as 3 or -1, falls through to
        // the CPU page.
        when (tabState.intValue) {
            0 -> AdvancedEnvironmentPage(envRows)
            1 ->
                AdvancedComponentsPage(
                    components = components,
                    builtinDecoder = builtinDecoderState.value,
                    softwareDecoding = softwareDecodingState.value,
                    onBuiltinDecoderChange = { builtinDecoderState.value = it },
                    onSoftwareDecodingChange = { softwareDecodingState.value = it },
                )
            2 ->
                AdvancedStartupInputPage(
                    startupIndex = startupState.intValue,
                    onStartupChange = { startupState.intValue = it },
                    exclusive = exclusiveState.value,
                    onExclusiveChange = {
                        exclusiveState.value = it
                        if (!it) {
                            xinputState.value = true
                            dinputState.value = true
                        } else if (xinputState.value && dinputState.value) {
                            // Entering exclusive mode with both inputs on keeps XInput and drops
                            // DInput; in any other case both flags are left unchanged.
                            dinputState.value = false
                        }
                    },
                    xinput = xinputState.value,
                    onXinputChange = {
                        xinputState.value = it
                        if (exclusiveState.value && it && dinputState.value) dinputState.value = false
                    },
                    dinput = dinputState.value,
                    onDinputChange = {
                        dinputState.value = it
                        if (exclusiveState.value && it && xinputState.value) xinputState.value = false
                    },
                )
            else ->
                AdvancedCpuPage(
                    syncCpuTopology = syncCpuState.value,
                    onSyncCpuTopologyChange = { syncCpuState.value = it },
                    cpu64 = cpu64,
                    cpu32 = cpu32,
                )
        }
    }
}
