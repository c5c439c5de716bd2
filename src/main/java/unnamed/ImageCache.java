package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Cache for images.
 */
public final class ImageCache {
    private static Hashtable cache = new Hashtable();
    private static Vector cacheKeys = new Vector();
    
    /**
     * Puts an image with given unique key. If the key is not unique, the past image is displaced.
     * @param key the unique key
     * @param image the image
     */
    public static void put(String key, Image image) {
        if (image == null || image == Icons.placeholder) {
            return;
        }
        if (StringUtils.isEmpty(key)) {
            return;
        }
        synchronized(cacheKeys) {
            cache.put(key, image);
            if (!cacheKeys.contains(key)) {
            	cacheKeys.addElement(key);
            }
            while (cacheKeys.size() > 100) {
                evictOldest();
            }
            if (MORANGE.instance.freeMemory < 100000L) {
                System.gc();
                if (MORANGE.instance.freeMemory < 100000L) {
                    trimTo(100000);
                }
            }
        }
    }
    
    public static boolean contains(String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        return cache.containsKey(key);
    }
    
    public static Image get(String key) {
        Image ret;
        
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        synchronized (cacheKeys) {
        	if (!cache.containsKey(key)) {
        		return null;
        	}
        	cacheKeys.removeElement(key);
        	cacheKeys.addElement(key);
	        ret = (Image) cache.get(key);
        }
        
        return ret;
    }
    
    /**
     * Trim the allocated images to ensure that there are more bytes free than given.
     * @param freeMemory the amount of free memory to achieve. If free memory is not enough after all, <code>false</code> is returned.
     * @return Whether the operation is succeeded.
     */
    public static boolean trimTo(int freeMemory) {
    	while (freeMemory > MORANGE.instance.freeMemory) {
    		if (!evictOldest()) {
    			return false;
    		}
    		System.gc();
    		MORANGE.instance.updateMemoryUsage();
    	}
    	return true;
    }
    
    /**
     * Evict the oldest image.
     * @return Whether an image is evicted.
     */
    private static boolean evictOldest() {
    	synchronized(cacheKeys) {
            if (cacheKeys.isEmpty() || cache.isEmpty()) {
                return false;
            }
            cache.remove(cacheKeys.firstElement());
            cacheKeys.removeElementAt(0);
        
            MORANGE.instance.console.logLine("do: " + cacheKeys.size());
            
            return true;
    	}
    }
    
    /**
     * Gets the total number of images in cache.
     * @return the number of images in cache
     */
    public static int size() {
    	synchronized(cacheKeys) {
    		return cacheKeys.size();
    	}
    }
}
