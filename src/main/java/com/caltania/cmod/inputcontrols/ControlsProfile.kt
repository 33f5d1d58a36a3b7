package com.caltania.cmod.inputcontrols

import android.content.Context
import com.caltania.cmod.ui.inputcontrols.EditorHistory
import com.caltania.cmod.widget.InputControlsView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A named layout of on-screen controls, stored as one JSON file. Its elements are read only when
 * a canvas of known size is there to place them (loadElements); until then save() keeps the
 * stored ones.
 */
class ControlsProfile private constructor(
    val file: File,
    val id: Int,
    var name: String,
    var themeColor: Int,
    private var storedElements: JSONArray,
) {
    private val elementList = ArrayList<ControlElement>()

    val elements: List<ControlElement>
        get() = elementList

    var isElementsLoaded = false
        private set

    val elementCount: Int
        get() = if (isElementsLoaded) elementList.size else storedElements.length()

    fun addElement(element: ControlElement) {
        elementList.add(element)
    }

    fun removeElement(element: ControlElement) {
        elementList.remove(element)
    }

    /** Places the stored elements on the canvas; its size must be known. Decoded as the editor's history does. */
    fun loadElements(canvas: InputControlsView) {
        val history = EditorHistory(this, canvas)
        elementList.clear()
        for (index in 0 until storedElements.length()) elementList += history.decode(storedElements.getJSONObject(index))
        isElementsLoaded = true
    }

    fun save() {
        if (isElementsLoaded) storedElements = JSONArray(elementList.map { it.toJSONObject() })
        file.parentFile?.mkdirs()
        val json = JSONObject().put("id", id).put("name", name).put("themeColor", themeColor).put("elements", storedElements)
        val temp = File(file.path + ".tmp")
        temp.writeText(json.toString())
        temp.renameTo(file)
    }

    companion object {
        const val DEFAULT_THEME_COLOR = 0xFFFFFFFF.toInt()

        @JvmStatic
        fun directory(context: Context) = File(context.filesDir, "inputcontrols/profiles")

        /** Every stored profile, by id; files that do not read as a profile are left out. */
        @JvmStatic
        fun list(context: Context): List<ControlsProfile> =
            directory(context).listFiles { file -> file.name.endsWith(".icp") }.orEmpty()
                .mapNotNull { file ->
                    runCatching {
                        val json = JSONObject(file.readText())
                        ControlsProfile(file, json.getInt("id"), json.getString("name"),
                            json.optInt("themeColor", DEFAULT_THEME_COLOR), json.optJSONArray("elements") ?: JSONArray())
                    }.getOrNull()
                }
                .sortedBy { it.id }

        @JvmStatic
        fun find(context: Context, id: Int): ControlsProfile? = list(context).firstOrNull { it.id == id }

        /** A new saved profile under the next free id; a copy takes the source's colour and elements. */
        @JvmStatic
        fun create(context: Context, name: String, copyOf: ControlsProfile? = null): ControlsProfile {
            val id = (list(context).maxOfOrNull { it.id } ?: 0) + 1
            val elements = JSONArray(copyOf?.storedElements?.toString() ?: "[]")
            return ControlsProfile(File(directory(context), "controls-$id.icp"), id, name,
                copyOf?.themeColor ?: DEFAULT_THEME_COLOR, elements).apply { save() }
        }
    }
}
