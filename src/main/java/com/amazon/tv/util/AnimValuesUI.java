/*
 * Reads animation durations and starting offsets from the app resources and registers each under a
 * readable key in the shared LauncherLibrarySettings instance. Some values are derived from
 * others, so the order of registration matters.
 */
package com.amazon.tv.util;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.uilibrary.R;

/**
 * Application specific implementation to define animation based values
 * to be modified for the test UI.
 */
public class AnimValuesUI {

    public static void init(Context context) {
        Resources resources = context.getResources();

        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();

        settings.addAnimInt("Breadcrumb_Appear_Animation_Duration_(ms)", resources.getInteger(R.integer.bread_crumb_animation_duration_ms));
        settings.addAnimInt("Carousel_Fragment_2d_To_1d_Transition_Duration_(ms)", resources.getInteger(R.integer.carousel_fragment_2d_to_1d_transition_duration));

        // Fade and slide each take half of the zoom list duration by integer division, so 501 ms
        // gives 250 ms.
        settings.addAnimInt("1D_to_List_Fade_Duration_(ms)", resources.getInteger(R.integer.zoom_list_duration_ms) / 2);
        // Reads back the fade value registered just above, so this line must stay after it.
        settings.addAnimInt("Breadcrumb_Vanish_Animation_Duration_(ms)", settings.getAnimInt("1D_to_List_Fade_Duration_(ms)"));

        settings.addAnimInt("1D_to_List_-_Slide_Duration_(ms)", resources.getInteger(R.integer.zoom_list_duration_ms) / 2);
        // getDimension returns pixels scaled for the screen density, not dp.
        settings.addAnimPixel("1D_to_List_-_List_Starting_X_(dp)", resources.getDimension(R.dimen.zoom_list_start_x));
        settings.addAnimPixel("List_to_1D_-_1D_Starting_x_(dp)", resources.getDimension(R.dimen.carousel_1d_starting_x));
        settings.addAnimInt("List_to_1D_-_Duration_(ms)", resources.getInteger(R.integer.zoom_list_duration_ms));
        settings.addAnimInt("Global_Nav_-_Duration_to_leave_icon_visible_after_animation_(ms)", resources.getInteger(R.integer.global_nav_animation_latency_correction_ms));
    }
}
