package com.caltania.cmod.ui.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.caltania.cmod.MainActivity
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.ui.theme.WinZTheme
import java.io.File

/**
 * The container editor page: a new container (no arguments) or the one named by [forEdit]. An
 * edited container is saved when the page is left.
 */
class ContainerCreateComposeFragment : Fragment() {
	private lateinit var manager: ContainerManager
	private var editing: Container? = null
	private lateinit var state: ContainerEditorStateV2

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		manager = ContainerManager(requireContext())
		editing = arguments?.getInt(ARG_CONTAINER_ID)?.let { manager.getContainerById(it) }
		// A new container's settings go to a draft in the cache until Create copies them over.
		state = ContainerEditorStateV2(editing, editing ?: Container(0, File(requireContext().cacheDir, "container-draft").apply { deleteRecursively() }))
		val runtimes = installedRuntimes(requireContext())
		requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { close() }
		return ComposeView(requireContext()).apply {
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			setContent {
				WinZTheme {
					ContainerEditorV2Content(editing, state, runtimes, manager, ::close, ::close)
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()
		(activity as? MainActivity)?.run {
			setDetailMode(true)
			setBottomNavigationVisible(false)
			setMainToolbarVisible(false)
		}
	}

	private fun close() {
		editing?.let {
			state.applyTo(it)
			it.saveData()
		}
		parentFragmentManager.popBackStack()
	}

	companion object {
		private const val ARG_CONTAINER_ID = "container_id"

		@JvmStatic
		fun forEdit(containerId: Int) = ContainerCreateComposeFragment().apply {
			arguments = Bundle().apply { putInt(ARG_CONTAINER_ID, containerId) }
		}
	}
}
