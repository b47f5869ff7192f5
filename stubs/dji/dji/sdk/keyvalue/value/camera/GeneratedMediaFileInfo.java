// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public class GeneratedMediaFileInfo {
    private MediaFileType type;
    private Integer index;
    private Long fileSize;
    private DateTime createTime;

    /**
     * Fields are set only here; the SDK class also has setters.
     */
    public GeneratedMediaFileInfo(MediaFileType type, Integer index, Long fileSize, DateTime createTime) {
        this.type = type;
        this.index = index;
        this.fileSize = fileSize;
        this.createTime = createTime;
    }

    public MediaFileType getType() { return type; }
    public Integer getIndex() { return index; }
    public Long getFileSize() { return fileSize; }
    public DateTime getCreateTime() { return createTime; }

    @Override
    public String toString() {
        return "GeneratedMediaFileInfo{type=" + type + ", index=" + index + ", fileSize=" + fileSize + ", createTime=" + createTime + "}";
    }
}
