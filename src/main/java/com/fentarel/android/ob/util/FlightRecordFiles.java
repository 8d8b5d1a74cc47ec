/*
 * Exports flight logs to a KMZ archive and imports such archives back into the flight-log store.
 * On export, writeKml builds one KML document with two parts: a custom records block holding every
 * log's fields and track points, and a standard Document block with styles, placemarks and path
 * lines for map viewers. exportKmz then zips that file with two icon PNGs from saveIconFile. On
 * import, importKmz extracts archives into a tmp folder, parseKmlFiles rebuilds the logs with a
 * pull parser, queues database inserts and clears the folder. The static recordName links writeKml
 * to exportKmz, and currentDir links importKmz to clearTempDir, so each pair must run in that
 * order without interleaving.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.entity.FlyingLocationInfo;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 文件操作处理
 */

public class FlightRecordFiles {
    /**
     * Directory on external storage that holds both the intermediate .kml and the final .kmz;
     * exportKmz and writeKml each create it on demand.
     */
    private static final String kmlDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "FentarelPilot" + File.separator + "KML" + File.separator;
    /**
     * Base name of the current export; each writeKml call overwrites it and exportKmz reads it
     * afterwards, so the .kml and .kmz share one base name.
     */
    private static String recordName = "";
    /**
     * Folder that importKmz scans for .kmz files when it is called without a path.
     */
    public static final String importDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "FentarelPilot" + File.separator + "FlightRecord-Import" + File.separator;
    /**
     * Directory whose tmp subfolder receives extracted archive entries; importKmz sets it and
     * clearTempDir deletes currentDir + "tmp".
     */
    private static String currentDir = importDir;

    /**
     * Returns the absolute .kmz path, or null for a null or empty list, unavailable storage, a
     * failed KML write, or an IOException while zipping.
     */
    public static String exportKmz(Context context, List<FlyingLogInfo> logs) {
        if (logs != null && logs.size() > 0) {
            if (!StorageUtils.isStorageAvailable())
                return null;
            // Besides writing the file, this call sets recordName, which the .kmz name below
            // depends on.
            File kmlFile = writeKml(context, logs);
            if (null==kmlFile) return null;
            // These file names are also the href values written by writeKml, so the icons resolve
            // inside the archive.
            File droneIcon = saveIconFile(context, "ic_flight_log_drone_point_location.png",
                    R.mipmap.ic_flight_log_drone_point_location);
            File homeIcon = saveIconFile(context, "ic_flight_log_home_point_location.png",
                    R.mipmap.ic_flight_log_home_point_location);
            if (null==droneIcon || null==homeIcon) return null;
            File kmzFileDir = new File(kmlDir);
            if (!kmzFileDir.exists())
                kmzFileDir.mkdirs();
            // Same base name as the .kml just written; an existing archive of that name is
            // overwritten.
            File kmzFile = new File(kmzFileDir, recordName + ".kmz");
            FileOutputStream fro = null;
            BufferedOutputStream bo = null;
            ZipOutputStream zo = null;
            try {
                fro = new FileOutputStream(kmzFile);
                bo = new BufferedOutputStream(fro);
                zo = new ZipOutputStream(bo);
                int readByte;
                // One 8 KB buffer is reused for every entry.
                byte[] buffer = new byte[8192];
                List<File> outputFiles = new ArrayList<>();
                outputFiles.add(kmlFile);
                outputFiles.add(droneIcon);
                outputFiles.add(homeIcon);
                // Entries are stored flat under their bare file names, KML first, then the drone
                // and home icons.
                for(int i=0; i<outputFiles.size(); ++i){
                    File file = outputFiles.get(i);
                    // A file that does not exist, such as an icon that could not be written, is
                    // left out of the archive without an error.
                    if(file.isFile()) {
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zo.putNextEntry(zipEntry);
                        FileInputStream fis = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        try {
                            // Copies until read returns -1 at end of stream.
                            while((readByte = bis.read(buffer)) > 0){
                                zo.write(buffer, 0, readByte);
                            }
                            zo.closeEntry();
                        } finally {
                            fis.close();
                            bis.close();
                        }
                    }
                }
                zo.closeEntry();
                // Closing the zip stream writes the archive's central directory; the .kmz is not a
                // readable zip until this runs.
                zo.close();
                // The intermediate .kml is removed only on success; after an IOException it stays
                // in kmlDir and null is returned.
                kmlFile.delete();
                return kmzFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes whatever an exception left open; streams already closed on the success
                // path are closed again here.
                try {
                    if (fro!=null)
                        fro.close();
                    if (bo!=null)
                        bo.close();
                    if (zo != null)
                        zo.close();
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds the whole KML tree in memory, writes it to kmlDir/recordName.kml and returns that
     * file, or null on an IOException. It needs a non-empty list because the LookAt below reads
     * logs.get(0); exportKmz checks this first.
     */
    private static File writeKml(Context context, List<FlyingLogInfo> logs) {
        //Create the Simple KML File
        recordName = "FentarelFlyRecord" + "-" + DateUtil.formatFileTimeNow();
        Document doc = DocumentHelper.createDocument();
        // Root element in the KML 2.2 namespace; all other elements hang under it.
        Element kml = doc.addElement("kml", "http://www.opengis.net/kml/2.2");
        // parseKmlFiles reads this FentarelFlyRecords block back on import, while the Document block
        // below is for map viewers. Tag names here and in parseKmlFiles must stay in step.
        Element records = kml.addElement("FentarelFlyRecords");
        // Writes one FlyRecord per log. StartTime comes before DetailsList and DroneSSID before
        // DroneType, and parseKmlFiles relies on that order.
        for (int i = 0; i < logs.size(); i++) {
            FlyingLogInfo log = logs.get(i);
            Element record = records.addElement("FlyRecord");
            record.addElement("Platform");
            record.element("Platform").addText(log.getLogPlatform());
            record.addElement("AppVersion");
            record.element("AppVersion").addText(log.getLogAppVersion());
            record.addElement("UserName");
            record.element("UserName").addText(log.getLogUserName());
            record.addElement("DroneSN");
            record.element("DroneSN").addText(log.getLogDroneSN());
            record.addElement("DroneSSID");
            record.element("DroneSSID").addText(log.getLogDroneSSID());
            record.addElement("DroneType");
            record.element("DroneType").addText(log.getLogDroneTypeStr());
            record.addElement("RCVersion");
            record.element("RCVersion").addText(log.getLogRCVersion());
            record.addElement("FCVersion");
            record.element("FCVersion").addText(log.getLogFCVersion());
            record.addElement("CamVersion");
            record.element("CamVersion").addText(log.getLogCamVersion());
            record.addElement("StartTime");
            record.element("StartTime").addText(log.getLogTakeOffTimeStr());
            record.addElement("HomeLongitude");
            record.element("HomeLongitude").addText(String.valueOf(log.getLogHomeLon()));
            record.addElement("HomeLatitude");
            record.element("HomeLatitude").addText(String.valueOf(log.getLogHomeLat()));
            record.addElement("Address");
            record.element("Address").addText(String.valueOf(log.getLogLocation()));
            record.addElement("City");
            record.element("City").addText(String.valueOf(log.getLogCity()));
            record.addElement("Duration");
            // parseKmlFiles multiplies this value by 1000 on import, so it must be in seconds for
            // the round trip to restore the duration.
            record.element("Duration").addText(String.valueOf(DateUtil.toSeconds(log.getLogDuration())));
            record.addElement("Mileage");
            record.element("Mileage").addText(String.valueOf(log.getLogTotalMileage()));
            record.addElement("MaxDistance");
            record.element("MaxDistance").addText(String.valueOf(log.getLogMaxDistance()));
            record.addElement("MaxHeight");
            record.element("MaxHeight").addText(String.valueOf(log.getLogMaxHeight()));
            record.addElement("MaxSpeed");
            record.element("MaxSpeed").addText(String.valueOf(log.getLogMaxSpeed()));
            Element details = record.addElement("DetailsList");
            // Track points for this log are looked up by its take-off time.
            List<FlyingLocationInfo> locations = FlyingLogDao.getInstance().queryLocations(0, log.getLogTakeOffTime());
            SdkLog.info("j.doe", "size is: " + locations.size());
            if (locations != null && locations.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // Newline plus four tabs; it ends up at the start of the first point's time field,
                // and stripWhitespace removes it on import.
                final String line = "\r\n\t\t\t\t";
                sb.append(line);
                for (int j = 0; j < locations.size(); j++) {
                    FlyingLocationInfo loc = locations.get(j);
                    String time = DateUtil.formatMillis(loc.getLocationRunTime());
                    double lon = loc.getLocationLon();
                    double lat = loc.getLocationLat();
                    double height = loc.getLocationHeight();
                    // Each point is written as time,lon,lat,height followed by ';'. Import splits
                    // on ';' and then ',', so the time text must contain neither character.
                    // Example: a point with time T, lon 113.5, lat 22.5 and height 30.0 becomes
                    // "T,113.5,22.5,30.0;".
                    sb.append(time).append(",").append(lon).append(",").append(lat).append(",").append(height);
                    sb.append(";");
                }
                details.addText(sb.toString());
            }
        }
        // Standard KML part shown by map viewers; import ignores its elements because none of
        // their names match the record tags.
        Element document = kml.addElement("Document");
        document.addElement("name").addText(recordName);
        document.addElement("open").addText(String.valueOf(1));
        document.addElement("description").addText("");
        //add LookAt
        Element lookAt = document.addElement("LookAt");
        // The initial camera is centred on the first log's map coordinates only, even when several
        // logs are exported.
        lookAt.addElement("longitude").addText(String.valueOf(logs.get(0).getMapLongitude()));
        lookAt.addElement("latitude").addText(String.valueOf(logs.get(0).getMapLatitude()));
        lookAt.addElement("altitude").addText(String.valueOf(0));
        lookAt.addElement("range").addText(String.valueOf(817.5));
        lookAt.addElement("tilt").addText(String.valueOf(0.0));
        //add drone point style
        Element droneStyle = document.addElement("Style");
        // Placemarks below refer to these ids with a leading '#'.
        droneStyle.addAttribute("id", "dronePoint-icon");
        Element droneIconStyle = droneStyle.addElement("IconStyle");
        droneIconStyle.addElement("scale").addText(String.valueOf(0.8));
        Element droneIcon = droneIconStyle.addElement("Icon");
        droneIcon.addElement("href").addText("ic_flight_log_drone_point_location.png");
        //add home point style
        Element homeStyle = document.addElement("Style");
        homeStyle.addAttribute("id", "homepoint-icon");
        Element homeIconStyle = homeStyle.addElement("IconStyle");
        homeIconStyle.addElement("scale").addText(String.valueOf(0.6));
        Element homeIcon = homeIconStyle.addElement("Icon");
        homeIcon.addElement("href").addText("ic_flight_log_home_point_location.png");
        //add drone point & home point placemark
        for (int i = 0; i < logs.size(); i++) {
            FlyingLogInfo location = logs.get(i);
            Element folder = document.addElement("Folder");
            // Display text uses the device locale; it is never parsed back.
            folder.addElement("name").addText(String.format(Locale.getDefault(), "%s %s", location.getLogDroneSSID(), location.getLogTakeOffTimeStr()));
            folder.addElement("open").addText(String.valueOf(1));
            folder.addElement("description")
                    .addText(String.format(Locale.getDefault(), "%s:%f,%f, %s:%f,%f",
                            context.getString(R.string.flight_log_item_takeoff_point),
                            location.getLogHomeLon(), location.getLogHomeLat(),
                            context.getString(R.string.flight_log_item_landing_point),
                            location.getLogLastLon(), location.getLogLastLat()));
            //add home placemark
            Element home = folder.addElement("Placemark");
            home.addElement("TimeStamp").addElement("when").addText(location.getLogTakeOffTimeStr());
            home.addElement("styleUrl").addText("#homepoint-icon");
            home.addElement("Point").addElement("coordinates")
                    .addText(String.format(Locale.US, "%f,%f,%f", location.getLogHomeLon(), location.getLogHomeLat(), Float.valueOf(0.0f)));
            //add drone placemark
            Element drone = folder.addElement("Placemark");
            drone.addElement("TimeStamp").addElement("when").addText(location.getLogTakeOffTimeStr());
            drone.addElement("styleUrl").addText("#dronePoint-icon");
            drone.addElement("Point").addElement("coordinates")
                    .addText(String.format(Locale.US, "%f,%f,%f", location.getLogLastLon(), location.getLogLastLat(), Float.valueOf(0.0f)));
        }
        //add flight path
        for (int i = 0; i < logs.size(); i++) {
            FlyingLogInfo info = logs.get(i);
            Element Placemark = document.addElement("Placemark");
            Placemark.addElement("name").addText(String.format(Locale.getDefault(), "%s %s", info.getLogDroneSSID(), info.getLogTakeOffTimeStr()));
            String line = "\r\n\t\t\t\t";
            StringBuilder description = new StringBuilder();
            // Localised summary text for viewers only; import does not read it.
            description.append(line).append(context.getString(R.string.flight_log_item_location)).append(": ").append(info.getLogLocation());
            description.append(line).append(context.getString(R.string.flight_log_item_flight_time)).append(": ")
                    .append(String.format(Locale.getDefault(), "%s%s", DateUtil.toMinutes(info.getLogDuration()), context.getString(R.string.flight_log_unit_minute)));
            description.append(line).append(context.getString(R.string.flight_log_item_total_mileage)).append(": ")
                    .append(String.format(Locale.getDefault(), "%s%s", info.getLogTotalMileage(), context.getString(R.string.unit_m)));
            description.append(line).append(context.getString(R.string.flight_log_item_max_height)).append(": ")
                    .append(String.format(Locale.getDefault(), "%s%s", info.getLogMaxHeight(), context.getString(R.string.unit_m)));
            description.append(line).append(context.getString(R.string.flight_log_item_max_speed)).append(": ")
                    .append(String.format(Locale.getDefault(), "%s%s", info.getLogMaxSpeed(), context.getString(R.string.unit_m_s)));
            description.append("\r\n\t\t\t");
            Placemark.addElement("description").addText(description.toString());
            Element style = Placemark.addElement("Style");
            Element ls = style.addElement("LineStyle");
            Element color = ls.addElement("color");
            color.addText("ff0000ff");
            Element width = ls.addElement("width");
            width.addText(String.valueOf(2));
            Element ps = style.addElement("PolyStyle");
            color = ps.addElement("color");
            color.addText("ff00ff00");
            Element lineString = Placemark.addElement("LineString");
            Element extrude = lineString.addElement("extrude");
            extrude.addText(String.valueOf(0));
            Element tessellate = lineString.addElement("tessellate");
            tessellate.addText(String.valueOf(1));
            Element altitudeMode = lineString.addElement("altitudeMode");
            // With absolute mode, each point's stored height is drawn as altitude as it is.
            altitudeMode.addText("absolute");
            StringBuilder coordinates = new StringBuilder();
            coordinates.append(line);
            // Points are queried again for the same log, this time for the path geometry.
            List<FlyingLocationInfo> locations = FlyingLogDao.getInstance().queryLocations(0, info.getLogTakeOffTime());
            // A log without points gets a LineString with no coordinates element.
            if (locations != null && locations.size() > 0) {
                for (int j = 0; j < locations.size(); j++) {
                    FlyingLocationInfo loc = locations.get(j);
                    double lon = loc.getLocationLon();
                    double lat = loc.getLocationLat();
                    double height = loc.getLocationHeight();
                    // StringBuilder.append(double) is locale-independent, so decimals always use
                    // '.'.
                    coordinates.append(lon).append(",").append(lat).append(",").append(height).append(line);
                }
                Element coordinate = lineString.addElement("coordinates");
                coordinate.addText(coordinates.toString());
            }
        }
        //format
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("utf-8");
        format.setLineSeparator("\r\n");
        format.setTrimText(false);
        format.setIndent("\t");
        format.setNewLineAfterDeclaration(false);
        //Write kml to location
        FileOutputStream fos = null;
        File kmlFileDir = new File(kmlDir);
        if(!kmlFileDir.exists())
            kmlFileDir.mkdirs();
        File kmlFile = null;
        try {
            // An existing .kml with the same name is overwritten.
            kmlFile = new File(kmlFileDir, recordName + ".kml");
            fos = new FileOutputStream(kmlFile);
            XMLWriter writer = new XMLWriter(fos, format);
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells exportKmz to abort the export.
            kmlFile = null;
        }finally{
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return kmlFile;
    }

    /**
     * Imports the given kmz file, or all kmz files of the import directory when no path is given.
     */
    public static int importKmz(String path) {
        // Returns 10001 when the import folder had to be created or no archive was selected, 10002
        // when no .kml entry was extracted, and otherwise the result of parseKmlFiles.
        List<File> kmzList;
        List<File> kmlList;
        // With no path, every .kmz in importDir is imported, and the tmp folder is placed under
        // importDir.
        if (TextUtils.isEmpty(path)) {
            currentDir = importDir;
            File dir = new File(importDir);
            if (!dir.exists()) {
                dir.mkdirs();
                // A folder that was just created cannot contain archives yet.
                return 10001;
            }
            kmzList = Arrays.asList(dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    // The match is case-sensitive, so a name ending in ".KMZ" is not picked up.
                    return fileName.endsWith(".kmz");
                }
            }));
        } else {
            kmzList = new ArrayList<>();
            kmzList.add(new File(path));
            // The path must contain '/'. The text up to the last one becomes currentDir, so
            // "/a/b/f.kmz" gives "/a/b/" plus the separator.
            currentDir = path.substring(0, path.lastIndexOf("/")) + File.separator;
        }
        if (kmzList != null && kmzList.size() > 0) {
            kmlList = new ArrayList<>();
            // All archives share one tmp folder, so an entry name repeated in a later archive
            // overwrites the earlier extracted file before any parsing happens.
            for (int i=0; i<kmzList.size(); ++i) {
                File kmzFile = kmzList.get(i);
                ZipInputStream inZip = null;
                try {
                    inZip = new ZipInputStream(new FileInputStream(kmzFile));
                    ZipEntry zipEntry = null;
                    String szName = "";
                    final int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int length;
                    // Used only as the reference path in the containment check below.
                    File tmpDir = new File(currentDir+"tmp");
                    while ((zipEntry = inZip.getNextEntry()) != null) {
                        szName = zipEntry.getName();
                        File file = new File(currentDir+"tmp", szName);
                        // skip entries that would be extracted outside the temporary directory
                        if (!file.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
                            inZip.closeEntry();
                            continue;
                        }
                        // Creates the missing parent folders of nested entries before the file is
                        // written.
                        if(!file.getParentFile().exists())
                            file.getParentFile().mkdirs();
                        if(!zipEntry.isDirectory()) {
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                while ((length = inZip.read(buffer)) > 0) {
                                    out.write(buffer, 0, length);
                                }
                            } finally {
                                out.close();
                            }
                            // Only .kml entries are parsed; other extracted entries, such as the
                            // icons, are deleted later with the tmp folder.
                            if (file.getName().endsWith(".kml")){
                                kmlList.add(file);
                            }
                        } else {
                            file.mkdirs();
                        }
                        inZip.closeEntry();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inZip != null)
                            inZip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (kmlList.size() <= 0) {
                return 10002;
            }
            return parseKmlFiles(kmlList);
        }
        return 10001;
    }

    /**
     * Parses each extracted KML into logs and points and queues them for insertion. It returns
     * 10000 unless a file failed, in which case the code of the last failure is kept: 10004 for
     * IO, 10003 for XML. It returns 10005 at once when a duplicate is found, which skips the
     * remaining files and clearTempDir.
     */
    private static int parseKmlFiles(List<File> inputKmls) {
        int returnValue = 10000;
        for (int i=0; i<inputKmls.size(); ++i) {
            File kmlFile = inputKmls.get(i);
            List<FlyingLogInfo> results = null;
            // Points are buffered per file so that nothing is inserted for a file whose records
            // turn out to be duplicates.
            List<FlyingLocationInfo> pendingLocations = new ArrayList<>();
            InputStream is = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                is = new FileInputStream(kmlFile);
                parser.setInput(is,"utf-8");
                int index = parser.getEventType();
                // Record being filled; null outside a FlyRecord, so the null checks drop matching
                // tags that appear elsewhere.
                FlyingLogInfo log = null;
                while (index != XmlPullParser.END_DOCUMENT) {
                    switch (index) {
                        case XmlPullParser.START_DOCUMENT:
                            results = new ArrayList<>();
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("FlyRecord")) {
                                log = new FlyingLogInfo();
                            } else if (parser.getName().equals("Platform")) {
                                // nextText returns the element's text and leaves the parser on its
                                // END_TAG, so each branch consumes its whole element.
                                String platform = parser.nextText();
                                if (log != null)
                                    log.setLogPlatform(platform);
                            } else if (parser.getName().equals("AppVersion")) {
                                String appVersion = parser.nextText();
                                if (log != null)
                                    log.setLogAppVersion(appVersion);
                            } else if (parser.getName().equals("UserName")) {
                                String userName = parser.nextText();
                                if (log != null)
                                    log.setLogUserName(userName);
                            } else if (parser.getName().equals("DroneSN")) {
                                String droneSn = parser.nextText();
                                if (log != null)
                                    log.setLogDroneSN(droneSn);
                            } else if (parser.getName().equals("DroneSSID")) {
                                String ssid = parser.nextText();
                                if (log != null) {
                                    if (TextUtils.isEmpty(ssid)) {
                                        ssid = "UNKNOWN";
                                    } else {
                                        // Removes all whitespace, so "My Drone 1" becomes
                                        // "MyDrone1".
                                        ssid = ssid.replaceAll("\\s*", "");
                                    }
                                    log.setLogDroneSSID(ssid);
                                }
                            } else if (parser.getName().equals("DroneType")) {
                                String type = parser.nextText();
                                if (log != null) {
                                    // An empty type falls back to the SSID already set, or to
                                    // "UNKNOWN"; underscores then become hyphens, so "X_1" becomes
                                    // "X-1".
                                    if (TextUtils.isEmpty(type)) {
                                        type = log.getLogDroneSSID();
                                        type = TextUtils.isEmpty(type) ? "UNKNOWN" : type;
                                    }
                                    type = type.replace("_", "-");
                                    log.setLogDroneTypeStr(type);
                                }
                            } else if (parser.getName().equals("RCVersion")) {
                                String rcVersion = parser.nextText();
                                if (log != null)
                                    log.setLogRCVersion(rcVersion);
                            } else if (parser.getName().equals("FCVersion")) {
                                String fcVersion = parser.nextText();
                                if (log != null)
                                    log.setLogFCVersion(fcVersion);
                            } else if (parser.getName().equals("CamVersion")) {
                                String camVersion = parser.nextText();
                                if (log != null)
                                    log.setLogCamVersion(camVersion);
                            } else if (parser.getName().equals("StartTime")) {
                                String takeOffTimeStr = parser.nextText();
                                long takeOffTime = DateUtil.parseDateTimeZone(takeOffTimeStr);
                                if (log != null) {
                                    log.setLogTakeOffTime(takeOffTime);
                                    // The raw string is kept as well, because the duplicate check
                                    // below compares on it.
                                    log.setLogTakeOffTimeStr(takeOffTimeStr);
                                }
                            } else if (parser.getName().equals("HomeLongitude")) {
                                // Text that is not a number, including the "null" that
                                // String.valueOf writes for a null value, throws
                                // NumberFormatException; neither catch below handles it.
                                double HomeLongitude = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogHomeLon(HomeLongitude);
                            } else if (parser.getName().equals("HomeLatitude")) {
                                double HomeLatitude = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogHomeLat(HomeLatitude);
                            } else if (parser.getName().equals("Address")) {
                                String logLocation = parser.nextText();
                                if (log != null)
                                    log.setLogLocation(logLocation);
                            } else if (parser.getName().equals("City")) {
                                String logCity = parser.nextText();
                                if (log != null)
                                    log.setLogCity(logCity);
                            } else if (parser.getName().equals("Duration")) {
                                String logDuration = parser.nextText();
                                // Seconds become milliseconds, truncated: "90.5" gives 90500.
                                long totals = (long) (Double.parseDouble(logDuration) * 1000);
                                if (log != null)
                                    log.setLogDuration(totals);
                            } else if (parser.getName().equals("Mileage")) {
                                double mileage = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogTotalMileage(mileage);
                            } else if (parser.getName().equals("MaxDistance")) {
                                double maxDistance = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogMaxDistance(maxDistance);
                            } else if (parser.getName().equals("MaxHeight")) {
                                double maxHeight = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogMaxHeight(maxHeight);
                            } else if (parser.getName().equals("MaxSpeed")) {
                                double speed = Double.parseDouble(parser.nextText());
                                if (log != null)
                                    log.setLogMaxSpeed(speed);
                            } else if (parser.getName().equals("DetailsList")) {
                                String details = parser.nextText();
                                if (!TextUtils.isEmpty(details)) {
                                    // String.split drops trailing empty strings, so the ';' after
                                    // the last point adds no empty segment.
                                    String[] segments = details.split(";");
                                    if (segments.length <= 0)
                                        break ;
                                    List<FlyingLocationInfo> logDetails = new ArrayList<>();
                                    for (int j=0; j<segments.length; ++j) {
                                        String segment = segments[j];
                                        String[] items = segment.split(",");
                                        // A segment with fewer than four comma-separated fields
                                        // throws ArrayIndexOutOfBoundsException here. The first
                                        // segment's time carries the padding written by writeKml,
                                        // which is removed here.
                                        String time = stripWhitespace(items[0]);
                                        double lon = Double.parseDouble(items[1]);
                                        double lat = Double.parseDouble(items[2]);
                                        double height = Double.parseDouble(items[3]);
                                        FlyingLocationInfo detail = new FlyingLocationInfo();
                                        detail.setLocationLon(lon);
                                        detail.setLocationLat(lat);
                                        detail.setLocationHeight(height);
                                        detail.setLocationRunTime(DateUtil.parseMillis(time));
                                        // Links each point to its record by take-off time. This
                                        // works because StartTime comes before DetailsList in each
                                        // record.
                                        if (log != null)
                                            detail.setLocationTime(log.getLogTakeOffTime());
                                        logDetails.add(detail);
                                    }
                                    // Points are collected here and inserted only once the
                                    // duplicate check below lets the records through.
                                    pendingLocations.addAll(logDetails);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // A finished record joins the results, and log is reset so that later
                            // tags outside a record are ignored.
                            if (parser.getName().equals("FlyRecord")) {
                                if (log != null)
                                    results.add(log);
                                log = null;
                            }
                            break;
                    }
                    index = parser.next();
                }
            } catch (IOException e) {
                e.printStackTrace();
                returnValue = 10004;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                returnValue = 10003;
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Duplicates are detected only through the first record's take-off string. When that
            // string is empty the check is skipped and the file is always inserted.
            if (results != null && results.size() > 0) {
                String takeOffStr = results.get(0).getLogTakeOffTimeStr();
                if (TextUtils.isEmpty(takeOffStr) || FlyingLogDao.getInstance().countByTakeoffTime(takeOffStr) <= 0) {
                    if (pendingLocations.size() > 0)
                        FlyingLogDao.getInstance().insertLocationsAsync(pendingLocations);
                    FlyingLogDao.getInstance().insertLogsAsync(results);
                } else {
                    return 10005;
                }
            }
        }
        // Runs once after every file has been handled, removing all extracted entries together.
        clearTempDir();
        return returnValue;
    }

    private static void clearTempDir() {
        deleteDirectory(currentDir+"tmp");
    }

    private static void deleteDirectory(String path) {
        deleteRecursive(new File(path));
    }

    /**
     * Deletes a directory tree bottom-up; a target that is a plain file is left in place.
     */
    private static void deleteRecursive(File target) {
        if (null == target || !target.exists())
            return;
        if (target.isDirectory()) {
            for (File child : target.listFiles()) {
                if (child.isFile())
                    child.delete();
                else if (child.isDirectory())
                    deleteRecursive(child);
            }
            target.delete();
        }
    }

    //Strip tabs and line breaks in a string
    private static String stripWhitespace(final String value) {
        // Null or empty input yields "", and otherwise tabs, CR and LF are removed anywhere and
        // the ends are trimmed, so "\r\n\tab c " gives "ab c".
        if (!TextUtils.isEmpty(value)) {
            Pattern pattern = Pattern.compile("[" + '\t' + '\r' + '\n' + "]");
            Matcher matcher = pattern.matcher(value);
            return matcher.replaceAll("").trim();
        }
        return "";
    }

    /**
     * Writes the drawable as a PNG into the app's files folder the first time only, and later
     * calls reuse that file. The File is returned even when decoding or writing failed, and
     * exportKmz's isFile check then leaves it out of the archive.
     */
    private static File saveIconFile(Context context, String fileName, int imageId) {
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), imageId);
                File mFile = new File(context.getFilesDir().getAbsolutePath(), fileName);
                OutputStream out  = new FileOutputStream(mFile);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bm.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
