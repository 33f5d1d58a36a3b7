/*
 * Renders the controls editor's toolbar as a horizontally scrolling row: a drag handle, the
 * profile name, and buttons for add, delete, duplicate, undo, edit and colors. All state lives in
 * MutableState objects supplied by the caller, so the toolbar only reads and writes them. Add and
 * delete wrap the canvas call between history.begin and history.commit, then bump localRevision so
 * anything reading it recomposes. The drag handle hands the screen bounds, toolbar width and drag
 * offsets to editorToolbarDragHandler.
 */
package com.caltania.cmod.ui.inputcontrols

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.widget.InputControlsView

internal class EditorToolbar(
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val history: EditorHistory,
    private val canvas: InputControlsView,
    private val toolbarWidth: MutableState<Int>,
    private val dragX: MutableState<Float>,
    private val dragY: MutableState<Float>,
    private val profile: ControlsProfile,
    private val localRevision: MutableIntState,
    private val selected: MutableState<ControlElement?>,
    private val colors: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val configuration = LocalConfiguration.current
        // Width is the screen width minus 16dp, capped at 460dp: a 360dp screen gives 344dp and a
        // 600dp screen gives 460dp. Buttons that don't fit scroll horizontally.
        Row(
            modifier = Modifier
                .width((configuration.screenWidthDp - 16).coerceAtMost(460).dp)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pointerInput keys restart the drag handler whenever the screen size or
            // toolbarWidth.value changes, so the handler always receives current values.
            Icon(
                Icons.Outlined.DragIndicator,
                uiStr(R.string.ui_move_toolbar),
                modifier = Modifier
                    .size(28.dp)
                    .pointerInput(screenWidth, screenHeight, toolbarWidth.value) {
                        editorToolbarDragHandler(screenWidth, screenHeight, toolbarWidth, dragX, dragY)
                    },
            )
            Column(
                Modifier.width(80.dp).padding(horizontal = 4.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Small caption above the active profile's name, which is drawn in the primary
                // color inside an 80dp column.
                Text(stringResource(R.string.profile), style = MaterialTheme.typography.labelSmall)
                Text(
                    profile.name,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The add happens inside one history step, and localRevision is bumped afterwards so
            // composables reading it recompose.
            IconButton(onClick = {
                history.begin()
                canvas.addElement()
                history.commit()
                localRevision.intValue++
            }) { Icon(addIcon(), null) }
            // Clears selected inside the same history step as the removal, before commit.
            IconButton(onClick = {
                history.begin()
                canvas.removeElement()
                selected.value = null
                history.commit()
                localRevision.intValue++
            }) { Icon(deleteIcon(), null) }
            // Duplicate calls history.duplicate alone, with no begin/commit pair in this handler.
            IconButton(onClick = {
                history.duplicate()
                localRevision.intValue++
            }) { Icon(duplicateIcon(), null) }
            // Disabled while history.canUndo is false. After undoing, it clears selected and bumps
            // localRevision.
            IconButton(
                onClick = {
                    history.undo()
                    selected.value = null
                    localRevision.intValue++
                },
                enabled = history.canUndo,
            ) { Icon(undoIcon(), null) }
            // Opens a history step, then copies canvas.selectedElement into selected.
            IconButton(onClick = { history.begin(); selected.value = canvas.selectedElement }) {
                Icon(editIcon(), null)
            }
            // Opens a history step, then sets colors to true.
            IconButton(onClick = { history.begin(); colors.value = true }) {
                Icon(colorsIcon(), null)
            }
        }
    }
}
