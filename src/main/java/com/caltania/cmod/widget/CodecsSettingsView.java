/*
 * Settings panel built in code, holding a built-in decoder spinner and a software-decoding
 * checkbox. attach finds the panel by its id under a root view and, on first use, creates it
 * inside LLTabWinComponents, then loads the given values. The readers map spinner position 1 to
 * "ffmpeg" and any other position to "gstreamer". Before attach, they return "gstreamer" and
 * false.
 */
package com.caltania.cmod.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltania.cmod.R;

public final class CodecsSettingsView extends LinearLayout {
    private final Spinner decoder;
    private final CheckBox software;

    /**
     * Private, so only attach creates the panel.
     */
    private CodecsSettingsView(Context context) {
        super(context);
        // The id set here is what attach, decoder and software look up, so a second attach reuses
        // this panel instead of adding another one.
        setId(R.id.codecs_settings);setOrientation(VERTICAL);
        // Converts 12 dp to pixels; at density 2.0 this is 24 px on each side.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(R.string.codecs);title.setTextSize(16);addView(title);
        TextView label = new TextView(context);
        label.setText(R.string.builtin_decoder);addView(label);
        decoder = new Spinner(context);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.builtin_decoder_entries, R.layout.spinner_item_amoled);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_amoled_compact);
        decoder.setAdapter(adapter);
        decoder.setPopupBackgroundResource(R.drawable.dialog_background_dark_blue);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(decoder, new LayoutParams(-1, -2));
        software = new CheckBox(context);
        software.setText(R.string.software_decoding);addView(software);
    }

    public static void attach(View root, String decoderId, boolean forceDecoding) {
        CodecsSettingsView view = root.findViewById(R.id.codecs_settings);
        if (view == null) {
            view = new CodecsSettingsView(root.getContext());
            ((ViewGroup)root.findViewById(R.id.LLTabWinComponents)).addView(view);
        }
        // Any decoderId other than "ffmpeg", including null, selects position 0.
        view.decoder.setSelection("ffmpeg".equals(decoderId) ? 1 : 0);view.software.setChecked(forceDecoding);
    }

    public static String decoder(View root) {
        CodecsSettingsView view = root.findViewById(R.id.codecs_settings);return view != null && view.decoder.getSelectedItemPosition() == 1 ? "ffmpeg" : "gstreamer";
    }

    public static boolean software(View root) {
        CodecsSettingsView view = root.findViewById(R.id.codecs_settings);return view != null && view.software.isChecked();
    }
}
