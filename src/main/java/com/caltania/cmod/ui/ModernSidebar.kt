/*
 * Turns the legacy Android View panels held by ModernSidebarController into a Compose sidebar: a
 * narrow icon rail on the left and, on the right, the panel for whichever section id the
 * controller has selected. The rail and panel both read controller.selected and
 * controller.revision, and every edit goes back into the original View (checked state, selection,
 * progress, click) before controller.refresh is called. LegacyFields walks a panel's View tree and
 * maps each widget type to a Compose control. Some Views are not redrawn but moved into an
 * AndroidView by NativeBlock. HudCheckboxGrid, FullscreenModeSelector and RuntimeStatusCard build
 * the special-case blocks.
 */
package com.caltania.cmod.ui

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltania.cmod.R
import com.caltania.cmod.steam.SteamFriendsScreen
import com.caltania.cmod.ui.theme.WinZMotion
import com.caltania.cmod.ui.theme.WinZShapes
import com.caltania.cmod.ui.theme.dividerColor
import com.caltania.cmod.ui.theme.hairlineColor
import com.caltania.cmod.widget.SeekBar

/**
 * Rail order follows this list, and each entry pairs a panel id (the key into controller.selected
 * and controller.panelRoots) with its icon and label; index 3, the LLSubFPS entry, is the fallback
 * section when the selected id matches none of them.
 */
internal val sections =
    listOf(
        Section(R.id.LLSubGraphics, R.drawable.ic_sidebar_gpu, R.string.ui_rendering),
        Section(R.id.LLSubScreen, R.drawable.ic_sidebar_effects, R.string.ui_screen),
        Section(R.id.LLSubInput, R.drawable.icon_mouse, R.string.ui_input),
        Section(R.id.LLSubFPS, R.drawable.ic_sidebar_performance, R.string.ui_hud),
        Section(R.id.LLSubTaskManager, R.drawable.ic_sidebar_task_manager, R.string.ui_task_manager),
    )

/**
 * Draws the outer card and splits it into the 58 dp rail and a weighted content pane that takes
 * the remaining width.
 */
@Composable
internal fun Sidebar(controller: ModernSidebarController) {
    // The empty tap detector consumes taps on blank areas of the card so they are handled here
    // rather than by whatever lies beneath it.
    Surface(
        modifier =
            Modifier.fillMaxSize()
                .padding(start = 6.dp, top = 10.dp, end = 10.dp, bottom = 10.dp)
                .pointerInput(Unit) { detectTapGestures { } },
        shape = WinZShapes.extraLarge,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, hairlineColor()),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BoxWithConstraints(modifier = Modifier.width(58.dp).fillMaxHeight()) {
                // The bare revision read has no value; it only ties this scope to revision, and
                // the Suppress silences the unused-expression warning.
                @Suppress("UNUSED_EXPRESSION")
                controller.revision
                Column(
                    modifier =
                        Modifier.fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    sections.forEach { section ->
                        val selected = controller.selected == section.id
                        // A rail button calls select on click; highlighting comes from comparing
                        // each section id with controller.selected.
                        RailButton(
                            selected = selected,
                            onClick = { controller.select(section.id) },
                            size = 44.dp,
                        ) {
                            Icon(
                                painterResource(section.icon),
                                contentDescription = stringResource(section.label),
                                modifier = Modifier.size(22.dp),
                                tint = LocalContentColor.current,
                            )
                        }
                    }
                    // Pause/Resume and Exit click the legacy BTItemPause and BTItemExit through the controller.
                    RailButton(selected = controller.paused, onClick = controller::pause, size = 44.dp) {
                        Icon(
                            if (controller.paused) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
                            contentDescription = stringResource(if (controller.paused) R.string.ui_resume else R.string.pause),
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    RailButton(selected = false, onClick = controller::exit, size = 44.dp) {
                        Icon(Icons.AutoMirrored.Outlined.ExitToApp, contentDescription = stringResource(R.string.exit), modifier = Modifier.size(22.dp))
                    }
                }
            }
            VerticalDivider(color = dividerColor())
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                val selected = controller.selected
                // An id outside sections (such as -310) yields the LLSubFPS entry here, but the
                // -310 case returns before the section is used.
                val section = sections.firstOrNull { it.id == selected } ?: sections[3]
                // root is null when the controller has no View for this id; the Task Manager
                // branch and LegacyFields are then skipped, leaving only the title.
                val root = controller.panelRoots[selected]
                Column(
                    modifier =
                        Modifier.fillMaxSize()
                            .then(
                                if (selected == -310 || selected == R.id.LLSubTaskManager) {
                                    Modifier
                                } else {
                                    Modifier.verticalScroll(rememberScrollState())
                                },
                            )
                            .padding(if (selected == R.id.LLSubFPS) 10.dp else 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // revision is passed down so the remember calls in LegacyFields are keyed on
                    // it and re-read their View values after each refresh.
                    val revision = controller.revision
                    // For -310 the pane stays empty unless controller.opened is true, and no title
                    // or legacy fields are drawn.
                    if (selected == -310) {
                        if (controller.opened) {
                            SteamFriendsScreen()
                        }
                        return@Column
                    }
                    // Task Manager is hosted as a native View filling the pane, with no title
                    // above it.
                    if (selected == R.id.LLSubTaskManager && root != null) {
                        TaskManagerPanel(root, true)
                        return@Column
                    }
                    // Every remaining section gets its label as a heading, then optional cards,
                    // then its converted legacy fields.
                    Text(stringResource(section.label), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                    if (selected == R.id.LLSubGraphics) {
                        RuntimeStatusCard(controller.activity.sidebarRuntimeStatusRows)
                    }
                    if (selected == R.id.LLSubScreen) {
                        FullscreenModeSelector(controller)
                    }
                    if (root is ViewGroup) {
                        // Only the Input section receives the controller, which LegacyFields needs
                        // to find the settings button next to the controls-profile spinner.
                        LegacyFields(root, revision, true, controller::refresh, stringResource(section.label), if (selected == R.id.LLSubInput) controller else null)
                    }
                }
            }
        }
    }
}

/**
 * The container colour fades over 150 ms between primaryContainer and surface, while the icon
 * colour switches at once, so selection is shown before the fade ends.
 */
@Composable
private fun RailButton(
    selected: Boolean,
    onClick: () -> Unit,
    size: Dp,
    icon: @Composable () -> Unit,
) {
    val container by animateColorAsState(
        targetValue =
            if (selected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        animationSpec = WinZMotion.standard(150),
        label = "railSelection",
    )
    val contentColor =
        if (selected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    Surface(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = WinZShapes.medium,
        color = container,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            icon()
        }
    }
}

/**
 * Hosts the given View full-size inside Compose through NativeBlock.
 */
@Composable
fun TaskManagerPanel(view: View, opened: Boolean) {
    NativeBlock(view, opened, Modifier.fillMaxSize())
}

/**
 * Moves an existing View into Compose instead of redrawing it, so its own listeners and drawing
 * keep working.
 */
@Composable
private fun NativeBlock(root: View, opened: Boolean, modifier: Modifier = Modifier.fillMaxWidth()) {
    // A View can have only one parent, so the factory detaches root from its old parent first and
    // leaves a zero-size placeholder at the same index, with its tag pointing back to root.
    AndroidView(
        factory = {
            (root.parent as? ViewGroup)?.let { parent ->
                val index = parent.indexOfChild(root)
                val placeholder = View(root.context).apply { tag = root }
                parent.removeView(root)
                parent.addView(placeholder, index, ViewGroup.LayoutParams(0, 0))
            }
            root.visibility = View.VISIBLE
            root
        },
        modifier = modifier,
        update = {
            it.importantForAccessibility = if (opened) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            (it as? ViewGroup)?.descendantFocusability = if (opened) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
            if (!opened) it.clearFocus()
        },
    )
}

/**
 * Depth-first search for a label: a TextView's own non-blank text wins, then the first non-blank
 * label of any child in order, and only then the view's contentDescription; for example, a layout
 * holding an icon and a TextView "Reset" yields "Reset". An empty string means nothing was found.
 */
private fun labelOf(view: View): String {
    if (view is TextView && view.text.isNotBlank()) return view.text.toString()
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            val label = labelOf(view.getChildAt(index))
            if (label.isNotBlank()) return label
        }
    }
    return view.contentDescription?.toString().orEmpty()
}

/**
 * Renders the visible children of a legacy panel in View order, recursing into plain containers;
 * revision keys the remembered slider state, and controller is non-null only for the Input
 * section.
 */
@Composable
private fun LegacyFields(
    parent: ViewGroup,
    revision: Int,
    opened: Boolean,
    refresh: () -> Unit,
    sectionTitle: String,
    controller: ModernSidebarController? = null,
) {
    for (index in 0 until parent.childCount) {
        val view = parent.getChildAt(index)
        // Views that are gone or invisible in the legacy layout are left out entirely.
        if (view.visibility != View.VISIBLE) continue
        // TextViews without an id that repeat the section title or one of the known headings
        // (case-insensitive, e.g. "hud") are skipped, since the pane already shows its own title.
        if (view is TextView && view.id == View.NO_ID) {
            val text = view.text.toString().trim()
            val duplicateTitle =
                listOf(sectionTitle, uiStr(R.string.ui_rendering), uiStr(R.string.ui_display_and_effects), uiStr(R.string.sidebar_controls), "HUD")
                    .any { it.equals(text, ignoreCase = true) }
            if (duplicateTitle) continue
        }
        // The fullscreen mode (Fit / Stretch / Soft Stretch) is rendered as a single row of
        // filter chips by FullscreenModeSelector; suppress its two legacy inputs here so they don't
        // render a second, duplicate selector.
        if (view.id == R.id.BTItemToggleFullscreen || view.id == R.id.BTItemSoftStretch) continue
        // The group tagged with this exact string is drawn as the HUD checkbox grid, and its
        // children are not visited again.
        if (view.tag == "winz-hud-options-v2" && view is ViewGroup) {
            HudCheckboxGrid(view, revision, refresh)
            continue
        }
        when {
            // The branch order matters: CompoundButton is a TextView, so it must match before the
            // plain-text case, and clickable views must match before both the text and container
            // fallbacks.
            view.tag is FpsLimiterControl -> NativeBlock(view.tag as View, opened)
            view is FpsLimiterControl -> NativeBlock(view, opened)
            view is CompoundButton ->
                Surface(shape = WinZShapes.medium, color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 0.dp, shadowElevation = 0.dp) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(view.text.toString(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // Setting isChecked on the CompoundButton runs its own change listener
                        // when the value changes, and refresh then redraws the pane from the
                        // updated View.
                        Switch(view.isChecked, { checked -> view.isChecked = checked; refresh() }, enabled = view.isEnabled)
                    }
                }
            view is Spinner -> {
                // A Spinner with no adapter or no items draws nothing.
                val adapter = view.adapter ?: continue
                if (adapter.count <= 0) continue
                // Menu open state is remembered per Spinner instance, so each dropdown opens on
                // its own.
                var expanded by remember(view) { mutableStateOf(false) }
                val options = (0 until adapter.count).map { adapter.getItem(it).toString() }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = { expanded = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = view.isEnabled,
                            shape = WinZShapes.small,
                        ) {
                            val selected = view.selectedItemPosition
                            // If selectedItemPosition is outside the options (for example -1
                            // before any selection), the first option's text is shown instead.
                            Text(
                                if (selected in options.indices) options[selected] else options.first(),
                                modifier = Modifier.weight(1f),
                            )
                            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
                        }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            options.forEachIndexed { optionIndex, option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        expanded = false
                                        if (optionIndex != view.selectedItemPosition) {
                                            view.setSelection(optionIndex, false)
                                            view.onItemSelectedListener?.onItemSelected(view, null, optionIndex, adapter.getItemId(optionIndex))
                                            refresh()
                                        }
                                    },
                                )
                            }
                        }
                    }
                    // The input-controls profile spinner gets a gear button that clicks the legacy
                    // BTInputControlsSettings view; it stays disabled when that view is missing or
                    // disabled, which is always the case when controller is null.
                    if (view.id == R.id.SPInputControlsProfile) {
                        val legacySettings = controller?.activity?.findViewById<View>(R.id.BTInputControlsSettings)
                        IconButton(
                            onClick = {
                                legacySettings?.performClick()
                                refresh()
                            },
                            enabled = legacySettings?.isEnabled == true,
                        ) {
                            Icon(Icons.Outlined.Settings, contentDescription = null)
                        }
                    }
                }
            }
            view is SeekBar -> {
                // Slider state is seeded from view.value and re-seeded whenever revision changes,
                // so an outside refresh overrides a stale drag value.
                val state = remember(view, revision) { mutableFloatStateOf(view.value) }
                Slider(
                    value = state.floatValue.coerceIn(view.minValue, view.maxValue),
                    onValueChange = {
                        state.floatValue = it
                        view.value = it
                        view.onValueChangeListener?.onValueChangeListener(view, view.value, false)
                    },
                    enabled = view.isEnabled,
                    valueRange = view.minValue..view.maxValue,
                    onValueChangeFinished = {
                        view.onValueChangeListener?.onValueChangeListener(view, view.value, true)
                        refresh()
                    },
                )
            }
            view is android.widget.SeekBar -> {
                // The platform SeekBar stores integer progress: a drag to 42.7 sets progress 42,
                // and the range is at least 0..1 so a max of 0 still gives a valid Slider range.
                val state = remember(view, revision) { mutableFloatStateOf(view.progress.toFloat()) }
                Slider(
                    value = state.floatValue,
                    onValueChange = {
                        state.floatValue = it
                        view.progress = it.toInt()
                    },
                    enabled = view.isEnabled,
                    valueRange = 0f..view.max.toFloat().coerceAtLeast(1f),
                    onValueChangeFinished = refresh,
                )
            }
            // Any other clickable view becomes a full-width button labelled by labelOf; a
            // clickable view with no label anywhere is dropped.
            view.hasOnClickListeners() -> {
                val label = labelOf(view)
                if (label.isNotBlank()) {
                    OutlinedButton(
                        onClick = {
                            view.performClick()
                            refresh()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = view.isEnabled,
                        shape = WinZShapes.medium,
                    ) { Text(label) }
                }
            }
            // Leftover non-empty text is shown as muted body text, and containers that matched
            // nothing above are walked recursively with the same arguments.
            view is TextView && view.text.isNotBlank() ->
                Text(view.text.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            view is ViewGroup -> LegacyFields(view, revision, opened, refresh, sectionTitle, controller)
        }
    }
}

/**
 * HUD options group. Each Switch becomes a compact toggle row preceded by a thin divider; every
 * other child (a layout of checkboxes or a single CheckBox) becomes one full-width row with its
 * checkboxes sharing the width equally.
 */
@Composable
private fun HudCheckboxGrid(grid: ViewGroup, revision: Int, refresh: () -> Unit) {
    // Checked states are not held in Compose state; they are read from the Views on each
    // composition and written back on toggle before refresh.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            for (i in 0 until grid.childCount) {
                val child = grid.getChildAt(i)
                if (child is android.widget.Switch) {
                    // Divider above each switch row
                    HorizontalDivider(
                        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        color = dividerColor(),
                    )
                    // The whole row is the toggle target, with a 44 dp minimum height, so the
                    // Switch itself takes no input (onCheckedChange is null).
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).toggleable(
                            value = child.isChecked,
                            role = Role.Switch,
                            onValueChange = {
                                child.isChecked = it
                                refresh()
                            },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            child.text.toString(),
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 13.sp,
                                lineHeight = 17.sp,
                            ),
                        )
                        Box(modifier = Modifier.width(42.dp), contentAlignment = Alignment.Center) {
                            // graphicsLayer scaling only shrinks the drawn Switch to 75 percent;
                            // its layout size stays the same, so the 42 dp Box keeps the column
                            // aligned.
                            Switch(
                                checked = child.isChecked,
                                onCheckedChange = null,
                                modifier = Modifier.graphicsLayer { scaleX = 0.75f; scaleY = 0.75f },
                            )
                        }
                    }
                } else if (child is ViewGroup) {
                    // Only CheckBox children of a nested group are drawn, each with weight 1, so
                    // three checkboxes each get a third of the width minus two 8 dp gaps; other
                    // children are dropped.
                    val rowItems = (0 until child.childCount).map { child.getChildAt(it) }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.filterIsInstance<CheckBox>().forEach { checkBox ->
                            HudMetricCell(
                                checkBox = checkBox,
                                checked = checkBox.isChecked,
                                modifier = Modifier.weight(1f),
                                refresh = refresh,
                            )
                        }
                    }
                } else {
                    // A bare CheckBox fills its row alone; a child that is neither Switch, group
                    // nor CheckBox leaves an empty row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (child is CheckBox) {
                            HudMetricCell(
                                checkBox = child,
                                checked = child.isChecked,
                                modifier = Modifier.weight(1f),
                                refresh = refresh,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * checked is passed in separately but read from the same CheckBox by both callers; the Row's
 * toggleable handles clicks and honours the CheckBox's enabled state.
 */
@Composable
private fun HudMetricCell(
    checkBox: CheckBox,
    checked: Boolean,
    modifier: Modifier,
    refresh: () -> Unit,
) {
    val enabled = checkBox.isEnabled
    Row(
        modifier =
            modifier
                .heightIn(min = 44.dp)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = {
                        checkBox.isChecked = it
                        refresh()
                    },
                ),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so the Checkbox draws state only and taps go to the surrounding
        // toggleable Row.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(20.dp),
            enabled = checkBox.isEnabled,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.onSurface,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    checkmarkColor = MaterialTheme.colorScheme.surface,
                ),
        )
        // Wrapping is allowed only when the label contains a space, so a single word stays on one
        // line and ends with an ellipsis rather than breaking mid-word.
        val label = checkBox.text
        Text(
            text = label.toString(),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            softWrap = label.contains(' '),
            maxLines = 2,
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                ),
        )
    }
}

/**
 * Shows the three display modes as chips; tapping one writes its number (0, 1 or 2) to
 * activity.sidebarDisplayMode and refreshes, and the chip whose number equals the current mode is
 * shown as selected.
 */
@Composable
private fun FullscreenModeSelector(controller: ModernSidebarController) {
    val selected = controller.activity.sidebarDisplayMode
    val options =
        listOf(
            0 to uiStr(R.string.sidebar_fit),
            1 to uiStr(R.string.sidebar_stretch),
            2 to uiStr(R.string.sidebar_soft_stretch),
        )
    Surface(
        shape = WinZShapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(uiStr(R.string.ui_display_mode), style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                options.forEach { (mode, label) ->
                    FilterChip(
                        selected = selected == mode,
                        onClick = {
                            controller.activity.sidebarDisplayMode = mode
                            controller.refresh()
                        },
                        label = { Text(label) },
                        modifier = Modifier.weight(1f),
                        enabled = mode != 2 || controller.activity.isSidebarSoftStretchSupported,
                    )
                }
            }
        }
    }
}

/**
 * Each row must hold at least three strings, used as name, value and status keyword; a shorter row
 * throws an index error.
 */
@Composable
private fun RuntimeStatusCard(rows: Array<Array<String>>) {
    Surface(
        shape = WinZShapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, hairlineColor()),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(
                uiStr(R.string.ui_runtime_status),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            rows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(row[0], modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // The status keyword selects the value colour: "active" a fixed colour,
                    // "warning" the theme's tertiary colour, and anything else the muted
                    // onSurfaceVariant.
                    val color =
                        when (row[2]) {
                            "active" -> Color(0xFF81C995)
                            "warning" -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    Text(row[1], modifier = Modifier.weight(1.6f), color = color, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
