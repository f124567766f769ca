package com.example.donglesettings.bean;

/**
 * One video app tile: its icon, its display name and its package name.
 */
public class AppBean {
    private int imgRes;
    private String appName;
    private String pkgName;

    public AppBean(int imgRes, String appName, String pkgName) {
        this.imgRes = imgRes;
        this.appName = appName;
        this.pkgName = pkgName;
    }

    public int getImgRes() {
        return imgRes;
    }

    public String getAppName() {
        return appName;
    }

    public String getPkgName() {
        return pkgName;
    }
}
