/*
 * One byte range of a download, with start and end both inclusive, plus the bytes already written;
 * DownloadHttpTool updates compeleteSize in place.
 */
package app.tortevel.cn.colgapp.download;

/**
 * 一个下载线程负责的文件分段：起止位置（含）和已下载的字节数
 */
public class DownloadInfo {
    int startPos;
    int endPos;
    int compeleteSize;

    DownloadInfo(int startPos, int endPos, int compeleteSize) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public int getEndPos() {
        return endPos;
    }
}
