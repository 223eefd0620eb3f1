package com.dravavik;

import android.content.SharedPreferences;

// Pad remapping between the physical buttons and the logical button bits the native game reads.
final class ButtonMap
{
	// All digital bits that BITS can move: A B X Y L1 R1 Select Start.
	private static final int MAPPED = 0xF330;
	static final String[] NAMES =
	{ "A", "B", "X", "Y", "L1", "R1", "L2", "R2", "Select", "Start" };
	static final int[] BITS =
	{ 0x1000, 0x8000, 0x4000, 0x2000, 0x100, 0x200, 0, 0, 0x20, 0x10 };
	/**
	 * L2 and R2 have no digital bit (0 in BITS). Their slots carry analog values instead.
	 */
	private static final int L2 = 6, R2 = 7;

	// Buttons that complete the Select+<button> save/load state combos. None = disabled.
	static final String[] STATE_NAMES =
	{ "A", "B", "X", "Y", "L1", "R1", "L2", "R2", "None" };
	private static final int STATE_NONE = 8;
	private static final int[] STATE_BITS =
	{ 0x1000, 0x8000, 0x4000, 0x2000, 0x100, 0x200, 0x10000, 0x20000, 0 };

	// physical button pressed -> logical button it sends; identity unless Remap assigned one.
	// Always a permutation (no two pads share a logical button); anything else reads as identity.
	static int[] read(SharedPreferences p)
	{
		int[] def = new int[NAMES.length];
		for (int i = 0; i < def.length; i++)
			def[i] = i;
		// An empty or missing pref splits to one element, which fails the length check and returns
		// identity.
		String[] parts = p.getString("button_map", "").split(",");
		if (parts.length != NAMES.length)
			return def;
		int[] map = new int[NAMES.length];
		int seen = 0;
		for (int i = 0; i < map.length; i++)
		{
			try
			{
				map[i] = Integer.parseInt(parts[i]);
			}
			catch (NumberFormatException e)
			{
				return def;
			}
			if (map[i] < 0 || map[i] >= NAMES.length)
				return def;
			// Every index 0–9 must appear, so seen must be 1023. A duplicate leaves a bit clear
			// and falls back to identity.
			seen |= 1 << map[i];
		}
		return seen == (1 << NAMES.length) - 1 ? map : def;
	}

	// Gives physical button `input` the logical button `output`, swapping with whatever owned it.
	static void choose(SharedPreferences p, int input, int output)
	{
		int[] m = ButtonMap.read(p);
		// The old owner of output takes input's previous target, so the map stays a permutation.
		// From identity, choose(0, 1) swaps A and B.
		for (int i = 0; i < m.length; i++)
			if (m[i] == output)
				m[i] = m[input];
		m[input] = output;
		StringBuilder sb = new StringBuilder();
		for (int v : m)
			sb.append(sb.length() == 0 ? "" : ",").append(v);
		p.edit().putString("button_map", sb.toString()).apply();
	}

	static void reset(SharedPreferences p)
	{
		p.edit().remove("button_map").apply();
	}

	// -------- save/load state, as a physical-button combo ---------------------------------
	// An index into STATE_NAMES; a missing or out-of-range value falls back per knob —
	// L1 to save on, R1 to load.
	static int stateButton(SharedPreferences p, boolean load)
	{
		int b = p.getInt(load ? "state_load_button" : "state_save_button", load ? 5 : 4);
		return b < 0 || b >= STATE_NAMES.length ? (load ? 5 : 4) : b;
	}

	static int stateBits(SharedPreferences p, boolean load)
	{
		return STATE_BITS[stateButton(p, load)];
	}

	// Chooses which button completes a combo, and swaps the two when they would collide, so one
	// combo is never left able to both save and load.
	static void chooseState(SharedPreferences p, boolean load, int button)
	{
		int other = stateButton(p, !load);
		SharedPreferences.Editor e = p.edit().putInt(load ? "state_load_button" : "state_save_button", button);
		// stateButton(p, load) still reads the old value because the edit isn't applied yet.
		// "None" may be shared by both knobs.
		if (button == other && other != STATE_NONE)
			e.putInt(load ? "state_save_button" : "state_load_button", stateButton(p, load));
		e.apply();
	}

	// Exchanges the two knobs, each button keeping its action.
	static void swapState(SharedPreferences p)
	{
		int save = stateButton(p, false), load = stateButton(p, true);
		p.edit().putInt("state_save_button", load).putInt("state_load_button", save).apply();
	}

	static String stateCombo(SharedPreferences p, boolean load)
	{
		int b = stateButton(p, load);
		return b == STATE_NONE ? null : "Select+" + STATE_NAMES[b];
	}

	static String stateHelp(SharedPreferences p)
	{
		String s = stateCombo(p, false), l = stateCombo(p, true);
		return (s == null ? "no button saves a state" : s + " saves a state") + ", "
				+ (l == null ? "no button loads it" : l + " loads it");
	}

	// Rewrites a raw pad frame through the map: digital buttons and L2/R2 analogs follow it to
	// their new target; an analog trigger moved onto a digital button presses it above 60.
	static int[] apply(int[] map, int btn, int l2, int r2)
	{
		// Clears all mappable bits, then rebuilds them from the map.
		int b = btn & ~MAPPED, nl2 = 0, nr2 = 0;
		for (int i = 0; i < map.length; i++)
		{
			// A pressed digital button reads 0xff, so it always passes the > 60 test when moved
			// onto another digital button.
			int v = i == L2 ? l2 : i == R2 ? r2 : ((BITS[i] & btn) != 0 ? 0xff : 0);
			if (v == 0)
				continue;
			if (map[i] == L2)
				nl2 = Math.max(nl2, v);
			else if (map[i] == R2)
				nr2 = Math.max(nr2, v);
			else if (v > 60)
				b |= BITS[map[i]];
		}
		return new int[] { b, nl2, nr2 };
	}
}
