/*
 * Floats status badges and a timed achievement banner over the game canvas, driven by a JSON
 * snapshot that `CompanionView.snapshot()` returns. While the view is attached, the `poll`
 * runnable rereads that snapshot every 500 ms on the main looper. It copies the speed,
 * no-encounter and Battle+ flags into fields and redraws only when one of them changes. A change
 * in the achievement sequence number sets the banner's title, points and expiry time, and `onDraw`
 * paints whatever those fields hold. An optional test interval read from env.txt in the
 * constructor triggers fake banners on the same poll.
 */
package com.dravavik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

// Badges floated over the canvas: fast-forward speed, the no-encounter toggle and the
// Battle+ toggle, plus an achievement banner.
final class BoosterIcons extends View
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final Path path = new Path();
	private int speed = 1;
	private boolean noBattles;
	private boolean battlePlus;
	// Achievement banner: shows when the snapshot's achievement sequence number changes.
	private int achPoints;
	private static final long ACH_MS = 5000;
	private long achUntil;
	/**
	 * Starting at -1 means the first poll only records the current sequence number, so an
	 * achievement unlocked before this view existed does not show a banner.
	 */
	private long achSeq = -1; // -1 = not polled yet (just swallow the stale seq on first read)
	private String achTitle = "";
	// FF7_BANNER_TEST=<sec> in env.txt: emit a fake achievement that often, to test the banner
	// without a game event.
	private long testEveryMs;
	private long testNext;
	private int testCount;

	BoosterIcons(Context c)
	{
		super(c);
		setFocusable(false);
		setClickable(false); // pass touches to the canvas
		setWillNotDraw(false);
		ink.setColor(0xFFFFFFFF);
		ink.setStrokeCap(Paint.Cap.ROUND);
		ink.setStrokeJoin(Paint.Join.ROUND);
		ink.setTextAlign(Paint.Align.CENTER);
		ink.setFakeBoldText(true);
		File env = new File(Storage.root(c), "env.txt");
		try (BufferedReader br = new BufferedReader(new FileReader(env)))
		{
			String line;
			while ((line = br.readLine()) != null)
				if (line.startsWith("FF7_BANNER_TEST="))
					testEveryMs = Math.max(1, Integer.parseInt(line.substring(16).trim())) * 1000L;
		}
		catch (Exception ignored) { }
		// With the test off, this is simply the current time and is never compared.
		testNext = System.currentTimeMillis() + testEveryMs;
	}

	private final Runnable poll = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				JSONObject o = new JSONObject(CompanionView.snapshot());
				int sp = Math.max(1, o.optInt("speed", 1));
				boolean ne = o.optInt("noenc") == 1, bp = o.optInt("bplus") == 1;
				if (sp != speed || ne != noBattles || bp != battlePlus)
				{
					speed = sp;
					noBattles = ne;
					battlePlus = bp;
					invalidate();
				}
				long seq = o.optLong("achseq", 0);
				// A sequence of 0 is treated as "no achievement yet", so the banner needs a
				// positive value that differs from the last one seen.
				if (achSeq >= 0 && seq != achSeq && seq > 0)
				{
					achTitle = o.optString("ach");
					achPoints = o.optInt("achpts");
					achUntil = System.currentTimeMillis() + ACH_MS;
					invalidate();
					// No other redraw is due once the banner expires, so this one is scheduled
					// just after `achUntil` to let `onDraw` drop the banner.
					handler.postDelayed(() -> invalidate(), ACH_MS + 50);
				}
				achSeq = seq;
				if (testEveryMs > 0 && System.currentTimeMillis() >= testNext)
				{
					testNext = System.currentTimeMillis() + testEveryMs;
					achTitle = "Test banner " + (++testCount);
					achPoints = 10;
					achUntil = System.currentTimeMillis() + ACH_MS;
					Log.i("FF7Recomp", "banner test " + testCount);
					invalidate();
					handler.postDelayed(() -> invalidate(), ACH_MS + 50);
				}
			}
			catch (Exception ignored) { }
			// The repost sits outside the try, so a missing or malformed snapshot skips one round
			// but keeps polling alive.
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		handler.post(poll);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		handler.removeCallbacks(poll);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// Every size is in units of a 1080-pixel-tall frame. At height 1080 and width 1920 a badge
		// is 64 px and x starts at 1898. Battle+ then fills 1834 to 1898, the gap moves x to 1822,
		// and no-encounter fills 1758 to 1822.
		float s = getHeight() / 1080f;
		float size = 64 * s, pad = 12 * s, margin = 22 * s;
		float x = getWidth() - margin;
		if (battlePlus) // rightmost
		{
			x -= size;
			badge(c, x, margin, size, 0xCCB0304A);
			heartPlus(c, x, margin, size);
			x -= pad;
		}
		if (noBattles)
		{
			x -= size;
			badge(c, x, margin, size, 0xCC2D5FA8);
			noEncounter(c, x, margin, size);
			x -= pad;
		}
		if (speed > 1)
		{
			x -= size;
			badge(c, x, margin, size, 0xCC2E8A57);
			speedMark(c, x, margin, size, speed);
		}
		if (System.currentTimeMillis() < achUntil)
			achievementBanner(c, s);
	}

	// Banner: gold star + "Achievement unlocked" / title (points).
	private void achievementBanner(Canvas c, float s)
	{
		float w = 760 * s, h = 112 * s;
		float x = (getWidth() - w) / 2f, y = 24 * s;
		rect.set(x, y, x + w, y + h);
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(0xE6141A33); // dark band
		c.drawRoundRect(rect, 22 * s, 22 * s, fill);
		fill.setStyle(Paint.Style.STROKE);
		fill.setStrokeWidth(3 * s);
		fill.setColor(0xFFE8C15A); // gold edge
		c.drawRoundRect(rect, 22 * s, 22 * s, fill);
		float cx = x + 64 * s, cy = y + h / 2f, a = 36 * s, b = 15 * s; // 5-point star
		path.reset();
		for (int i = 0; i < 10; i++)
		{
			// Ten vertices 36° apart, starting straight up, alternate between the outer radius `a`
			// and the inner radius `b`. The sine is subtracted because screen y grows downward.
			double ang = i * Math.PI / 5 + Math.PI / 2;
			float r = i % 2 == 0 ? a : b;
			float px = cx + (float) Math.cos(ang) * r;
			float py = cy - (float) Math.sin(ang) * r;
			if (i == 0) path.moveTo(px, py);
			else path.lineTo(px, py);
		}
		path.close();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(0xFFE8C15A);
		c.drawPath(path, fill);
		// `ink` is shared with the badge glyphs, which expect centred text, so the banner switches
		// to left alignment and restores the old setting at the end.
		Paint.Align al = ink.getTextAlign();
		ink.setTextAlign(Paint.Align.LEFT);
		ink.setStyle(Paint.Style.FILL);
		ink.setColor(0xFFE8C15A);
		ink.setTextSize(30 * s);
		float tx = x + 120 * s;
		c.drawText("Achievement unlocked", tx, y + 44 * s, ink);
		ink.setColor(0xFFFFFFFF);
		ink.setTextSize(38 * s);
		// Points are appended only when positive. A title with 10 points reads "Title  (10)".
		c.drawText(achTitle + (achPoints > 0 ? "  (" + achPoints + ")" : ""), tx, y + 90 * s, ink);
		ink.setTextAlign(al);
	}

	private void badge(Canvas c, float x, float y, float size, int color)
	{
		rect.set(x, y, x + size, y + size);
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(color);
		// The corner radius and stroke width scale with the badge, so every badge looks the same
		// at any screen height.
		c.drawRoundRect(rect, size * 0.22f, size * 0.22f, fill);
		fill.setStyle(Paint.Style.STROKE);
		fill.setStrokeWidth(size * 0.04f);
		fill.setColor(0xB0FFFFFF);
		c.drawRoundRect(rect, size * 0.22f, size * 0.22f, fill);
	}

	// White ">>" then the multiplier.
	private void speedMark(Canvas c, float x, float y, float size, int mult)
	{
		ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeWidth(size * 0.08f);
		float cy = y + size * 0.36f;
		float d = size * 0.13f;
		for (int i = 0; i < 2; i++)
		{
			// The two chevrons sit at 36% and 56% of the badge width, above the multiplier text.
			float gx = x + size * (0.36f + i * 0.20f);
			c.drawLine(gx - d, cy - d, gx, cy, ink);
			c.drawLine(gx, cy, gx - d, cy + d, ink);
		}
		ink.setStyle(Paint.Style.FILL);
		ink.setTextSize(size * 0.36f);
		c.drawText(mult + "×", x + size / 2, y + size * 0.88f, ink);
	}

	// No-encounter symbol: a ring with an exclamation mark and a slash.
	private void noEncounter(Canvas c, float x, float y, float size)
	{
		float cx = x + size / 2, cy = y + size / 2, r = size * 0.32f;
		ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeWidth(size * 0.07f);
		c.drawCircle(cx, cy, r, ink);
		ink.setStyle(Paint.Style.FILL);
		ink.setTextSize(size * 0.42f);
		c.drawText("!", cx, cy + size * 0.15f, ink);
		ink.setStyle(Paint.Style.STROKE);
		// At 0.72 of the radius on each axis, the diagonal slash ends close to the ring.
		float k = r * 0.72f;
		c.drawLine(cx - k, cy + k, cx + k, cy - k, ink);
	}

	// Battle+ badge: a heart with a plus.
	private void heartPlus(Canvas c, float x, float y, float size)
	{
		// The heart is set slightly left of centre and the plus near the top-right corner, so the
		// two shapes share the badge without overlapping much.
		float cx = x + size * 0.46f, cy = y + size * 0.50f, r = size * 0.30f;
		path.reset();
		path.moveTo(cx, cy + r * 0.95f);
		path.cubicTo(cx - r * 1.4f, cy - r * 0.1f, cx - r * 0.75f, cy - r * 1.1f, cx, cy - r * 0.45f);
		path.cubicTo(cx + r * 0.75f, cy - r * 1.1f, cx + r * 1.4f, cy - r * 0.1f, cx, cy + r * 0.95f);
		path.close();
		ink.setStyle(Paint.Style.FILL);
		c.drawPath(path, ink);
		ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeWidth(size * 0.07f);
		float px = x + size * 0.78f, py = y + size * 0.26f, d = size * 0.12f;
		c.drawLine(px - d, py, px + d, py, ink);
		c.drawLine(px, py - d, px, py + d, ink);
	}
}
