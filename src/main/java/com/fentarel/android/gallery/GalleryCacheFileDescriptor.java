/*
 * Describes one locally cached gallery media file: its directory and name, a creation date and
 * type worked out from the name, a thumbnail location, a duration and a collected flag.
 * setFileName reads the date from an underscore-prefixed timestamp suffix in the name, falls back
 * to the file's modification time, and sets the type from a video extension. A cached item can be
 * linked to a remote GalleryFileDescriptor by name prefix and a creation time within five seconds,
 * and it keeps an edited descriptor whose owner link it updates. Lists go to and from a JSON
 * object holding a "media" array, and single items travel through a Parcel in a fixed field order
 * with presence flags.
 */
package com.fentarel.android.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryCacheFileDescriptor extends GalleryItem {
	/**
	 * Held weakly, so this descriptor does not keep the remote descriptor reachable; getFileRef
	 * gives null when it was never set or has been collected.
	 */
	private WeakReference<GalleryFileDescriptor> fileRef;
	private GalleryEditedFileDescriptor editedDescriptor;
	/**
	 * Starts at -1 and is only carried through parcels unchanged.
	 */
	private long parcelId = -1;
	private static long nextId = 0;
	private String directory;
	private String fileName;
	private Uri uri;
	private Date creationDate;
	private String thumbnailDir;
	private String thumbnailName;
	private Uri thumbnailUri;
	private long duration;
	/**
	 * Bit value tested by matchesFilter; 2 also makes toJsonObject write the duration.
	 */
	private int type;
	private boolean collected;

	public static final String[] VIDEO_EXTENSIONS = { "mp4", "mov" };
	/**
	 * Matched to VIDEO_EXTENSIONS by index, so both arrays must keep the same length and order.
	 */
	private static final int[] EXTENSION_TYPES = { 2, 2 };

	public void setDirectory(String path) {
		this.directory = path;
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public String getLocalFileName() {
		return fileName;
	}

	/**
	 * The file time fallback needs directory set first, because with a null directory no fallback
	 * is tried.
	 */
	public void setFileName(String name) {
		this.fileName = name;
		this.creationDate = parseDateFromName(name);
		if (this.creationDate == null && directory != null && fileName != null) {
			long fileMtime = 0;
			// If no creation date in the name, get last modified time
			try {
				// The path is a plain concatenation, so directory must end with a separator;
				// File.lastModified returns 0 for a missing file, which becomes time 0.
				File file = new File(directory + fileName);
				fileMtime = file.lastModified();
			} catch (SecurityException e) {
				e.printStackTrace();
				fileMtime = 0;
			}
			creationDate = new Date(fileMtime);
		}
		int count = 0;
		// Extensions are compared against the lower-cased name, so "clip.MOV" gets type 2 and
		// returns before the date check below.
		if (fileName != null) {
			for (String extension : VIDEO_EXTENSIONS) {
				if (fileName.toLowerCase().endsWith(extension)) {
					this.type = EXTENSION_TYPES[count];
					return;
				}
				count++;
			}
		} else {
			this.type = 0;
		}
		// Only non-video names reach this, and it throws when neither the name nor the file gave a
		// date.
		if (this.fileName != null && this.creationDate == null) {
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
		return this.creationDate;
	}

	public void setThumbnailDir(String dir) {
		this.thumbnailDir = dir;
		// The thumbnail URI is rebuilt whenever both parts are set and cleared when the directory
		// is null; a non-null directory with no name leaves the previous URI as it was.
		if (this.thumbnailDir != null && this.thumbnailName != null) {
			setThumbnailUri(Uri.parse(this.thumbnailDir + this.thumbnailName));
		} else if (this.thumbnailDir == null) {
			setThumbnailUri((Uri) null);
		}
	}

	public String getThumbnailDir() {
		return thumbnailDir;
	}

	public void setThumbnailName(String name) {
		this.thumbnailName = name;
		// Mirrors setThumbnailDir: rebuild when both parts exist, clear when the name is null.
		if (thumbnailDir != null && this.thumbnailName != null) {
			setThumbnailUri(Uri.parse(this.thumbnailDir + this.thumbnailName));
		} else if (this.thumbnailName == null) {
			setThumbnailUri((Uri) null);
		}
	}

	public String getThumbnailLocalName() {
		return this.thumbnailName;
	}

	public void setThumbnailUri(Uri uri) {
		this.thumbnailUri = uri;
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
		// An item counts as local exactly when it has a file name.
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

	public GalleryCacheFileDescriptor() {

	}

	void setFileRef(GalleryFileDescriptor ref) {
		this.fileRef = new WeakReference<GalleryFileDescriptor>(ref);
	}

	public GalleryFileDescriptor getFileRef() {
		return this.fileRef != null ? this.fileRef.get() : null;
	}

	private static Date parseDateFromName(String name) {
		// Parsing starts at the last underscore and the pattern includes that underscore;
		// DateFormat.parse(String) ignores text after the fourteen digits, so an extension after
		// them does not block parsing. The default time zone is used, and any failure logs a
		// warning and gives null.
		int underscore = name != null ? name.lastIndexOf('_') : -1;
		if (underscore < 0)
			return null;
		DateFormat df = new SimpleDateFormat("_yyyyMMddHHmmss");
		try {
			return df.parse(name.substring(underscore));
		} catch (Exception e) {
			Log.w("GalleryCacheFileD...", "Wrong date format in " + name);
			return null;
		}
	}

	/**
	 * Matches only when the stripped remote name is a prefix of the local file name and both
	 * creation times exist and lie at most 5000 ms apart: times 3 s apart match, times 6 s apart
	 * do not.
	 */
	public boolean matchesRemote(GalleryFileDescriptor fileDesc) {
		if (fileDesc == null || fileName == null)
			return false;
		String mediaName = GalleryUtils.stripExtension(fileDesc
				.getFileName());
		if (mediaName == null || !fileName.startsWith(mediaName))
			return false;
		Date fileDate = fileDesc.getCreateDate();
		if (creationDate == null || fileDate == null)
			return false;
		if (Math.abs(creationDate.getTime() - fileDate.getTime()) > 5000) {
			Log.i("GalleryCacheFileD...", "Cannot associate " + fileName
					+ " with the remote one ("
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(fileDate)
					+ ").");
			return false;
		}
		return true;
	}

	public void setEditedDescriptor(GalleryEditedFileDescriptor descriptor) {
		// Detaching the old descriptor first means only the current owner stays linked to it;
		// passing null just detaches.
		if (this.editedDescriptor != null) {
			this.editedDescriptor.setOwner((GalleryItem) null);
		}
		this.editedDescriptor = descriptor;
		if (this.editedDescriptor != null) {
			this.editedDescriptor.setOwner(this);
		}
	}

	@Override
	public boolean hasEditedDescriptor() {
		return this.editedDescriptor != null;
	}

	public boolean matchesEdited(GalleryEditedFileDescriptor descriptor) {
		return descriptor != null && descriptor.matches(this);
	}

	@Override
	public String getDateCategory() {
		// Formats with the default locale and time zone and needs a non-null creation date.
		return new SimpleDateFormat("yyyy-MM-dd").format(this.creationDate);
	}

	@Override
	public boolean matchesFilter(int filter) {
		// Bitwise test: filters 2 or 3 match type 2, and type 0 never matches.
		return (filter & this.type) != 0;
	}

	@Override
	public int compareTo(@NonNull Object another) {
		if (another instanceof GalleryCacheFileDescriptor) {
			return this.creationDate. compareTo(((GalleryCacheFileDescriptor)another).getCreateDate());
		}
		else if (another instanceof GalleryFileDescriptor) {
			return this.creationDate. compareTo(((GalleryFileDescriptor)another).getCreateDate());
		}
		return -1;
	}

	/**
	 * Any exception while reading, including a missing key or the exception setFileName throws,
	 * makes the whole result null rather than a partial list. Duration is not read back, the
	 * collected flag depends only on the key being present, and no directory is set, so the
	 * thumbnail URI stays null.
	 */
	public static ArrayList<GalleryCacheFileDescriptor> fromJson(String json) {
		if (json == null)
			return null;
		ArrayList<GalleryCacheFileDescriptor> cacheFileList = new ArrayList<GalleryCacheFileDescriptor>();
		try {
			JSONObject rootObject = new JSONObject(json);
			// toJson always writes a non-empty value here, so its output passes this check.
			String media = rootObject.getString("image");
			if (media.isEmpty())
				return null;
			JSONArray medias = rootObject.getJSONArray("media");
			int count = medias.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = medias.getJSONObject(i);
				GalleryCacheFileDescriptor cacheFile = new GalleryCacheFileDescriptor();
				cacheFile.setFileName(object.getString("fileName"));
				if (object.has("isCollected"))
					cacheFile.setCollected(true);
				if (object.has("thumbnail")) {
					JSONObject threbnailObject = object.getJSONObject("thumbnail");
					if (threbnailObject != null)
						cacheFile.setThumbnailName(threbnailObject.getString("fileName"));
				}
				cacheFileList.add(cacheFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cacheFileList = null;
		}
		return cacheFileList;
	}

	/**
	 * Items whose toJsonObject fails are left out instead of failing the whole list.
	 */
	public static String toJson(ArrayList<GalleryCacheFileDescriptor> items) {
		if (items == null)
			return null;
		JSONObject rootObject = null;
		try {
			rootObject = new JSONObject();
			rootObject.put("image", "\"ACME\"");
			JSONArray arrayObject = new JSONArray();
			Iterator<GalleryCacheFileDescriptor> iterator = items.iterator();
			while (iterator.hasNext()) {
				GalleryCacheFileDescriptor item = iterator.next();
				JSONObject jsonObject = item.toJsonObject();
				if (jsonObject != null)
					arrayObject.put(jsonObject);
			}
			rootObject.put("media", arrayObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return rootObject.toString();
	}

	protected JSONObject toJsonObject() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("fileName", this.fileName);
			if (collected)
				jsonObject.put("isCollected", "true");
			// Written as a string and only for type 2 items.
			if (type == 2)
				jsonObject.put("duration", "" + this.duration);
			if (this.thumbnailName != null) {
				JSONObject thumbnailObject = new JSONObject();
				thumbnailObject.put("fileName", this.thumbnailName);
				jsonObject.put("thumbnail", thumbnailObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}

	public static final Parcelable.Creator<GalleryCacheFileDescriptor> CREATOR = new Parcelable.Creator<GalleryCacheFileDescriptor>() {
		public GalleryCacheFileDescriptor createFromParcel(Parcel in) {
			return new GalleryCacheFileDescriptor(in);
		}

		public GalleryCacheFileDescriptor[] newArray(int size) {
			return new GalleryCacheFileDescriptor[size];
		}
	};

	/**
	 * Must read exactly in writeToParcel's order: base fields, parcelId, a flag then value for
	 * each nullable field, the edited descriptor, then duration, type and collected. Changing one
	 * side without the other misreads every later field. The edited descriptor goes through
	 * setEditedDescriptor so its owner link is restored; the weak file reference is not parcelled.
	 */
	private GalleryCacheFileDescriptor(Parcel in) {
		super(in);
		this.parcelId = in.readLong();
		if (in.readInt() == 1)
			this.directory = in.readString();
		if (in.readInt() == 1)
			this.fileName = in.readString();
		if (in.readInt() == 1)
			this.uri = Uri.parse(in.readString());
		if (in.readInt() == 1)
			this.creationDate = new Date(in.readLong());
		if (in.readInt() == 1)
			this.thumbnailDir = in.readString();
		if (in.readInt() == 1)
			this.thumbnailName = in.readString();
		if (in.readInt() == 1)
			this.thumbnailUri = Uri.parse(in.readString());
		if (in.readInt() == 1)
			this.setEditedDescriptor(GalleryEditedFileDescriptor.CREATOR
					.createFromParcel(in));
		this.duration = in.readLong();
		this.type = in.readInt();
		this.collected = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each nullable field is written as a 1 or 0 flag followed by the value only when 1.
		super.writeToParcel(dest, flags);
		dest.writeLong(parcelId);
		if (this.directory != null) {
			dest.writeInt(1);
			dest.writeString(this.directory);
		} else {
			dest.writeInt(0);
		}
		if (this.fileName != null) {
			dest.writeInt(1);
			dest.writeString(this.fileName);
		} else {
			dest.writeInt(0);
		}
		if (this.uri != null) {
			dest.writeInt(1);
			dest.writeString(this.uri.toString());
		} else {
			dest.writeInt(0);
		}
		if (this.creationDate != null) {
			dest.writeInt(1);
			dest.writeLong(this.creationDate.getTime());
		} else {
			dest.writeInt(0);
		}
		if (this.thumbnailDir != null) {
			dest.writeInt(1);
			dest.writeString(this.thumbnailDir);
		} else {
			dest.writeInt(0);
		}
		if (this.thumbnailName != null) {
			dest.writeInt(1);
			dest.writeString(this.thumbnailName);
		} else {
			dest.writeInt(0);
		}
		if (this.thumbnailUri != null) {
			dest.writeInt(1);
			dest.writeString(this.thumbnailUri.toString());
		} else {
			dest.writeInt(0);
		}
		if (this.hasEditedDescriptor()) {
			dest.writeInt(1);
			this.editedDescriptor.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		dest.writeLong(this.duration);
		dest.writeInt(this.type);
		dest.writeInt(this.collected ? 1 : 0);
	}
}
