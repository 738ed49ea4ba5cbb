/*
 * Mutable value object for one article download's progress: an int progress value plus total and
 * current sizes as longs. The no-argument constructor leaves the article id null and every number
 * zero, and setters let an instance be filled or reused.
 */
package com.quaravex.nitro.download;

public class FileDownloadingProgressEvent {

    /**
     * Stored exactly as passed; nothing here derives it from mCurrentSize and mTotalFileSize or
     * checks that the three values agree.
     */
    private int mProgress;
    private String mArticleId;
    private long mTotalFileSize;
    private long mCurrentSize;

    public FileDownloadingProgressEvent() {
    }

    public FileDownloadingProgressEvent(int progress, String articleId, long totalFileSize, long currentSize) {
        mProgress = progress;
        mArticleId = articleId;
        mTotalFileSize = totalFileSize;
        mCurrentSize = currentSize;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public void setArticleId(String mArticleId) {
        this.mArticleId = mArticleId;
    }

    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        mTotalFileSize = totalFileSize;
    }

    public long getCurrentSize() {
        return mCurrentSize;
    }

    public void setCurrentSize(long currentSize) {
        mCurrentSize = currentSize;
    }
}
