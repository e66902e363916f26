/*
 * One documentation package, as an entry of the local catalog or of a remote OPDS feed.
 */
package com.symbol.nlt.reader.util;

import java.util.Date;

public class Package {
    private final PackageManager mPackageManager;
    private boolean mLocal;
    private String mId;
    private String mTitle;
    private String mSummary;
    private Date mUpdated;
    private String mLink;
    private String mLanguage;
    private String mSource;
    private String mExtent;

    public Package(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    /**
     * True when the manager holds a local package with this id.
     */
    public boolean isInstalled() {
        return mPackageManager.getLocalPackages().containsKey(mId);
    }

    /**
     * True when installed and the local copy is not older than this one.
     */
    public boolean isUpToDate() {
        Package local = mPackageManager.getLocalPackages().get(mId);
        return local != null && !local.getUpdated().before(mUpdated);
    }

    public void setLocal(boolean local) {
        mLocal = local;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public void setUpdated(Date updated) {
        mUpdated = updated;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getExtent() {
        return mExtent;
    }

    public void setExtent(String extent) {
        mExtent = extent;
    }

    /**
     * The library list shows the title.
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
