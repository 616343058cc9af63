/*
 * Mutable holder for one break: an index, start and end times kept as text, and two flags named
 * start and end. Each field stays 0, null or false until its setter is called, and nothing here
 * checks that the times or flags agree.
 */
package com.velvonix.app.model;

public class BreakTime {

    private int index;
    private String startTime;
    private String endTime;
    private boolean start;
    private boolean end;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
