/*
 * Keeps every argument of containerEditorV2Content in a two-argument function object. This lets
 * the editor content be called again later with only a composer and an integer flags value.
 */
package com.caltania.cmod.ui.container

import androidx.compose.runtime.Composer
import com.caltania.cmod.ui.settings.SettingsCatalog

/**
 * The fields hold the arguments in the same order that containerEditorV2Content takes them, and
 * invoke passes them on in that order.
 */
internal class ContainerEditorV2KtExternalSyntheticLambda1(
	@JvmField val label: String,
	@JvmField val state: ContainerEditorStateV2,
	@JvmField val options: List<*>?,
	@JvmField val flag: Boolean,
	@JvmField val options2: List<*>?,
	@JvmField val options3: List<*>?,
	@JvmField val options4: List<*>?,
	@JvmField val options5: List<*>?,
	@JvmField val options6: List<*>?,
	@JvmField val options7: List<*>?,
	@JvmField val options8: List<*>?,
	@JvmField val map: Map<*, *>?,
	@JvmField val map2: Map<*, *>?,
	@JvmField val catalog: SettingsCatalog,
	@JvmField val set: Set<*>?,
	@JvmField val callback: Function1<*, *>,
	@JvmField val callback2: Function1<*, *>,
	@JvmField val block: Function3<*, *, *, *>,
	@JvmField val changed: Int,
	@JvmField val changed1: Int,
) : Function2<Any, Any, Any> {
	/**
	 * Both arguments are cast before use. A first argument that is not a Composer, or a second
	 * that is not an Int, throws ClassCastException.
	 */
	override fun invoke(composer: Any, flags: Any): Any {
		return containerEditorV2Content(
			this.label,
			this.state,
			this.options,
			this.flag,
			this.options2,
			this.options3,
			this.options4,
			this.options5,
			this.options6,
			this.options7,
			this.options8,
			this.map,
			this.map2,
			this.catalog,
			this.set,
			this.callback,
			this.callback2,
			this.block,
			this.changed,
			this.changed1,
			composer as Composer,
			flags as Int,
		)
	}
}
