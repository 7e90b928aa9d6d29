package com.normelor.receive;

/**
 * One image of the album: name, date text, size text and file path.
 */
public class BrowserPicViewModel {
    private String picName;
    private String picDate;
    private String picSize;
    private String picPath;

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public void setPicDate(String picDate) {
        this.picDate = picDate;
    }

    public void setPicSize(String picSize) {
        this.picSize = picSize;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
