/*
 * Describes one media file in a gallery folder: its folder and name, its URI, its modification
 * date, its thumbnail location, its duration, media type flags and a collected flag. The object
 * can be passed through a Parcel. setFileName reads the file's last-modified time from folder plus
 * name, so setDirectory has to come first. It also picks the type flags from the file extension.
 * Each thumbnail setter rebuilds the thumbnail URI from the directory and name. writeToParcel and
 * the private Parcel constructor must keep the same field order.
 */
package com.fentarel.android.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GalleryEditedFileDescriptor extends GalleryItem {

    public static final String[] EXTENSIONS = { "jpg", "dng", "mp4", "mov" };
    public static final String[] SIDECAR_EXTENSIONS = { "thm" };
    /**
     * Holds a type flag for the EXTENSIONS entry at the same index, so both arrays must keep the
     * same length and order. For example, "mp4" at index 2 gets 2.
     */
    private static final int[] EXTENSION_TYPES = { 1, 1, 2, 2 };
    private static long counter = 0;

    /**
     * Starts at -1 and is only carried through the parcel.
     */
    private long index = -1;
    private String folder;
    private String fileName;
    private Uri uri;
    private Date date;
    private String thumbnailDir;
    private String thumbnailName;
    private Uri thumbnailUri;
    private long duration;
    /**
     * Bit flags set from the extension in setFileName and tested by matchesFilter.
     */
    private int typeFlags;
    private boolean collected;

    /**
     * Held weakly, so getOwner returns null if the owner was never set or has been collected.
     */
    private WeakReference<GalleryItem> owner;

    public GalleryEditedFileDescriptor() {}

    public void setDirectory(String folder) {
        this.folder = folder;
    }

    @Override
    public String getDirectory() {
        return this.folder;
    }

    @Override
    public String getLocalFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        if(this.folder != null && this.fileName != null) {
            long lastModified = 0;
            try {
                // Folder and name are joined with no separator, so the folder must end with one.
                // File.lastModified returns 0 for a missing file, which gives an epoch date rather
                // than null; a SecurityException also leaves 0.
                lastModified = new File(this.folder + this.fileName).lastModified();
            }
            catch(SecurityException se) {
                se.printStackTrace();
            }
            this.date = new Date(lastModified);
        }
        // Derive the media type flags from the file extension.
        if(this.fileName != null) {
            for (int i = 0, len = EXTENSIONS.length; i < len; ++i) {
                // Matches by suffix on the lowercased name, and the first match wins: "CLIP.MOV"
                // sets 2 and returns. Returning here skips the date check below.
                if (this.fileName.toLowerCase().endsWith(EXTENSIONS[i])) {
                    this.typeFlags = EXTENSION_TYPES[i];
                    return;
                }
            }
        }
        else {
            // A null name clears the flags. A named file with an unknown extension keeps whatever
            // flags it had before.
            this.typeFlags = 0;
        }
        // Reached only for a null name or an unknown extension. It throws when a named file got no
        // date because the folder was not set.
        if (this.fileName != null && this.date == null) {
            throw new NullPointerException("Null File Creation Date");
        }
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    public Date getCreateDate() {
        return this.date;
    }

    public void setThumbnailDir(String thumbnailDir) {
        this.thumbnailDir = thumbnailDir;
        // The thumbnail URI is the plain concatenation of directory and name, with no separator
        // added. It is rebuilt only once both parts are set, and cleared whenever the part just
        // set is null.
        if(this.thumbnailDir != null && this.thumbnailName != null) {
            this.setThumbnailUri(Uri.parse(this.thumbnailDir + this.thumbnailName));
        }
        else if(this.thumbnailDir == null) {
            this.setThumbnailUri((Uri)null);
        }
    }

    public String getThumbnailDir() {
        return this.thumbnailDir;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
        // Mirrors setThumbnailDir: the URI is rebuilt once both parts exist and cleared when the
        // name is set to null.
        if(this.thumbnailDir != null && this.thumbnailName != null) {
            this.setThumbnailUri(Uri.parse(this.thumbnailDir + this.thumbnailName));
        }
        else if(this.thumbnailName == null) {
            this.setThumbnailUri((Uri)null);
        }
    }

    public String getThumbnailLocalName() {
        return this.thumbnailName;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public Uri getThumbnailUri() {
        return this.thumbnailUri;
    }

    @Override
    public long getDuration() {
        return this.duration;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public boolean isLocal() {
        // True as soon as a name is set, whether or not the file exists.
        return this.fileName != null;
    }

    @Override
    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public boolean isCollected() {
        return this.collected;
    }

    void setOwner(GalleryItem item) {
        this.owner = new WeakReference<>(item);
    }

    public GalleryItem getOwner() {
        return this.owner != null ? this.owner.get() : null;
    }

    @Override
    public String getDateCategory() {
        // Uses a new formatter with the default locale on each call, and fails if the date is
        // null, for example when the folder was never set.
        return new SimpleDateFormat("yyyy-MM-dd").format(this.date);
    }

    @Override
    public boolean matchesFilter(int filter) {
        // Filter 3 matches either type, while filter 1 against a "mov" (flags 2) gives 0 and
        // false. Flags of 0 never match.
        return (filter & this.typeFlags) != 0;
    }

    public boolean matches(GalleryItem item) {
        return false;
    }

    @Override
    public int compareTo(@NonNull Object other) {
        // Orders by creation date against the three descriptor types; any other object sorts after
        // this one. A null date on either side fails.
        if (other instanceof GalleryEditedFileDescriptor) {
            return this.date.compareTo(((GalleryEditedFileDescriptor) other).getCreateDate());
        }
        if (other instanceof GalleryFileDescriptor) {
            return this.date.compareTo(((GalleryFileDescriptor) other).getCreateDate());
        }
        if (other instanceof GalleryCacheFileDescriptor) {
            return this.date.compareTo(((GalleryCacheFileDescriptor) other).getCreateDate());
        }
        return -1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The parent's state goes first, matching super(parcel) in the reading constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(this.index);
        // Each nullable field is preceded by 1 when present or 0 when absent, so the reader knows
        // whether a value follows.
        if(this.folder != null) {
            parcel.writeInt(1);
            parcel.writeString(this.folder);
        }
        else {
            parcel.writeInt(0);
        }
        if(this.fileName != null) {
            parcel.writeInt(1);
            parcel.writeString(this.fileName);
        }
        else {
            parcel.writeInt(0);
        }
        if(this.uri != null) {
            parcel.writeInt(1);
            parcel.writeString(this.uri.toString());
        }
        else {
            parcel.writeInt(0);
        }
        if(this.date != null) {
            parcel.writeInt(1);
            parcel.writeLong(this.date.getTime());
        }
        else {
            parcel.writeInt(0);
        }
        if(this.thumbnailDir != null) {
            parcel.writeInt(1);
            parcel.writeString(this.thumbnailDir);
        }
        else {
            parcel.writeInt(0);
        }
        if(this.thumbnailName != null) {
            parcel.writeInt(1);
            parcel.writeString(this.thumbnailName);
        }
        else {
            parcel.writeInt(0);
        }
        if(this.thumbnailUri != null) {
            parcel.writeInt(1);
            parcel.writeString(this.thumbnailUri.toString());
        }
        else {
            parcel.writeInt(0);
        }
        // Primitives are written unconditionally, with no presence flag.
        parcel.writeLong(this.duration);
        parcel.writeInt(this.typeFlags);
        parcel.writeInt(this.collected ? 1 : 0);
    }

    public static final Parcelable.Creator<GalleryEditedFileDescriptor> CREATOR = new Parcelable.Creator() {

        public GalleryEditedFileDescriptor createFromParcel(Parcel parcel) {
            return new GalleryEditedFileDescriptor(parcel);
        }

        public GalleryEditedFileDescriptor[] newArray(int size) {
            return new GalleryEditedFileDescriptor[size];
        }

    };

    /**
     * Reads in exactly the order writeToParcel writes, and fields flagged 0 stay null. The setters
     * are bypassed, so no file is touched and the thumbnail URI is restored as written rather than
     * rebuilt.
     */
    private GalleryEditedFileDescriptor(Parcel parcel) {
        super(parcel);
        this.index = parcel.readLong();
        if(parcel.readInt() == 1) {
            this.folder = parcel.readString();
        }
        if(parcel.readInt() == 1) {
            this.fileName = parcel.readString();
        }
        if(parcel.readInt() == 1) {
            this.uri = Uri.parse(parcel.readString());
        }
        if(parcel.readInt() == 1) {
            this.date = new Date(parcel.readLong());
        }
        if(parcel.readInt() == 1) {
            this.thumbnailDir = parcel.readString();
        }
        if(parcel.readInt() == 1) {
            this.thumbnailName = parcel.readString();
        }
        if(parcel.readInt() == 1) {
            this.thumbnailUri = Uri.parse(parcel.readString());
        }
        this.duration = parcel.readLong();
        this.typeFlags = parcel.readInt();
        this.collected = parcel.readInt() == 1;
    }
}
