/*
 * Base type for gallery entries: each instance takes a serial from a static counter when created
 * and carries a selection flag. Subclasses supply location, duration, collection state, filter
 * matching and date grouping. Only serial and selection are parcelled here, in that order, so
 * subclass parceling must continue the same sequence. Static helpers turn byte counts and rates
 * into short unit strings, and ItemCounter keeps per-kind totals.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fentarel.android.ob.activity.GalleryActivity;
import com.fentarel.android.ob.activity.GalleryPreviewActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class GalleryItem implements Parcelable, Comparable {
  protected GalleryItem() {
    serial = nextSerial();
  }

  /**
   * Reads the long serial, then the int flag, matching writeToParcel; the serial is restored, not
   * drawn from nextSerial, so a parcelled copy still passes isSameSerial against its source.
   */
  protected GalleryItem(Parcel src) {
    serial = src.readLong();
    selected = src.readInt() == 1;
  }

  public interface ItemListListener {
    void onStatsChanged(ItemCounter inc);

    void onSelectionChanged(ArrayList<GalleryItem> selected, boolean allSelected);
  }

  public long getSerial() {
    return serial;
  }

  public void setSelected(boolean flag) {
    selected = flag;
  }

  public boolean isSelected() {
    return selected;
  }

  public abstract String getDirectory();

  public abstract void setDuration(long duration);

  public abstract void setCollected(boolean flag);

  public abstract boolean matchesFilter(int filterMode);

  public abstract String getLocalFileName();

  public abstract Uri getUri();

  public Uri getThumbnailUri() {
    return null;
  }

  public abstract long getDuration();

  public abstract boolean isLocal();

  public abstract boolean isCollected();

  public boolean isRemote() {
    return false;
  }

  /**
   * Whether an edited copy is linked to this GalleryItem.
   */
  public boolean hasEditedDescriptor() {
    return false;
  }

  public boolean hasCacheDescriptor() {
    return false;
  }

  public int getStorageId() {
    return 0;
  }

  public abstract String getDateCategory();

  /**
   * Open the item in built-in picture preview activity.
   *
   * @param context context
   */
  public void openPreview(Context context) {
    // Only a GalleryActivity context starts the preview; any other context, null included, makes
    // this a no-op. The item travels as the "file" parcelable, so the preview gets an instance
    // rebuilt from the Parcel.
    if (context != null && context instanceof GalleryActivity) {
      Intent intent = new Intent(context, GalleryPreviewActivity.class);
      Bundle bundle = new Bundle();
      GalleryActivity act = (GalleryActivity) context;
      bundle.putInt("landscapeWidth", act.getLandscapeWidth());
      bundle.putInt("landscapeHeight", act.getLandscapeHeight());
      bundle.putInt("portraitWidth", act.getPortraitWidth());
      bundle.putInt("portraitHeight", act.getPortraitHeight());
      bundle.putInt("filter", act.getCurrentMode());
      bundle.putInt("group", act.getMediaTypeFilter());
      bundle.putParcelable("file", this);

      intent.putExtras(bundle);
      context.startActivity(intent);
    }
  }

  /**
   * Return whether the specified GalleryItem has the same serial as this GalleryItem.
   *
   * @param other other gallery item
   * @return true if the same otherwise false
   */
  public boolean isSameSerial(GalleryItem other) {
    // Compares serials only, so an item and its parcelled copy count as the same; other must not
    // be null.
    return this.serial == other.getSerial();
  }

  /**
   * helper method to format size number.
   *
   * @param size source size number
   * @return formated size string
   */
  public static String formatSize(long size) {
    float r1 = size * 1.0f;
    int nDiv = 0;
    // Divides by 1024 while the value is strictly above 1024, at most four times. For example,
    // 1536 becomes 1.5 with nDiv 1 and gives "1.5KB", while exactly 1024 stays at nDiv 0 and gives
    // "1024.0B". Zero and negative sizes give "0B".
    while (r1 > 1024 && nDiv < 4) {
      r1 /= 1024;
      nDiv++;
    }

    if (r1 < 0.01f) {
      return "0B";
    }

    if (nDiv == 0) { // be byte
      return new DecimalFormat(".0").format(r1) + "B";
    } else if (nDiv == 1) { // be KB
      return new DecimalFormat(".0").format(r1) + "KB";
    } else if (nDiv == 2) { //be MB
      return new DecimalFormat(".0").format(r1) + "MB";
    } else { // be GB
      return new DecimalFormat(".00").format(r1) + "GB";
    }
  }

  /**
   * helper method to format speed number.
   *
   * @param size    bytes
   * @param seconds microseconds
   * @return formatted size string.
   */
  public static String formatSpeed(long size, long seconds) {

    // Scales bytes per microsecond to bytes per second: 2048 bytes over 1000000 becomes 2048,
    // which one division turns into "2KB/s". A non-positive time gives "0B/s"; B and KB rates are
    // rounded to whole numbers.
    float speed = seconds > 0 ? 1000000.0f * size / seconds : 0.0f;
    int nDiv = 0;
    while (speed > 1024 && nDiv < 4) {
      speed /= 1024;
      nDiv++;
    }

    if (speed < 0.01f) {
      return "0B/s";
    }

    if (nDiv == 0) { // be byte
      return new DecimalFormat("#").format(speed) + "B/s";
    } else if (nDiv == 1) { // be KB
      return new DecimalFormat("#").format(speed) + "KB/s";
    } else if (nDiv == 2) { //be MB
      return new DecimalFormat(".0").format(speed) + "MB/s";
    } else { // be GB
      return new DecimalFormat(".0").format(speed) + "GB/s";
    }
  }

  /**
   * Serial number distinguishing this item from other items.
   */
  private final long serial;
  private boolean selected;

  /**
   * Update stats data counter.
   */
  public static class ItemCounter {
    public int total;
    public int photoCount;
    public int videoCount;
    public int flag4Count;
    public int flag8Count;

    public void reset() {
      flag8Count = flag4Count = videoCount = photoCount = total = 0;
    }

    public void addCounts(ItemCounter counter) {
      this.total += counter.total;
      this.photoCount += counter.photoCount;
      this.videoCount += counter.videoCount;
      this.flag4Count += counter.flag4Count;
      this.flag8Count += counter.flag8Count;
    }

    /**
     * Tests filters 1, 2, 4 and 8 in that order and counts the item once, in the first that
     * matches; an item matching none changes nothing, total included.
     */
    public void countItem(GalleryItem item) {
      if (item.matchesFilter(1)) {
        photoCount++;
      } else if (item.matchesFilter(2)) {
        videoCount++;
      } else if (item.matchesFilter(4)) {
        flag4Count++;
      } else if (item.matchesFilter(8)) {
        flag8Count++;
      } else {
        return;
      }
      total++;
    }

    /**
     * Follows countItem's order, so it decrements the right bucket only if matchesFilter answers
     * as it did at counting time; counts have no floor at zero.
     */
    public void uncountItem(GalleryItem item) {
      if (item.matchesFilter(1)) {
        photoCount--;
      } else if (item.matchesFilter(2)) {
        videoCount--;
      } else if (item.matchesFilter(4)) {
        flag4Count--;
      } else if (item.matchesFilter(8)) {
        flag8Count--;
      } else {
        return;
      }
      total--;
    }
  }

  private static synchronized long nextSerial() {
    // The first serial handed out is 1; if the counter wraps past Long.MAX_VALUE to a negative
    // value, it restarts at 0.
    if (nextSerial >= 0) {
      nextSerial++;
    } else {
      nextSerial = 0;
    }

    return nextSerial;
  }

  private static long nextSerial = 0;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(serial);
    dest.writeInt(selected ? 1 : 0);
  }
}
