package unnamed;

import android.net.Uri;

/**
 * Plain holder for an imported file's name, type, text, size, modified time and Uri.
 */
public final class ImportedFile {
    public String name;
    public String mimeType;
    public String text;
    public long size;
    public long modified;
    public Uri uri;
}
