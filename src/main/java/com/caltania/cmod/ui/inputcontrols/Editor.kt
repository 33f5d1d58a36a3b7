/*
 * Builds the on-screen controls editor, with the canvas view filling the screen and a draggable
 * toolbar and a bottom settings panel laid over it. Editor keeps the shared state: the selection,
 * the colours flag, the toolbar position and a local revision counter. It passes that state to
 * EditorToolbar and to the panels. Each panel edit goes through one save callback, which saves the
 * profile, commits the history step, redraws the canvas and bumps the revision. The helpers below
 * supply the choice rows, the colour grid, the hex colour field, the toolbar drag bounds and the
 * icon list.
 */
package com.caltania.cmod.ui.inputcontrols

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltania.cmod.R
import com.caltania.cmod.inputcontrols.Binding
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.widget.InputControlsView
import kotlin.math.roundToInt

/**
 * The controls editor around the canvas: a toolbar that can be dragged anywhere, and a panel for
 * the selected element or for the profile's colours. Every edit is saved at once and recorded as
 * one undo step.
 */
@Composable
fun Editor(
    profile: ControlsProfile,
    canvas: InputControlsView,
    callbacks: ControlsEditorComposeHost.Callbacks,
    revision: Int,
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidth = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeight = with(density) { configuration.screenHeightDp.dp.toPx() }
    // The history is kept for as long as the same profile and canvas are shown; if either changes,
    // a fresh history replaces it.
    val history = remember(profile, canvas) { EditorHistory(profile, canvas) }
    val localRevision = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<ControlElement?>(null) }
    val colors = remember { mutableStateOf(false) }
    val toolbarWidth = remember { mutableStateOf(0) }
    val dragX = remember { mutableStateOf(0f) }
    val dragY = remember { mutableStateOf(0f) }
    // A drag on the canvas is one history step: begin before the element moves, commit after.
    DisposableEffect(canvas, history) {
        // The view reports false when a touch on an element starts and true when it ends, so
        // begin() and commit() bracket the whole move.
        canvas.onElementTouch = { done ->
            if (done) {
                history.commit()
                localRevision.intValue++
            } else {
                history.begin()
            }
        }
        // Clearing the callback keeps the view from reaching a history that has left the
        // composition.
        onDispose { canvas.onElementTouch = null }
    }
    // Shared save path for panel edits: the profile is saved first, then the step begun by the
    // toolbar is committed, the view redrawn, and the revision bumped so readers recompose.
    val touch: () -> Unit = {
        profile.save()
        history.commit()
        canvas.invalidate()
        localRevision.intValue++
    }
    // Folds the caller's revision and local edits into one key; for example, revision 2 with 5
    // local edits gives 2*31+5 = 67, and a change to either gives a new key, so the icon list
    // reloads.
    val stamp = revision * 31 + localRevision.intValue
    Box(Modifier.fillMaxSize()) {
        // The factory hands back the existing canvas rather than building a view, so the toolbar
        // and history act on the same instance.
        AndroidView(factory = { canvas }, modifier = Modifier.fillMaxSize())
        Surface(
            modifier = Modifier
                .offset { IntOffset(dragX.value.roundToInt(), dragY.value.roundToInt()) }
                .onSizeChanged { toolbarWidth.value = it.width },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        ) {
            // EditorToolbar is itself a composable function object, so it is built with the shared
            // state and then invoked at once.
            EditorToolbar(screenWidth, screenHeight, history, canvas, toolbarWidth, dragX, dragY, profile, localRevision, selected, colors)()
        }
        val element = selected.value
        // The element panel wins over the colours panel, so at most one panel is open; closing it
        // only clears its flag.
        if (element != null) {
            EditorPanel(onDone = { selected.value = null }) {
                ElementSettings(element, canvas, callbacks, touch, stamp)
            }
        } else if (colors.value) {
            EditorPanel(onDone = { colors.value = false }) {
                ThemeColorSettings(profile, touch)()
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.BoxScope.EditorPanel(onDone: () -> Unit, content: @Composable () -> Unit) {
    // Pinned to the bottom and capped at 70% of the screen height (an 800dp screen gives 560dp),
    // with the content scrolling inside it.
    Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(8.dp)
            .widthIn(max = 520.dp)
            .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.7f).dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
            TextButton(onClick = onDone, modifier = Modifier.align(Alignment.End)) { Text(stringResource(R.string.ok)) }
        }
    }
}

@Composable
private fun ElementSettings(
    element: ControlElement,
    canvas: InputControlsView,
    callbacks: ControlsEditorComposeHost.Callbacks,
    save: () -> Unit,
    stamp: Int,
) {
    val context = LocalContext.current
    // The icon files are read again only when the stamp changes, not on every recomposition.
    val options = remember(stamp) { iconOptions(context) }
    ChoiceRow(ControlElement.Type.entries, element.type) {
        element.type = it
        save()
    }
    Text(stringResource(R.string.shape), style = MaterialTheme.typography.labelMedium)
    ChoiceRow(ControlElement.Shape.entries, element.shape) {
        element.shape = it
        save()
    }
    // The range choice is shown only for range buttons; switching type above recomposes this
    // check.
    if (element.type == ControlElement.Type.RANGE_BUTTON) {
        Text(stringResource(R.string.range), style = MaterialTheme.typography.labelMedium)
        ChoiceRow(ControlElement.Range.entries, element.range) {
            element.range = it
            save()
        }
    }
    // Each keystroke saves, so every character typed becomes its own history step.
    OutlinedTextField(
        value = element.text,
        onValueChange = {
            element.text = it
            save()
        },
        label = { Text(stringResource(R.string.custom_text)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(stringResource(R.string.scale), style = MaterialTheme.typography.labelMedium)
    // While dragging, only the scale changes and the view redraws; save runs once on release, so a
    // whole slide is one saved step.
    Slider(
        value = element.scale,
        onValueChange = {
            element.scale = it
            canvas.invalidate()
        },
        onValueChangeFinished = save,
        valueRange = 0.5f..2f,
    )
    Text(stringResource(R.string.bindings), style = MaterialTheme.typography.labelMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One drop-down per binding slot, and each one writes back to its own index.
        repeat(element.bindingCount) { index ->
            BindingChoice(element.getBindingAt(index)) {
                element.setBindingAt(index, it)
                save()
            }
        }
    }
    Text(stringResource(R.string.icon), style = MaterialTheme.typography.labelMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        val key = IconGalleryKey({ it.path ?: it.id }, options)
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // When the key lookup gives null, the index itself serves as the item key.
            items(options.size, key = { key(it) ?: it }, contentType = IconGalleryContentType(IconGalleryDefaultKey, options)) { index ->
                IconGalleryItemContent(this, index, options, element, callbacks, canvas, save)
            }
        }
        // The browse action is given the element's current icon id.
        IconButton(onClick = IconOptionBrowseAction(IconOption(element.iconId, null, ImageBitmap(1, 1)), callbacks, element)) {
            Icon(Icons.Outlined.FolderOpen, stringResource(R.string.browse))
        }
    }
    ColorGrid(element.customColor) {
        element.customColor = it
        save()
    }
}

@Composable
private fun <T : Enum<T>> ChoiceRow(values: List<T>, current: T, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { value ->
            FilterChip(
                selected = value == current,
                onClick = { onSelect(value) },
                label = { Text(value.name.replace('_', ' ')) },
            )
        }
    }
}

@Composable
private fun BindingChoice(binding: Binding, onSelect: (Binding) -> Unit) {
    // Each binding chip keeps its own menu state, and choosing an entry closes the menu before
    // reporting it.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(binding.name) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Binding.entries.forEach {
                DropdownMenuItem(text = { Text(it.name) }, onClick = {
                    open = false
                    onSelect(it)
                })
            }
        }
    }
}

/**
 * Twelve ARGB colours as Long literals, narrowed to Int so they compare directly with stored
 * colour values.
 */
private val palette = listOf(
    0xFFFFFFFF, 0xFF9E9E9E, 0xFF2184FF, 0xFF00BCD4, 0xFF4CAF50, 0xFFCDDC39,
    0xFFFFC107, 0xFFFF9800, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
).map { it.toInt() }

/** A grid of preset colours; the current one is ringed. */
@Composable
fun ColorGrid(color: Int, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Split into rows of six, which gives two rows for the twelve colours.
        palette.chunked(6).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { swatch ->
                    Box(
                        Modifier
                            .size(32.dp)
                            .background(Color(swatch), CircleShape)
                            .border(
                                if (swatch == color) BorderStroke(3.dp, MaterialTheme.colorScheme.primary)
                                else BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                                CircleShape,
                            )
                            .clickable { onPick(swatch) },
                    )
                }
            }
        }
    }
}

/** The colour as six hex digits; only a complete, valid value is passed on. */
@Composable
fun HexColorField(color: Int, onChange: (Int) -> Unit) {
    // The alpha is masked off for display (0xFF2184FF shows as "2184FF"); keying on color resets
    // the text when the colour changes from outside.
    var text by remember(color) { mutableStateOf("%06X".format(color and 0xFFFFFF)) }
    val valid = parseHexColor(text) != null
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value.removePrefix("#").take(6)
            parseHexColor(text)?.let(onChange)
        },
        label = { Text(stringResource(R.string.ui_theme_color)) },
        prefix = { Text("#") },
        isError = !valid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
    )
}

/**
 * Only exactly six hex digits are accepted, and full opacity is forced: "2184FF" gives 0xFF2184FF,
 * while "2184F" or "#2184FF" give null.
 */
internal fun parseHexColor(text: String): Int? =
    if (text.length == 6 && text.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) (0xFF000000 or text.toLong(16)).toInt() else null

/** Moves the toolbar with the drag, keeping it on the screen. */
internal suspend fun PointerInputScope.editorToolbarDragHandler(
    screenWidth: Float,
    screenHeight: Float,
    toolbarWidth: MutableState<Int>,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
) {
    // The height is taken as a fixed 48dp, while the width comes from the measured toolbar.
    val toolbarHeight = 48.dp.toPx()
    detectDragGestures { change, amount ->
        change.consume()
        // With coerceAtLeast, the upper bound never drops below zero, so coerceIn gets a valid
        // range even when the toolbar is wider than the screen; for example, 1080px width and a
        // 900px toolbar allow x from 0 to 180.
        dragX.value = (dragX.value + amount.x).coerceIn(0f, (screenWidth - toolbarWidth.value).coerceAtLeast(0f))
        dragY.value = (dragY.value + amount.y).coerceIn(0f, (screenHeight - toolbarHeight).coerceAtLeast(0f))
    }
}

/** The built-in icons, then the images chosen as custom icons. */
private fun iconOptions(context: Context): List<IconOption> =
    InputControlsView.builtInIconIds(context).mapNotNull { id ->
        InputControlsView.loadBuiltInIcon(context, id)?.let { IconOption(id, null, it.asImageBitmap()) }
    } + InputControlsView.customIconsDirectory(context).listFiles().orEmpty().sortedBy { it.name }.mapNotNull { file ->
        BitmapFactory.decodeFile(file.path)?.let { IconOption(0, file.path, it.asImageBitmap()) }
    }

// The toolbar's icons: add, remove, duplicate, undo, edit the selected element, colours.
internal fun addIcon(): ImageVector = Icons.Outlined.Add

internal fun deleteIcon(): ImageVector = Icons.Outlined.Delete

internal fun duplicateIcon(): ImageVector = Icons.Outlined.ContentCopy

internal fun undoIcon(): ImageVector = Icons.AutoMirrored.Outlined.Undo

internal fun editIcon(): ImageVector = Icons.Outlined.Edit

internal fun colorsIcon(): ImageVector = Icons.Outlined.Palette
