/*
 * Read-only content provider that serves files from the app cache's "share" folder and reports
 * every URI as a PDF. query answers with at most one row of display name and size, and openFile
 * returns a read-only descriptor; both locate the file through resolveFile, which uses only the
 * URI's last path segment. Insert, delete and update change nothing and return null or zero.
 */
package cn.torrolix.yueshou.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class AnnFile extends ContentProvider {
    @Override public final boolean onCreate(){return true;}
    @Override public final String getType(Uri u){return "application/pdf";}
    @Override public final Cursor query(Uri u,String[] p,String s,String[] a,String o){
        // A null projection falls back to the two openable columns, name and size, so callers
        // asking for everything still get those.
        if(p==null)p=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
        MatrixCursor c=new MatrixCursor(p,1);
        // Any column other than name or size is filled with null; if resolveFile throws, the
        // exception is swallowed and the cursor is returned with no rows.
        try{File f=resolveFile(u);Object[] r=new Object[p.length];for(int i=0;i<p.length;i++)
            r[i]=OpenableColumns.DISPLAY_NAME.equals(p[i])?f.getName():OpenableColumns.SIZE.equals(p[i])?(Long)f.length():null;
            c.addRow(r);}catch(FileNotFoundException ignored){}return c;}
    @Override public final ParcelFileDescriptor openFile(Uri u,String m)throws FileNotFoundException{
        return ParcelFileDescriptor.open(resolveFile(u),ParcelFileDescriptor.MODE_READ_ONLY);}
    // Only plain file names inside the cache "share" folder are served
    public final File resolveFile(Uri u)throws FileNotFoundException{String n=u.getLastPathSegment();
        if(n==null||n.contains("/")||n.contains(".."))throw new FileNotFoundException();
        // The name must refer to an existing regular file in that folder; a directory or absent
        // file throws, which query turns into an empty cursor and openFile passes to the caller.
        File f=new File(new File(getContext().getCacheDir(),"share"),n);if(!f.isFile())throw new FileNotFoundException();return f;}
    @Override public final Uri insert(Uri u,ContentValues v){return null;}
    @Override public final int delete(Uri u,String s,String[] a){return 0;}
    @Override public final int update(Uri u,ContentValues v,String s,String[] a){return 0;}
}
