package com.caltania.cmod;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.container.ContainerManager;
import com.caltania.cmod.ui.UiStrings;
import com.caltania.cmod.ui.container.ContainerCreateComposeFragment;
import com.caltania.cmod.ui.containers.ContainerStorageDialog;
import com.caltania.cmod.ui.containers.ContainerUiModel;
import com.caltania.cmod.ui.containers.ContainersCallbacks;
import com.caltania.cmod.ui.containers.ContainersComposeHost;

import java.util.ArrayList;

public class ContainersFragment extends Fragment {
    /**
     * Must not collide with any other item id in the same options menu.
     */
    private static final int MENU_ADD_CONTAINER = 4410881;
    private ContainersComposeHost composeHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no add action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar add action exists only outside landscape; in landscape adding goes only
        // through the host's onAdd callback.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            menu.add(0, MENU_ADD_CONTAINER, 0, R.string.add)
                .setIcon(R.drawable.ui_ic_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_CONTAINER) {
            openEditor(new ContainerCreateComposeFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        composeHost = new ContainersComposeHost(requireContext(), new ContainersCallbacks() {
            @Override
            public void onAdd() {
                openEditor(new ContainerCreateComposeFragment());
            }

            @Override
            public void onRun(int containerId) {
                // With XR enabled, the launch goes through XrActivity instead of the display
                // activity.
                if (!XrActivity.isEnabled(requireContext())) {
                    startActivity(new Intent(requireContext(), XServerDisplayActivity.class)
                        .putExtra("container_id", containerId));
                } else {
                    XrActivity.openIntent(requireActivity(), containerId, null);
                }
            }

            @Override
            public void onEdit(int containerId) {
                openEditor(ContainerCreateComposeFragment.forEdit(containerId));
            }

            @Override
            public void onDuplicate(int containerId) {
                ContainerManager manager = new ContainerManager(requireContext());
                Container container = manager.getContainerById(containerId);
                // The id may no longer resolve to a container; do nothing in that case.
                if (container == null) return;
                manager.duplicateContainerAsync(container, () -> {
                    // The duplicate finishes asynchronously, possibly after this fragment was
                    // detached, when requireContext() would throw; skip the refresh and toast
                    // then.
                    if (!isAdded()) return;
                    refreshContainers();
                    Toast.makeText(requireContext(), UiStrings.get(R.string.ui_container_duplicated), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onRemove(int containerId) {
                ContainerManager manager = new ContainerManager(requireContext());
                Container container = manager.getContainerById(containerId);
                if (container == null) return;
                new AlertDialog.Builder(requireContext())
                    .setTitle(UiStrings.get(R.string.ui_remove_container))
                    .setMessage(container.getName() + UiStrings.get(R.string.ui_and_its_files_will_be_deleted))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(UiStrings.get(R.string.remove), (d, w) ->
                        manager.removeContainerAsync(container, () -> {
                            // Same as for duplicate: removal completes later, so bail out if the
                            // fragment is no longer added instead of letting requireContext()
                            // throw.
                            if (!isAdded()) return;
                            refreshContainers();
                            Toast.makeText(requireContext(), UiStrings.get(R.string.ui_container_removed), Toast.LENGTH_SHORT).show();
                        })
                    )
                    .show();
            }

            @Override
            public void onStorage(int containerId) {
                Container container = new ContainerManager(requireContext()).getContainerById(containerId);
                if (container != null) ContainerStorageDialog.show((AppCompatActivity) requireActivity(), container);
            }
        });
        return composeHost.createView();
    }

    private void openEditor(Fragment fragment) {
        // Added to the back stack so Back returns to this list, with the same animations on pop.
        getParentFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.winz_screen_enter, R.anim.winz_screen_exit, R.anim.winz_screen_enter, R.anim.winz_screen_exit)
            .replace(R.id.FLFragmentContainer, fragment)
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setDetailMode(false);
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.containers);
        }
        // Reloads on every resume, so changes made in the editor show up after popping back here.
        refreshContainers();
    }

    @Override
    public void onDestroyView() {
        // Dropping the host makes late async callbacks and refreshes skip their work rather than
        // touching a destroyed view.
        composeHost = null;
        super.onDestroyView();
    }

    private void refreshContainers() {
        // No-op when detached or between onDestroyView and the next onCreateView, since there is
        // no host to receive the list.
        if (!isAdded() || composeHost == null) return;
        ContainerManager manager = new ContainerManager(requireContext());
        ArrayList<ContainerUiModel> items = new ArrayList<>();
        for (Container container : manager.getContainers()) {
            // DisplayX takes precedence; only otherwise does the native flag choose between EGL
            // and Vulkan.
            String renderer = container.getUseDisplayX() ? "DisplayX" : container.isRendererNative() ? "EGL" : "Vulkan";
            items.add(new ContainerUiModel(container.id, container.getName(), container.getWineVersion(), container.getScreenSize(), renderer, container.getRootDir().getPath()));
        }
        composeHost.submitList(items);
    }
}
