package com.dravavik;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the catalogue's downloads and installations one at a time, in a background
 * thread, in the order the user arranged. The pending part of the queue is saved
 * to a file so it survives the launcher being closed and reopened.
 */
final class DownloadQueue {

    /** What the queue reports back into the launcher. */
    interface Host {
        /** Called on the worker thread after a mod finished installing. */
        void installed(ModCatalog.Mod mod, String folder, boolean update);
    }

    private static final String TAG = "FF7Launcher";

    /** One queued mod, plus the live state shown in the download manager window. */
    static final class Item {
        final ModCatalog.Mod mod;
        final boolean update;
        /**
         * These fields are written by the worker thread and read by the UI outside the lock, so
         * they are volatile.
         */
        volatile State state = State.QUEUED;
        volatile String phase = "Waiting";
        volatile long got, total;
        volatile String error;

        Item(ModCatalog.Mod mod, boolean update) {
            this.mod = mod;
            this.update = update;
        }

        int percent() {
            // Falls back to the catalogue size until the downloader reports a real total. Example:
            // got = 512 KB of a 1024 KB mod gives 50. Returns -1 when neither size is known. The
            // cap at 100 covers a catalogue size that is smaller than the real download.
            long total = this.total > 0 ? this.total : mod.sizeKb * 1024L;
            return total > 0 ? (int) Math.min(100, got * 100 / total) : -1;
        }
    }

    enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final ModCatalog catalog;
    private final ModDownloader downloader;
    private final Host host;
    private final File saveFile, pausedFile;

    private final List<Item> items = new ArrayList<>();
    private Runnable listener;
    private Thread worker;
    private boolean notifyPosted;
    /**
     * Volatile because paused() reads it without taking the lock.
     */
    private volatile boolean paused;

    DownloadQueue(Context context, ModCatalog catalog, ModDownloader downloader, File dir, Host host) {
        this.ctx = context.getApplicationContext();
        this.catalog = catalog;
        this.downloader = downloader;
        this.host = host;
        dir.mkdirs();
        saveFile = new File(dir, "queue.txt");
        pausedFile = new File(dir, "queue.paused");
        // The pause is remembered by the marker file's existence, so a paused queue stays paused
        // across restarts.
        paused = pausedFile.isFile();
    }

    /** True while new downloads are held back from starting. */
    boolean paused() { return paused; }

    /** True while the worker thread is alive - that is the "actively downloading" state. */
    synchronized boolean working() { return worker != null; }

    /** Stops new downloads from starting, and asks the live one to pause unless it is already installing. */
    synchronized void pause() {
        if (paused) return;
        paused = true;
        // If the marker cannot be created, the pause lasts only until the launcher is restarted.
        try { pausedFile.createNewFile(); } catch (Exception ignored) {}
        for (Item item : items) {
            if (item.state == State.QUEUED) item.phase = "Paused";
        }
        Item running = running();
        // An install that is already unpacking is left to finish, and only a download is asked to
        // pause.
        if (running != null && !"Installing".equals(running.phase)) downloader.requestPause();
        changed();
    }

    /** Resumes the queue and kicks the worker if there's anything waiting. */
    synchronized void resume() {
        if (!paused) return;
        paused = false;
        pausedFile.delete();
        for (Item item : items) {
            if (item.state == State.QUEUED) item.phase = "Waiting";
        }
        startWorker();
        changed();
    }

    private void startWorker() {
        // A null worker means at most one worker thread exists. The worker clears it under the
        // same lock (see next()), so a new one is only started once the old one has committed to
        // exiting.
        if (worker == null && !paused && pendingCount() != 0) {
            worker = new Thread(this::work, "mod-downloads");
            worker.start();
            QueueService.start(ctx);
        }
    }

    /**
     * Reloads the persisted queue, sweeps up whatever an earlier run left behind,
     * and resumes downloading. Called once, at startup.
     */
    void restore() {
        try {
            // the mod ids still in the saved queue, handed to the sweep
            Set<String> saved = new HashSet<>();
            if (saveFile.isFile()) {
                String data = new String(Files.readAllBytes(saveFile.toPath()), StandardCharsets.UTF_8);
                for (String line : data.split("\n")) {
                    String[] parts = line.trim().split("\t");
                    if (parts.length > 0 && !parts[0].isEmpty()) saved.add(parts[0]);
                }
            }

            long freed = downloader.sweep(saved);
            if (freed > 0) Log.i(TAG, "freed " + (freed >> 20) + " MB of unfinished downloads and unpack folders");

            // The sweep above runs even when there is no saved queue.
            if (!saveFile.isFile()) return;

            // a leftover installing marker means the launcher was closed mid-install:
            // that's a failure, not something to resume.
            String data = new String(Files.readAllBytes(saveFile.toPath()), StandardCharsets.UTF_8);
            for (String line : data.split("\n")) {
                String[] parts = line.trim().split("\t");
                if (parts.length == 0 || parts[0].isEmpty()) continue;
                ModCatalog.Mod mod = catalog.byId(parts[0]);
                if (mod == null) continue;   // no longer in the catalog
                boolean update = parts.length > 1 && parts[1].equals("1");

                File marker = downloader.installingMarker(mod.id);
                if (marker.exists()) {
                    marker.delete();
                    Item item = new Item(mod, update);
                    synchronized (this) { items.add(item); }
                    finish(item, State.FAILED,
                            "the launcher closed while installing this mod. Retry, or remove it from the list");
                    continue;
                }

                // queue() rather than add(), so that a queue saved while paused is restored still
                // paused.
                queue(mod, update);
            }
        } catch (Exception e) {
            Log.w(TAG, "download queue unreadable: " + e);
        }
    }

    /** Fired (throttled, on the main thread) whenever a download's state changes. */
    void setListener(Runnable listener) { this.listener = listener; }

    /**
     * A copy, so the UI can iterate without the lock. The Items themselves are the live objects.
     */
    synchronized List<Item> snapshot() { return new ArrayList<>(items); }

    /** The pending item (queued or running) for `mod`, or null. */
    Item pending(ModCatalog.Mod mod) {
        synchronized (this) {
            for (Item it : items) {
                if (it.mod.id.equals(mod.id) && (it.state == State.QUEUED || it.state == State.RUNNING)) return it;
            }
            return null;
        }
    }

    synchronized int pendingCount() {
        int n = 0;
        for (Item it : items) if (it.state == State.QUEUED || it.state == State.RUNNING) n++;
        return n;
    }

    Item running() {
        synchronized (this) {
            for (Item it : items) if (it.state == State.RUNNING) return it;
            return null;
        }
    }

    /** Queues a mod unless it's already pending, then kicks the worker, resuming a paused
     * queue. `update` is kept with the item and saved with the queue. Returns false if
     * the mod was already pending. */
    boolean add(ModCatalog.Mod mod, boolean update) {
        synchronized (this) {
            if (!queue(mod, update)) return false;
            // Unlike queue(), adding from the UI also lifts a pause.
            if (paused) resume();
            return true;
        }
    }

    private boolean queue(ModCatalog.Mod mod, boolean update) {
        synchronized (this) {
            if (pending(mod) != null) return false;
            // a fresh slot at the end - drop any old finished/failed entry for the same mod
            for (int k = items.size() - 1; k >= 0; k--) {
                if (items.get(k).mod.id.equals(mod.id)) items.remove(k);
            }
            Item item = new Item(mod, update);
            if (paused) item.phase = "Paused";
            items.add(item);
            save();
            changed();
            startWorker();
            return true;
        }
    }

    /** Cancels a queued item outright, or asks a running one to stop. */
    synchronized void cancel(Item item) {
        if (item.state == State.QUEUED) {
            item.state = State.CANCELLED;
            save();
            changed();
        } else if (item.state == State.RUNNING) {
            // A running item is not marked here. The worker finishes it as CANCELLED once
            // install() returns "cancelled".
            downloader.requestCancel();
        }
    }

    /** Moves a queued item up or down within the queue. */
    synchronized void move(Item item, int dir) {
        int from = items.indexOf(item), to = from + dir;
        if (from < 0 || to < 0 || to >= items.size()) return;
        // Only two queued items swap places, so running and finished entries keep their positions.
        if (item.state != State.QUEUED || items.get(to).state != State.QUEUED) return;
        items.set(from, items.get(to));
        items.set(to, item);
        save();
        changed();
    }

    /** Puts a failed/cancelled item back at the end of the queue. */
    synchronized void retry(Item item) {
        // Goes through add(), so retrying also resumes a paused queue. The lock is reentrant.
        if (item.state == State.FAILED || item.state == State.CANCELLED) add(item.mod, item.update);
    }

    /** Removes finished/failed/cancelled entries, keeping what's still ahead of the worker. */
    synchronized void clearFinished() {
        for (int k = items.size() - 1; k >= 0; k--) {
            State state = items.get(k).state;
            // Only failed items have their partial files discarded before the entry is dropped.
            if (state == State.FAILED) downloader.discard(items.get(k).mod.id);   // drop what a failed one left behind
            if (state != State.QUEUED && state != State.RUNNING) items.remove(k);
        }
        changed();
    }

    /** Pulls the next queued item, or ends the worker when there are none left. */
    private Item next() {
        // Finding nothing and clearing worker happen under one lock, so a queue() racing with the
        // exit either gets picked up here or sees a null worker and starts a new one.
        synchronized (this) {
            if (!paused) {
                for (Item item : items) {
                    if (item.state == State.QUEUED) {
                        item.state = State.RUNNING;
                        item.phase = "Starting";
                        changed();
                        return item;
                    }
                }
            }
            worker = null;
            return null;
        }
    }

    private void work() {
        while (true) {
            Item item = next();
            if (item == null) return;
            ModCatalog.Mod mod = item.mod;
            ModCatalog.Installed installed = catalog.installedOf(mod);
            // An item whose mod is already installed and up to date finishes as DONE without
            // downloading.
            if (installed != null && !catalog.updateAvailable(mod)) {   // already installed and up to date
                finish(item, State.DONE, null);
                continue;
            }

            // an update goes into the installed folder, a new install into one named after the mod
            String folder = installed != null ? installed.file.replaceAll("(?i)\\.iro$", "") : mod.name;

            ModDownloader.Result result;
            try {
                result = downloader.install(mod.id, folder, mod.links.toArray(new String[0]),
                        mod.sizeKb * 1024L, (phase, got, total) -> {
                    item.phase = phase;
                    // Only positive values overwrite, so a phase change that reports 0 keeps the
                    // last known progress.
                    if (got > 0) item.got = got;
                    if (total > 0) item.total = total;
                    changed();
                });
            } catch (Throwable t) {            // an install bug must never wedge the whole queue
                result = new ModDownloader.Result();
                result.error = String.valueOf(t);
            }

            // The item stays in place as QUEUED. Since paused is set, next() returns null and the
            // worker exits.
            if ("paused".equals(result.error)) { requeue(item); continue; }   // back in the queue until resumed

            if ("cancelled".equals(result.error)) { finish(item, State.CANCELLED, null); continue; }

            if (result.error != null) { finish(item, State.FAILED, result.error); continue; }

            try {
                catalog.markInstalled(mod, result.file);
                // Called on this worker thread. The update flag comes from whether the mod was
                // installed, not from item.update.
                host.installed(mod, result.file, installed != null);
                finish(item, State.DONE, null);
            } catch (Exception e) {
                finish(item, State.FAILED, String.valueOf(e));
            }
        }
    }

    private synchronized void requeue(Item item) {
        item.state = State.QUEUED;
        item.phase = "Paused";
        item.error = null;
        save();
        changed();
    }

    private void finish(Item item, State state, String error) {
        synchronized (this) {
            // The error is written before the state, so a reader that sees the final state also
            // sees its message.
            item.error = error;
            item.state = state;
            if (error != null) Log.w("FF7Mods", item.mod.name + ": " + error);
            item.phase = state == State.DONE ? "Installed"
                    : state == State.CANCELLED ? "Cancelled" : "Failed";
            save();
            changed();
        }
    }

    /** Writes the pending part of the queue so it survives a launcher restart. */
    private void save() {
        StringBuilder builder = new StringBuilder();
        for (Item item : items) {
            // A RUNNING item is saved too, so a download interrupted by a restart is queued again.
            // Each line holds the id, a tab, then 1 or 0 for update.
            if (item.state != State.QUEUED && item.state != State.RUNNING) continue;
            builder.append(item.mod.id).append('\t').append(item.update ? "1" : "0").append('\n');
        }
        try {
            // With nothing pending the file is removed, and restore() then skips re-queuing.
            if (builder.length() == 0) {
                saveFile.delete();
            } else {
                try (FileOutputStream out = new FileOutputStream(saveFile)) {
                    out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot save the download queue: " + e);
        }
    }

    /** Coalesces bursts of progress updates into one UI refresh at most every 100 ms. */
    private void changed() {
        synchronized (this) {
            // Only the first change in a burst posts a refresh. Changes within the next 100 ms are
            // covered by that same refresh.
            if (notifyPosted) return;
            notifyPosted = true;
        }
        main.postDelayed(() -> {
            synchronized (this) { notifyPosted = false; }
            Runnable run = listener;
            if (run != null) run.run();
        }, 100);
    }
}
