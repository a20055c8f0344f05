package unnamed;

import android.net.Uri;

/**
 * Plain holder for a library file: its title (subtitle), type, library path (tag), size, modified
 * time and Uri.
 */
public final class ImportedFile {
    public String subtitle;
    public String mimeType;
    public String tag;
    public long size;
    public long modified;
    public Uri uri;
}
