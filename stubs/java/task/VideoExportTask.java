// Stand-in for the export task type EditVideoActivity declares (library not identifiable): the field
// is never assigned, only cancelled.
package task;

public class VideoExportTask {
    public void cancel() {
    }
}
