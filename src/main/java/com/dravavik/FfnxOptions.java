package com.dravavik;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The FFNx options the launcher lets the user set, stored in SharedPreferences
 * under keys starting with {@link #PREFIX}.
 */
final class FfnxOptions {
    /** SharedPreferences keys start with this. */
    static final String PREFIX = "ffnx.";

    /**
     * Parallel arrays: VOL[i] is stored and VOL_NAMES[i] is shown, so both must keep the same
     * length and order.
     */
    private static final String[] VOL = {"-1", "100", "90", "80", "70", "60", "50", "40", "30", "20", "10", "0"};
    private static final String[] VOL_NAMES = {"Default", "100%", "90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%", "Off"};

    static final class Opt {
        final String key, label, help;
        /**
         * names lines up with values index for index.
         */
        final String[] values;   // null = an on/off switch
        final String[] names;
        final boolean defOn;     // a switch's default

        /**
         * A dropdown never uses defOn, so it is fixed to false.
         */
        Opt(String key, String label, String help, String[] values, String[] names) {
            this.key = key; this.label = label; this.help = help; this.values = values; this.names = names; this.defOn = false;
        }

        Opt(String key, String label, String help, boolean defOn) {   // a switch
            this.key = key; this.label = label; this.help = help; this.values = null; this.names = null; this.defOn = defOn;
        }

        boolean isSwitch() { return values == null; }
    }

    /** A volume dropdown, from Default to Off. */
    private static Opt volume(String key, String label, String help) {
        return new Opt(key, label, help, VOL, VOL_NAMES);
    }

    /**
     * Drops null slots, so the lists below can hold placeholders. The order of the remaining
     * options is kept.
     */
    private static Opt[] only(Opt... opts) {
        List<Opt> kept = new ArrayList<>();
        for (Opt option : opts) if (option != null) kept.add(option);
        return kept.toArray(new Opt[0]);
    }

    static final Opt[] SOUND = only(
            volume("external_music_volume", "Music", null),
            volume("external_sfx_volume", "Sound effects", null),
            volume("ffmpeg_video_volume", "Movies", null),
            volume("external_voice_volume", "Voices", "With a voice-acting mod"),
            volume("external_ambient_volume", "Ambient sounds", "With an ambient-sound mod"),
            null,
            new Opt("enable_voice_music_fade", "Quieter music while a voice plays",
                    "With a voice-acting mod", false),
            new Opt("enable_voice_auto_text", "Voiced text boxes close by themselves",
                    "With a voice-acting mod: when the line has been spoken", true));

    static final Opt[] GAME = only(
            new Opt("external_music_resume", "Music carries on where it left off",
                    "Back on the world map (and other known areas) the music resumes instead of starting again",
                    true),
            null,
            null,
            new Opt("enable_bilinear", "Smooth 3D textures",
                    "Bilinear filtering on models' and menus' textures (the original is sharp pixels)", false),
            new Opt("ff8_use_gamepad_icons", "Gamepad button icons",
                    "Button pictures instead of B1, B2 and so on. Button icon mods need this (Junction VIII calls it UseGamePadIcons)", false));

    /** All the options: the sound ones, then the game ones. */
    static Opt[] all() {
        // A new array is built on each call, with the sound options first, then the game ones.
        Opt[] list = new Opt[SOUND.length + GAME.length];
        System.arraycopy(SOUND, 0, list, 0, SOUND.length);
        System.arraycopy(GAME, 0, list, SOUND.length, GAME.length);
        return list;
    }

    private FfnxOptions() {}

    /** key -> the engine value the user chose; only the ones that are set. */
    static Map<String, String> chosen(SharedPreferences prefs) {
        // LinkedHashMap keeps the order of all(). An empty stored string counts as unset.
        Map<String, String> out = new LinkedHashMap<>();
        for (Opt option : all()) {
            String value = prefs.getString(PREFIX + option.key, null);
            if (value != null && !value.isEmpty()) out.put(option.key, value);
        }
        return out;
    }

    /** Whether {@code key} names one of the options above. */
    static boolean known(String key) {
        for (Opt option : all()) if (option.key.equals(key)) return true;
        return false;
    }

    /** Position of the stored engine value within an option's dropdown (0 / the default when unset). */
    static int index(Opt option, String engineValue) {
        // Only valid for dropdowns, because a switch has null values. An unknown value falls back
        // to index 0, which for volumes is "Default".
        if (engineValue != null) {
            for (int i = 0; i < option.values.length; i++) {
                if (option.values[i].equals(engineValue)) return i;
            }
        }
        return 0;
    }
}
