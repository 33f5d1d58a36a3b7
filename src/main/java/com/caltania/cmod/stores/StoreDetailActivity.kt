/*
 * Shows a game's store detail screen. open() starts this activity with "store" and "game" extras,
 * onCreate copies them into the arguments of a StoreDetailFragment placed in a full-screen frame,
 * and each return to the foreground calls StoreSessions.resumeForLibrary.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.caltania.cmod.steam.ImmersiveSteamActivity

class StoreDetailActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The frame's id is the container the fragment transaction targets.
        setContentView(FrameLayout(this).apply { id = android.R.id.custom })
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.custom, StoreDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("store", intent.getStringExtra("store"))
                    putString("game", intent.getStringExtra("game"))
                }
            }).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        com.caltania.cmod.stores.StoreSessions.resumeForLibrary()
    }

    companion object {
        fun open(context: Context, store: String, id: String) {
            context.startActivity(Intent(context, StoreDetailActivity::class.java)
                .putExtra("store", store).putExtra("game", id))
        }
    }
}
