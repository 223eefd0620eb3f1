package com.dravavik;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Achievement data model: title/description/points from the ff7-local / ff7-custom catalogs,
// and which ones are unlocked and when, from unlocks.txt.
final class Achievements
{
	static final class Ach
	{
		long id;
		String title = "";
		String description = "";
		int points;
		long unlockedAt; // 0 = locked in this profile
	}

	// Achievements read from the catalogs. Empty/missing files mean "no data".
	final List<Ach> list = new ArrayList<>();
	// True when the local catalog has any lines at all.
	boolean haveSet;

	Achievements(File profile)
	{
		File dir = new File(profile, "achievements");

		Map<Long, Long> unlock = new HashMap<>(); // id -> unlock time (1 when the line gives none)
		for (String line : lines(new File(dir, "unlocks.txt")))
		{
			String[] f = line.split("\t");
			try
			{
				// Each line is "id<TAB>time". A line with no time still counts as unlocked, with
				// time 1, because 0 means locked. A bad id or time drops the whole line, and so
				// does a blank line.
				unlock.put(Long.parseLong(f[0].trim()), f.length > 1 ? Long.parseLong(f[1].trim()) : 1L);
			}
			catch (NumberFormatException ignored) { }
		}

		// local catalog first, custom entries after; the first entry for an id wins.
		List<String> catalog = lines(new File(dir, "ff7-local.txt"));
		// Only the local catalog decides haveSet, and it is read before the custom lines are
		// appended.
		haveSet = !catalog.isEmpty();
		List<String> customCatalog = lines(new File(dir, "ff7-custom.txt"));
		// The custom file also starts with two header lines. A custom file of two lines or fewer
		// adds nothing.
		if (customCatalog.size() > 2)
		{
			// Custom entries go after the local catalog's two header lines, present or not.
			while (catalog.size() < 2)
				catalog.add("");
			catalog.addAll(customCatalog.subList(2, customCatalog.size()));
		}

		Set<Long> seen = new HashSet<>();
		for (int i = 2; i < catalog.size(); i++) // 2 header lines, then "id:?:title:desc:...:points(9th field):..."
		{
			String line = catalog.get(i);
			// Blank lines and lines that don't start with a digit, such as headers or notes, are
			// skipped.
			if (line.isEmpty() || !Character.isDigit(line.charAt(0)))
				continue;
			List<String> f = fields(line); // titles/descriptions may contain colons inside quotes
			if (f.size() < 4)
				continue;
			Ach a = new Ach();
			try
			{
				a.id = Long.parseLong(f.get(0));
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			// Local entries come first, so the local entry wins over a custom entry with the same
			// id.
			if (!seen.add(a.id))
				continue;
			a.title = f.get(2);
			a.description = f.get(3);
			try
			{
				// Points come from the ninth field (index 8). If it is missing or unparsable,
				// points stay 0.
				a.points = f.size() > 8 ? Integer.parseInt(f.get(8).trim()) : 0;
			}
			catch (NumberFormatException ignored) { }
			Long t = unlock.get(a.id);
			a.unlockedAt = t == null ? 0L : t;
			list.add(a);
		}
	}

	int unlockedCount()
	{
		int n = 0;
		for (Ach a : list)
			if (a.unlockedAt != 0)
				n++;
		return n;
	}

	int points(boolean unlockedOnly)
	{
		int n = 0;
		for (Ach a : list)
			if (!unlockedOnly || a.unlockedAt != 0)
				n += a.points;
		return n;
	}

	// "\n"-separated lines, no trailing empty entry from a final newline; missing file = no lines.
	private static List<String> lines(File f)
	{
		List<String> out = new ArrayList<>();
		if (!f.isFile())
			return out;
		try
		{
			String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// split drops trailing empty strings, and removing '\r' handles CRLF files. A read
			// error gives an empty list.
			for (String line : s.split("\n"))
				out.add(line.replace("\r", ""));
		}
		catch (Exception ignored) { }
		return out;
	}

	// One catalog line split on ':' but not inside quotes. Inside a quoted field a backslash
	// takes the next character literally.
	private static List<String> fields(String line)
	{
		List<String> out = new ArrayList<>();
		int i = 0, n = line.length();
		while (i < n)
		{
			StringBuilder v = new StringBuilder();
			if (line.charAt(i) == '"')
			{
				i++;
				while (i < n && line.charAt(i) != '"')
				{
					// A backslash at the very end of the line is kept as a literal backslash.
					if (line.charAt(i) == '\\' && i + 1 < n)
						i++;
					v.append(line.charAt(i));
					i++;
				}
				if (i < n)
					i++; // closing quote, if any
			}
			else
			{
				while (i < n && line.charAt(i) != ':')
				{
					v.append(line.charAt(i));
					i++;
				}
			}
			// A trailing ':' adds no empty field. For example, `1:x:"T:1":d:` gives [1, x, T:1,
			// d].
			if (i < n && line.charAt(i) == ':')
				i++;
			out.add(v.toString());
		}
		return out;
	}
}
