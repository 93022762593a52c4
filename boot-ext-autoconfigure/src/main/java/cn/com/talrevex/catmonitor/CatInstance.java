/*
 * Static check for whether Cat is initialized and also enabled by its manager.
 */
package cn.com.talrevex.catmonitor;

import com.dianping.cat.Cat;

/**
 * Cat是否可用
 */
public final class CatInstance {

    private CatInstance() {
    }

    public static boolean isEnable() {
        return Cat.isInitialized() && Cat.getManager().isCatEnabled();
    }
}
