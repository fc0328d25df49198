// Stand-in for the junk scan/clean SDK's junk item (com.garbage.pojo.JunkListModel).
package com.garbage.pojo;

import java.util.ArrayList;
import java.util.List;

public class JunkListModel {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_RESIDUAL = 3;
    public static final int TYPE_MEMORY = 5;
    public static final int TYPE_AD = 10;

    /** Bytes. */
    public long size;
    public String appName = "";
    public String packageName = "";
    public int mJunkType;
    /** Files or folders this item stands for; cleaning deletes them. */
    public List<String> paths = new ArrayList<String>();
    /** Only for the memory item: the running apps. */
    public List<JunkRunningAppInfo> memoryJunkList;
}
