/*
 * Serves a folder's files as documents, so code that reads a tree Uri from the system folder
 * picker can be driven from a temporary folder. tree registers the provider and points the static
 * base at the folder's parent, so every document id is a path below that parent starting with the
 * folder's own name, and file maps an id back to a File. The query methods build cursors from
 * those files, and openDocument runs the static onOpen hook before each open.
 */
package com.dravavik;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/** A documents provider over a temporary folder, as the device's folder picker would give. */
public class FolderProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.dravavik.test.documents";
    static File base;
    /** Called on each file opened, as a test's hook. */
    static Runnable onOpen;

    /** Registers the provider and returns the tree Uri of {@code folder}, as the picker answers. */
    static Uri tree(File folder) {
        // Ids resolve against the parent, so the root id is the folder's name and a child x inside
        // it has the id name/x.
        base = folder.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override public boolean onCreate() { return true; }

    private static File file(String id) { return new File(base, id); }

    private static void row(MatrixCursor c, String id) {
        File f = file(id);
        // MatrixCursor keeps only the values whose column is in the projection, so one row builder
        // serves any projection.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length());
    }

    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor c = new MatrixCursor(projection);
        row(c, id);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        // list is null when the id is not a readable directory, which gives an empty cursor; each
        // child id is the parent id, a slash and the name.
        String[] names = file(parent).list();
        if (names != null) for (String n : names) row(c, parent + "/" + n);
        return c;
    }

    /**
     * A plain prefix test, so any id deeper below parent counts too, such as A/b/c under A.
     */
    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The hook runs before the file is opened, so a hook that throws makes the open fail;
        // whatever mode is asked for, the file opens read-only.
        if (onOpen != null) onOpen.run();
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
