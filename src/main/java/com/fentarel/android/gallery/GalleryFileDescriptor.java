/*
 * Holds the metadata for one gallery media file: its remote name, date, type and size, an optional
 * thumbnail and second file, and the names and Uris of local copies on the phone.
 * parseDescriptorList builds a list from a JSON document with an "image" key and a "media" array,
 * and toJson and toJsonObject write that layout back. toSelectedFileNamesJson lists the names of
 * flagged entries, plus any DNG paired with them during the last parse. A static sequence counter,
 * shared by every instance, supplies the numbers in generated local names, and it is raised
 * whenever a descriptor adopts a number parsed from an existing name. Instances travel as
 * Parcelables, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.fentarel.android.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta data for a gallery media file
 */
public class GalleryFileDescriptor extends GalleryItem {
    /**
     * Index-aligned with TYPE_FLAGS: setFileType and isTypeInMask find a lowercase extension's
     * position here and take the flag at the same index, so both arrays must keep the same length
     * and order.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[]{"jpg", "dng", "mp4", "mov", "2nd"};
    public static final String[] THUMBNAIL_EXTENSIONS = new String[]{"thm"};

    // Filter flags matching SUPPORTED_EXTENSIONS: 1 for photos, 2 for videos
    private static final int[] TYPE_FLAGS = new int[] {1, 1, 2, 2, 2};

    /**
     * Highest sequence number handed out or adopted so far. It is read and changed only inside the
     * synchronized syncSequenceCounter and nextSequence, so concurrent callers cannot get the same
     * number.
     */
    private static long sequenceCounter = 0;

    private String thumbnailDir; // The path of folder containing the local thumbnail on phone
    /**
     * Built by concatenating thumbnailDir and thumbnailLocalName with no separator added, so
     * thumbnailDir has to end with one for the result to be a usable path.
     */
    private Uri uri; // Uri of the local thumbnail copy

    private String localFileName;
    private String thumbnailLocalName; // File name of the local copy of thumbnail

    private Uri fileUri; // Uri of the media file

    private String fileName;
    private Date createDate;
    private String fileType;
    private int fileSize;
    private String thumbnailFileName;
    private Date thumbnailDate;
    private String thumbnailFileType;
    private int thumbnailFileSize;
    private String secondFileName;
    private Date secondDate;
    private String secondFileType;
    private int secondFileSize;
    private String directory;

    /**
     * Taken from a one-character prefix of fileName in setFileName; compared in isSameAs.
     */
    private int storageId;
    /**
     * Bit mask from TYPE_FLAGS for fileType, tested by matchesFilter. It stays 0 for an unknown
     * type, so such a file matches no filter.
     */
    private int typeFlags;

    private boolean remote = false;
    private boolean local = false;
    /**
     * Chooses between the main and the second file in getDisplayName and getDisplaySize. Because
     * it starts true, a second file is shown when one exists, unless it is unchecked.
     */
    private boolean checked = true; // for selection of 2nd file
    private boolean collected = false;
    private boolean placeholder = false;

    /**
     * Both links are two-way: setCacheDescriptor and setEditedDescriptor also set or clear the
     * back reference on the other object.
     */
    private GalleryCacheFileDescriptor cacheDescriptor;
    private GalleryEditedFileDescriptor editedDescriptor;

    /**
     * -1 means no number yet. The generate methods then draw one from nextSequence, and both local
     * names reuse that number.
     */
    private long sequenceNo = -1;   // avoid mismatch between Jpeg and Thumbnail

    private int bitRate = 0; //For video file
    private double frameRate = 0; //For video file
    private long duration = 0; //For video file
    private int imgWidth = 0; //For video file
    private int imgHeight = 0; //For video file
    private String codeFormat = ""; //For video file

    /**
     * Shared by all instances. It maps the file name of the entry a DNG was paired with to that
     * DNG's descriptor. parseDescriptorList clears and refills it, and toSelectedFileNamesJson
     * reads entries from it without removing them.
     */
    private static HashMap<String, GalleryFileDescriptor> dngDescriptors = new HashMap<>();

    public GalleryFileDescriptor() {}

    /**
     * Adopts a number parsed from an existing local name and raises the shared counter to it, so
     * later generated names carry on after it.
     */
    public GalleryFileDescriptor(long srlNo) {
        setSequenceNo(srlNo);
    }

    /**
     * Only moves the counter upward. With the counter at 5, syncing 3 keeps 5 and syncing 9 sets
     * 9, and syncing -1 from an unreadable name changes nothing.
     */
    private static synchronized void syncSequenceCounter(long counter) {
        if (sequenceCounter <= counter) {
            sequenceCounter = counter;
        }
    }

    /**
     * Returns the counter after incrementing it, so starting from 0 the first number handed out is
     * 1. The else branch resets a negative counter to 0 and returns 0.
     */
    private static synchronized long nextSequence() {
        if (sequenceCounter >= 0) {
            sequenceCounter++;
        } else {
            sequenceCounter = 0;
        }
        return sequenceCounter;
    }

    private void setSequenceNo(long srlNo) {
        sequenceNo = srlNo;
        syncSequenceCounter(sequenceNo);
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    /**
     * Sets the folder of this file's local thumbnail on user's phone
     * @param path folder path
     */
    public void setThumbnailDir(String path) {
        this.thumbnailDir = path;
        // With a directory but no local thumbnail name, the current uri is kept. Only a null
        // directory clears it, and with both present it is rebuilt, e.g. "/data/thumbs/" plus
        // "YUN00000007.thm".
        if (this.thumbnailDir == null || thumbnailLocalName == null) {
            if (this.thumbnailDir == null) {
                setUri((Uri) null);
            }
        } else {
            setUri(Uri.parse(this.thumbnailDir + thumbnailLocalName));
        }
    }

    public String getThumbnailDir() {
        return this.thumbnailDir;
    }
    /**
     * Gets the file name of the thumbnail file locally on user's phone
      */
    public String getThumbnailLocalName() {
        return(this.thumbnailLocalName);
    }

    public void clearThumbnailLocalName() {
        // The uri is dropped too because it was built from this name. thumbnailDir stays, so
        // generateThumbnailFileName can rebuild both later.
        thumbnailLocalName = null;
        setUri((Uri) null);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getThumbnailUri() {
        return uri;
    }

    public void setThumbnailFileName(String fileName) {
        this.thumbnailFileName = fileName;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    /**
     * Clears local file info
     */
    public void clearLocalFile() {
        // Only the local name, the local flag and duration are reset; thumbnailDir and the
        // thumbnail name stay.
        localFileName = null;
        duration = 0;
        local = false;
    }

    @Override
    public String getLocalFileName() {
        return localFileName;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    @Override
    public Uri getUri() {
        return fileUri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        try {
            // storageId is taken only when the dash sits at index 1, i.e. a one-character prefix.
            // "3-clip.mp4" gives 3, while "12-clip.mp4" leaves it unchanged. A null name or a
            // non-numeric prefix is swallowed and also leaves it unchanged.
            int pos = fileName.indexOf("-");
            if (pos == 1) {
                storageId = Integer.parseInt(fileName.substring(0, pos));
            }
        } catch (Exception e) {
        }
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCreateDate() {
        return(this.createDate);
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
        // Matches case-insensitively, so "MP4" hits index 2 and gives flag 2. On no match,
        // typeFlags keeps its earlier value and only a warning is logged. fileType must not be
        // null because toLowerCase is called on it.
        for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
            if(fileType.toLowerCase().compareTo(SUPPORTED_EXTENSIONS[i]) == 0) {
                typeFlags = TYPE_FLAGS[i];
                return;
            }
        }
        Log.w("GalleryFileDescriptor", "Unknown file type: " + fileType);
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setSecondFileName(String name) {
        this.secondFileName = name;
    }

    public String getSecondFileName() {
        return secondFileName;
    }

    public void setSecondDate(Date date) {
        this.secondDate = date;
    }

    public Date getSecondDate() {
        return secondDate;
    }

    public String getSecondFileType() {
        return secondFileType;
    }

    public void setSecondFileType(String type) {
        this.secondFileType = type;
        // Only checks the extension to decide whether to log. Unlike setFileType it sets no type
        // flags, so filtering follows the main file alone.
        for (String ext: SUPPORTED_EXTENSIONS) {
            if(secondFileType.toLowerCase().compareTo(ext) == 0) {
                return;
            }
        }
        Log.w("GalleryFileDescriptor", "Unknown 2nd file type: " + secondFileType);
    }

    public int getSecondFileSize() {
        return secondFileSize;
    }

    public void setSecondFileSize(int size) {
        secondFileSize = size;
    }

    public String getDisplayName() {
        // The second file wins only when it exists and checked is set; otherwise the main file
        // name is used. getDisplaySize makes the same choice for the size.
        if (isChecked() && hasSecondFile()) {
            return(secondFileName);
        }
        return(fileName);
    }

    public int getDisplaySize() {
        if (isChecked() && hasSecondFile()) {
            return (secondFileSize);
        }
        return(fileSize);
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    @Override
    public boolean isRemote() {
        return remote;
    }

    public void setLocal(boolean isLocal) {
        this.local = isLocal;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setChecked(boolean checked) {
        // Selection changes only for entries not marked local that have a second file. For local
        // entries or single files the call is ignored and checked keeps its value.
        if (!isLocal() && hasSecondFile()) {
            this.checked = checked;
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean hasSecondFile() {
        return(secondFileName != null);
    }

    public void setCacheDescriptor(GalleryCacheFileDescriptor desc) {
        // Clears the old cache descriptor's back reference before replacing it, so the old one no
        // longer points here. Passing null just detaches the current one.
        if(cacheDescriptor != null) {
            cacheDescriptor.setFileRef(null);
        }

        cacheDescriptor = desc;

        if(cacheDescriptor != null) {
            cacheDescriptor.setFileRef(this);
        }
    }

    public GalleryCacheFileDescriptor getCacheDescriptor() {
        return cacheDescriptor;
    }

    @Override
    public boolean hasCacheDescriptor() {
        return cacheDescriptor != null;
    }

    public boolean isPairedWithCache(GalleryCacheFileDescriptor desc) {
        // Matching is decided by the cache descriptor's matchesRemote, and null never pairs.
        return(desc != null && desc.matchesRemote(this));
    }

    public void setEditedDescriptor(GalleryEditedFileDescriptor desc) {
        // Same two-way linking as setCacheDescriptor, done through setOwner on the edited
        // descriptor.
        if(editedDescriptor != null) {
            editedDescriptor.setOwner(null);
        }

        editedDescriptor = desc;

        if(editedDescriptor != null) {
            editedDescriptor.setOwner(this);
        }
    }

    @Override
    public boolean hasEditedDescriptor() {
        return editedDescriptor != null;
    }

    public boolean isPairedWithEdited(GalleryEditedFileDescriptor desc) {
        return desc != null && desc.matches(this);
    }

    @Override
    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public boolean isCollected() {
        return collected;
    }

    public boolean isSameAs(GalleryFileDescriptor desc) {
        if(this == desc) {
            // return true even if desc is placeholder!
            return true;
        }

        // Two distinct descriptors count as the same only if neither is a placeholder and all of
        // these match: storage id; thumbnail name, date, type and size; main name, date, type and
        // size; whether a second file exists; and, when it does, all four second-file fields.
        // Local names, uris and flags are not compared.
        if (placeholder || desc.isPlaceholder()) {
            return(false);
        }
        if (storageId != desc.getStorageId()) {
            return(false);
        }
        if (thumbnailFileName.compareTo(desc.getThumbnailFileName()) != 0) {
            return(false);
        }
        if (thumbnailDate.compareTo(desc.getThumbnailDate()) != 0) {
            return(false);
        }
        if (thumbnailFileType.compareTo(desc.getThumbnailFileType()) != 0) {
            return(false);
        }
        if (thumbnailFileSize != desc.getThumbnailFileSize()) {
            return(false);
        }
        if (fileName.compareTo(desc.getFileName()) != 0) {
            return(false);
        }
        if (createDate.compareTo(desc.getCreateDate()) != 0) {
            return(false);
        }
        if (fileType.compareTo(desc.getFileType()) != 0) {
            return(false);
        }
        if (fileSize != desc.getFileSize()) {
            return(false);
        }
        if (hasSecondFile() != desc.hasSecondFile()) {
            return(false);
        }
        if (hasSecondFile()) {
            if (secondFileName.compareTo(desc.getSecondFileName()) != 0) {
                return(false);
            }
            if (secondDate.compareTo(desc.getSecondDate()) != 0) {
                return(false);
            }
            if (secondFileType.compareTo(desc.getSecondFileType()) != 0) {
                return(false);
            }
            if (secondFileSize != desc.getSecondFileSize()) {
                return(false);
            }
        }
        return(true);
    }

    @Override
    public String getDateCategory() {
        // Groups files by calendar day using the default time zone, so every createDate within one
        // local day gives the same yyyy-MM-dd string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return(sdf.format(createDate));
    }

    @Override
    public boolean matchesFilter(int flags) {
        // flags is a mask of TYPE_FLAGS bits. For example, flags 3 matches any known type, and
        // flags 1 against typeFlags 2 gives 0, which is no match.
        return (flags & typeFlags) != 0;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Orders by createDate against descriptors of this class and cache descriptors. Against
        // any other object it returns -1, so this one sorts first.
        if(o instanceof GalleryFileDescriptor) {
            return(createDate.compareTo(((GalleryFileDescriptor)o).getCreateDate()));
        }
        if(o instanceof GalleryCacheFileDescriptor) {
            return(createDate.compareTo(((GalleryCacheFileDescriptor)o).getCreateDate()));
        }
        return(-1);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public int getStorageId() {
        return(storageId);
    }

    /**
     * Generate local file name based on sequence number
     * Use format YUNnnnnnnnn.ext (nnnnnnnn 8 - digit, ext is the file type)
     */
    public void generateLocalFileName() {
        // Runs only once, and an existing local name is kept. The number is zero-padded to at
        // least eight digits, so sequence 42 with type "jpg" gives YUN00000042.jpg.
        if(localFileName == null) {
            if(sequenceNo == -1) {
                sequenceNo = nextSequence();
            }
            localFileName = String.format("YUN%08d.%s", sequenceNo, fileType);
        }
    }

    /**
     *  Generate thumbnail file name based on sequence number
     *  Use format YUNnnnnnnnn.ext (nnnnnnnn 8 - digit, ext is the thumbnail file type)
     */
    public void generateThumbnailFileName() {
        // Shares sequenceNo with generateLocalFileName, so the thumbnail and the media file get
        // the same number, e.g. YUN00000042.thm beside YUN00000042.jpg. The uri is rebuilt only if
        // thumbnailDir is already set.
        if(thumbnailLocalName == null) {
            if(sequenceNo == -1) {
                sequenceNo = nextSequence();
            }
            thumbnailLocalName = String.format("YUN%08d.%s", sequenceNo, thumbnailFileType);
            // Regenerate Uri
            if(thumbnailDir != null) {
                setUri(Uri.parse(thumbnailDir + thumbnailLocalName));
            }
        }
    }

    public void setThumbnailDate(Date date) {
        this.thumbnailDate = date;
    }

    public Date getThumbnailDate() {
        return thumbnailDate;
    }

    public String getThumbnailFileType() {
        return thumbnailFileType;
    }

    public void setThumbnailFileType(String type) {
        this.thumbnailFileType = type;
    }

    public int getThumbnailFileSize() {
        return thumbnailFileSize;
    }

    public void setThumbnailFileSize(int fileSize) {
        this.thumbnailFileSize = fileSize;
    }

    /**
     * Creates placeholder file descriptor from a local file
     * @param file placeholder file
     * @return GalleryFileDescriptor for placeholder
     */
    public static GalleryFileDescriptor createFromFile(File file) {
        if(file != null) {
            // Only a file whose name parseSequenceNo can read becomes a placeholder, and any other
            // file yields null. Remote names are set to empty strings, and both dates come from
            // the file's last-modified time.
            long srlNo = parseSequenceNo(file.getName());
            if (srlNo == -1) {
                return (null);
            }

            GalleryFileDescriptor ret = new GalleryFileDescriptor(srlNo);
            ret.localFileName = file.getName();
            ret.local = true;

            ret.placeholder = true;

            ret.directory = GalleryUtils.getParentPath(file.getPath());
            ret.fileSize = (int) file.length();
            ret.createDate = new Date(file.lastModified());
            ret.thumbnailDate = new Date(file.lastModified());
            ret.fileName = "";
            ret.thumbnailFileName = "";
            ret.setFileType(GalleryUtils.getExtension(file.getName()));

            return (ret);
        }
        return(null);
    }

    private static long parseSequenceNo(String fileName) {
        // Reads the text from index 3 up to the first dot, so "YUN00000042.jpg" gives 42. The
        // first three characters are skipped unchecked. A null name, a dot at index 3 or earlier,
        // or non-digits give -1.
        try {
            if(fileName != null) {
                int pos = fileName.indexOf(".");
                if (pos > 3) {
                    return(Long.parseLong(fileName.substring(3, pos)));
                }
            }
        } catch (Exception e) {
            Log.w("GalleryFileDescriptor", "Cannot parse sequence number from the file name: " + fileName);
        }
        return(-1);
    }

    //check if filename type is in mask for filter criteria
    public static boolean isTypeInMask(String name, int mask) {
        // Uses the text after the last dot, so "clip.MOV" gives mov with flag 2, which lies in
        // mask 2 or 3. A name with no dot uses the whole name. A null name is caught, and it
        // returns false like an unknown extension does.
        try {
            String ext = name.substring(name.lastIndexOf(".")+1,name.length());
            for (int i = 0;  i < SUPPORTED_EXTENSIONS.length; i++) {
                if(ext.toLowerCase().compareTo(SUPPORTED_EXTENSIONS[i]) == 0) {
                    return (TYPE_FLAGS[i] & mask) != 0;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return(false);
    }

    public static ArrayList<GalleryFileDescriptor> parseDescriptorList(String jsonStr) {
        if (jsonStr == null) {
            return(null);
        }
        // The shared DNG map is cleared before any parsing, so pairings from an earlier call are
        // gone even if this call fails or returns null.
        dngDescriptors.clear();

        ArrayList<GalleryFileDescriptor> files = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        JSONObject dta;
        try {
            dta = new JSONObject(jsonStr);
            //Check empty media list firstly
            String test = dta.getString("image");
            if(test.isEmpty()){
                return null;
            }

            JSONArray jArray = dta.getJSONArray("media");
            int length = jArray.length();
            // Any bad entry, such as a missing key, a non-numeric size or an unparsable date,
            // aborts the whole parse and returns null rather than a partial list.
            for (int i = 0; i < length; i++) {
                JSONObject obj = jArray.getJSONObject(i);
                GalleryFileDescriptor fd;
                if (obj.has("localFileName")) {
                    String localFileName = obj.getString("localFileName");
                    long srlNo = parseSequenceNo(localFileName);
                    // An unreadable local name gives -1, which leaves the entry free to adopt its
                    // thumbnail's number below.
                    fd = new GalleryFileDescriptor(srlNo);
                    fd.localFileName = localFileName;
                } else {
                    fd = new GalleryFileDescriptor();
                }
                fd.setFileName(obj.getString("fileName"));
                fd.setFileSize(Integer.parseInt(obj.getString("fileSize")));
                fd.setFileType(obj.getString("fileType"));
                fd.setCreateDate(sdf.parse(obj.getString("createDate")));

                // For DNG file we keep the file descriptor independently!!!
                if(fd.getFileType().toLowerCase().compareTo("dng") == 0) {
                    // A DNG entry is never added to the result. It is attached to the latest
                    // earlier entry whose file name contains the stripped name, so it must come
                    // after its partner in the array. With no partner, or a null stripped name, it
                    // is dropped.
                    String baseName = GalleryUtils.stripExtension(fd.getFileName());

                    if(baseName != null) {
                        for (int j = files.size() - 1; j >= 0; j--) {
                            if (files.get(j).getFileName().contains(baseName)) {
                                dngDescriptors.put(files.get(j).getFileName(), fd);
                                break;
                            }
                        }
                    }

                } else if (obj.has("thumbnail")) {
                    // Reached only for non-DNG entries that have a thumbnail object, and only
                    // these are added; an entry without a thumbnail is left out.
                    JSONObject thumbnail = obj.getJSONObject("thumbnail");
                    if (thumbnail != null) {
                        if (thumbnail.has("localFileName")) {
                            String localFileName = thumbnail.getString("localFileName");
                            long srlNo = parseSequenceNo(localFileName);
                            // The thumbnail's number fills in a missing media number. When both
                            // exist and differ, continue skips the entry, so it is never added.
                            if (fd.getSequenceNo() == -1) {
                                fd.setSequenceNo(srlNo);
                            } else {
                                // Try to verify JPEG & Thumbnail matches!!!
                                if(fd.getSequenceNo() != srlNo) {
                                    Log.w("GalleryFileDescriptor", "Sequence No. of thumbnail is different to that of media file!");
                                    continue;
                                }
                            }
                            fd.thumbnailLocalName = localFileName;
                        }

                        fd.setThumbnailFileName(thumbnail.getString("fileName"));
                        fd.setThumbnailFileSize(Integer.parseInt(thumbnail.getString("fileSize")));
                        fd.setThumbnailFileType(thumbnail.getString("fileType"));
                        fd.setThumbnailDate(sdf.parse(thumbnail.getString("createDate")));
                    }

                    if (obj.has("second")) {
                        JSONObject second = obj.getJSONObject("second");
                        if (second != null) {
                            fd.setSecondFileName(second.getString("fileName"));
                            fd.setSecondFileSize(Integer.parseInt(second.getString("fileSize")));
                            fd.setSecondFileType(second.getString("fileType"));
                            fd.setSecondDate(sdf.parse(second.getString("createDate")));
                        }
                    }

                    // Added only after the thumbnail and second-file fields are filled, so each
                    // kept entry is complete.
                    files.add(fd);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
        return(files);
    }

    //convert array list of file descriptors to json string
    public static String toJson(ArrayList<GalleryFileDescriptor> fileArray) {

        if(fileArray == null) {
            return(null);
        }

        JSONObject dta;
        try {
            dta = new JSONObject();
            // The value is written with embedded quote characters; parseDescriptorList only
            // requires it to be non-empty, so the output passes its empty-list check.
            dta.put("image","\"FENTAREL\"");
            JSONArray mar = new JSONArray();

            for (GalleryFileDescriptor fd : fileArray) {

                // An entry whose toJsonObject fails comes back null and is left out instead of
                // aborting the whole array.
                JSONObject obj = fd.toJsonObject();

                if(obj != null) {
                    mar.put(obj);
                }
            }

            dta.put("media", mar);
        }
        catch(JSONException e) {
            e.printStackTrace();
            return(null);
        }
        return(dta.toString());
    }

    protected JSONObject toJsonObject() {
        JSONObject obj = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            obj = new JSONObject();

            // A null localFileName makes JSONObject.put drop the key, so a later parse treats the
            // entry as having no local name.
            obj.put("localFileName", localFileName);
            obj.put("fileName", fileName);
            obj.put("fileSize", fileSize);
            obj.put("fileType", fileType);
            // createDate and thumbnailDate, plus secondDate when there is a second file, must be
            // set because each is formatted. The pattern is the same one parseDescriptorList
            // reads.
            obj.put("createDate", sdf.format(createDate));

            // Video metadata is written only for mov and mp4 in any case, as strings;
            // parseDescriptorList does not read these keys back.
            if (fileType.toUpperCase().equals("MOV") || fileType.toUpperCase().equals("MP4")) {
                obj.put("avgBitRate", "" + bitRate);
                obj.put("frameRate", ""+frameRate);
                obj.put("duration", ""+duration);
                obj.put("imgWidth",""+imgWidth);
                obj.put("imgHeight",""+imgHeight);
                obj.put("codeFormat",codeFormat);
            }

            // A thumbnail object is always written, so entries serialized here pass the thumbnail
            // check in parseDescriptorList.
            JSONObject thumb = new JSONObject();
            thumb.put("localFileName", thumbnailLocalName);
            thumb.put("fileName", thumbnailFileName);
            thumb.put("fileSize", thumbnailFileSize);
            thumb.put("fileType", thumbnailFileType);
            thumb.put("createDate", sdf.format(thumbnailDate));

            obj.put("thumbnail", thumb);

            // Unlike the main file and the thumbnail, the second file gets no localFileName key.
            if (hasSecondFile()) {
                JSONObject second = new JSONObject();
                second.put("fileName", secondFileName);
                second.put("fileSize", secondFileSize);
                second.put("fileType", secondFileType);
                second.put("createDate", sdf.format(secondDate));
                obj.put("second",second);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
            obj = null;
        }

        return(obj);
    }

    //create json string for selected files in array list
    public static String toSelectedFileNamesJson(ArrayList<GalleryFileDescriptor> fileArray) {

        if(fileArray == null) {
            return(null);
        }

        // Each selected name is followed by a comma, and the last comma is removed before closing,
        // so one entry with a paired DNG gives {"media":["a.jpg","a.dng"]}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"media\":[");

        boolean selfound = false;

        for (GalleryFileDescriptor fd : fileArray) {
            // Includes entries whose remote flag is set, which isRemote returns.
            if(fd.isRemote()){
                sb.append("\"").append(fd.getFileName()).append("\",");
                selfound = true;
                // Also include the paired .DNG file
                GalleryFileDescriptor dngDesc = dngDescriptors.get(fd.getFileName());
                if(dngDesc != null) { // Found corresponding .DNG
                    sb.append("\"").append(dngDesc.getFileName()).append("\",");
                }
            }
        }

        // Returns null, not an empty list, when nothing is flagged. This also keeps deleteCharAt
        // from removing the opening bracket.
        if(!selfound) {
            return(null);
        }

        sb.deleteCharAt(sb.length() - 1);
        sb.append("]}");

        return(sb.toString());

    }

    public static final Parcelable.Creator<GalleryFileDescriptor> CREATOR = new Parcelable.Creator<GalleryFileDescriptor>() {
        @Override
        public GalleryFileDescriptor createFromParcel(Parcel in) {
            return(new GalleryFileDescriptor(in));
        }

        @Override
        public GalleryFileDescriptor[] newArray(int size) {
            return(new GalleryFileDescriptor[size]);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass part. Each
     * nullable field is preceded by an int flag, where 1 means a value follows.
     */
    private GalleryFileDescriptor(Parcel in) {
        super(in);

        // Assigned directly rather than through setSequenceNo, so unparceling does not raise the
        // shared counter.
        sequenceNo = in.readLong();

        if(in.readInt() == 1) {
            thumbnailDir = in.readString();
        }

        if(in.readInt() == 1) {
            thumbnailLocalName = in.readString();
        }

        if(in.readInt() == 1) {
            // The uri is restored as written, not rebuilt from thumbnailDir and
            // thumbnailLocalName.
            uri = Uri.parse(in.readString());
        }

        if(in.readInt() == 1){
            thumbnailFileName = in.readString();
        }

        if(in.readInt() == 1){
            thumbnailDate = new Date(in.readLong());
        }

        if(in.readInt() == 1){
            thumbnailFileType = in.readString();
        }

        thumbnailFileSize = in.readInt();

        if(in.readInt() == 1){
            directory = in.readString();
        }

        if(in.readInt() == 1) {
            localFileName = in.readString();
        }

        if(in.readInt() == 1) {
            fileUri = Uri.parse(in.readString());
        }

        if(in.readInt() == 1){
            fileName = in.readString();
        }

        if(in.readInt() == 1){
            createDate = new Date(in.readLong());
        }

        if(in.readInt() == 1){
            fileType = in.readString();
        }

        fileSize = in.readInt();

        // The second-file block exists only if the writer's hasSecondFile was true; otherwise
        // these fields keep their defaults.
        if(in.readInt() == 1){
            if(in.readInt() == 1){
                secondFileName = in.readString();
            }

            if(in.readInt() == 1){
                secondDate = new Date(in.readLong());
            }

            if(in.readInt() == 1){
                secondFileType = in.readString();
            }

            secondFileSize = in.readInt();
        }

        if(in.readInt() == 1) {
            // Going through setCacheDescriptor restores the back reference from the cache
            // descriptor to this new instance; the edited descriptor below is handled the same
            // way.
            setCacheDescriptor(GalleryCacheFileDescriptor.CREATOR.createFromParcel(in));
        }

        if(in.readInt() == 1) {
            setEditedDescriptor(GalleryEditedFileDescriptor.CREATOR.createFromParcel(in));
        }

        bitRate = in.readInt();
        frameRate = in.readDouble();
        duration = in.readLong();
        imgWidth = in.readInt();
        imgHeight = in.readInt();

        if(in.readInt() == 1) {
            // An empty codeFormat was written as flag 0, and in that case the empty default stays.
            codeFormat = in.readString();
        }

        storageId = in.readInt();
        typeFlags = in.readInt();
        remote = in.readInt() == 1;
        local = in.readInt() == 1;
        checked = in.readInt() == 1;
        collected = in.readInt() == 1;
        placeholder = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(sequenceNo);

        if(thumbnailDir != null) {
            dest.writeInt(1);
            dest.writeString(thumbnailDir);
        } else {
            dest.writeInt(0);
        }

        if(thumbnailLocalName != null) {
            dest.writeInt(1);
            dest.writeString(thumbnailLocalName);
        } else {
            dest.writeInt(0);
        }

        if(uri != null) {
            dest.writeInt(1);
            dest.writeString(uri.toString());
        } else {
            dest.writeInt(0);
        }

        if(thumbnailFileName != null){
            dest.writeInt(1);
            dest.writeString(thumbnailFileName);
        }else{
            dest.writeInt(0);
        }

        if(thumbnailDate != null){
            dest.writeInt(1);
            dest.writeLong(thumbnailDate.getTime());
        }else{
            dest.writeInt(0);
        }

        if(thumbnailFileType != null){
            dest.writeInt(1);
            dest.writeString(thumbnailFileType);
        }else{
            dest.writeInt(0);
        }

        dest.writeInt(thumbnailFileSize);

        if(directory != null){
            dest.writeInt(1);
            dest.writeString(directory);
        }else{
            dest.writeInt(0);
        }

        if(localFileName != null) {
            dest.writeInt(1);
            dest.writeString(localFileName);
        }else{
            dest.writeInt(0);
        }

        if(fileUri != null) {
            dest.writeInt(1);
            dest.writeString(fileUri.toString());
        } else {
            dest.writeInt(0);
        }

        if(fileName != null){
            dest.writeInt(1);
            dest.writeString(fileName);
        }else{
            dest.writeInt(0);
        }

        if(createDate != null){
            dest.writeInt(1);
            dest.writeLong(createDate.getTime());
        }else{
            dest.writeInt(0);
        }

        if(fileType != null){
            dest.writeInt(1);
            dest.writeString(fileType);
        }else{
            dest.writeInt(0);
        }

        dest.writeInt(fileSize);

        // Writes a presence flag and then the four fields. secondFileName is non-null here by
        // hasSecondFile, yet it keeps its own flag to match the reader.
        if(hasSecondFile()) {
            dest.writeInt(1);

            if(secondFileName != null){
                dest.writeInt(1);
                dest.writeString(secondFileName);
            }else{
                dest.writeInt(0);
            }

            if(secondDate != null){
                dest.writeInt(1);
                dest.writeLong(secondDate.getTime());
            }else{
                dest.writeInt(0);
            }

            if(secondFileType != null){
                dest.writeInt(1);
                dest.writeString(secondFileType);
            }else{
                dest.writeInt(0);
            }

            dest.writeInt(secondFileSize);
        } else {
            dest.writeInt(0);
        }

        if(hasCacheDescriptor()) {
            dest.writeInt(1);
            // The nested descriptor writes its fields inline, so its reader must consume exactly
            // that much for the fields after it to line up.
            cacheDescriptor.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if(hasEditedDescriptor()) {
            dest.writeInt(1);
            editedDescriptor.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(bitRate);
        dest.writeDouble(frameRate);
        dest.writeLong(duration);
        dest.writeInt(imgWidth);
        dest.writeInt(imgHeight);

        // Only a non-empty codeFormat is written; codeFormat must not be null here.
        if(codeFormat.length() > 0) {
            dest.writeInt(1);
            dest.writeString(codeFormat);
        }else{
            dest.writeInt(0);
        }

        dest.writeInt(storageId);
        dest.writeInt(typeFlags);
        // The five booleans are written as 1 or 0 in the order the constructor reads them.
        dest.writeInt(remote ? 1 : 0);

        dest.writeInt(local ? 1 : 0);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(collected ? 1 : 0);
        dest.writeInt(placeholder ? 1 : 0);
    }
}
