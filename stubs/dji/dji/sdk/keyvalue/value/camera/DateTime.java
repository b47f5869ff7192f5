// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public class DateTime {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private Integer second;

    /**
     * This stub sets its values only through this constructor; the SDK class also has a
     * no-argument constructor and setters.
     */
    public DateTime(Integer year, Integer month, Integer day, Integer hour, Integer minute, Integer second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public Integer getYear() { return year; }
    public Integer getMonth() { return month; }
    public Integer getDay() { return day; }
    public Integer getHour() { return hour; }
    public Integer getMinute() { return minute; }
    public Integer getSecond() { return second; }

    @Override
    public String toString() {
        return "DateTime{" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + "}";
    }
}
