/*
 * Locates the app's file cache and an external app folder, names cached files by a hash of their
 * URL, and writes and deletes files there. The directories live in static fields set by init,
 * which runs from the constructor or lazily from the path getters, so all instances share them.
 * Write and delete failures are swallowed without any report.
 */
package com.dalviza.avalable.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileCache {

    private static File cacheDir;
    private static File avalableDir;
    static Md5FileNameGenerator nameGen = new Md5FileNameGenerator(); 
    
    public FileCache(Context context){
		init(context);
    }

	/**
	 * avalableDir is set only while external storage is mounted, so getAvalablePath can return
	 * null.
	 */
	private static void init(Context context) {
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            avalableDir=new File(Environment.getExternalStorageDirectory(),"Avalable");
    	// If the external cache dir is missing (null) or building it throws, the internal cache
    	// dir is used instead.
    	try {
    		cacheDir=new File(context.getExternalCacheDir().getPath(), "data");
    		if (!cacheDir.exists()){
                cacheDir.mkdirs();
    		}
    	} catch (Exception e) {
	        cacheDir=new File(context.getCacheDir(),"data");
	        if (!cacheDir.exists())
	            cacheDir.mkdirs();
		}
	}
	
    
    public static File getCachePath(Context context) {
    	if (cacheDir == null) {
    		init(context);
       	}
    	return cacheDir;
    }
    
    public static File getAvalablePath(Context context) {
    	if (avalableDir == null) {
    		init(context);
       	}
    	return avalableDir;
    }
    
    
    /**
     * Gives the same path that saveToFile(byte[], url) writes to, so callers can check for a
     * cached copy; returns null if naming throws.
     */
    public File getCacheFileName(String url) {
        File f=null;
		try {
			String filename=nameGen.generate(url);
	        f=new File(cacheDir, filename);	        
		} catch (Exception e) {
		}
        return f;
    }


    public static void saveToFile(byte[] b, String url) {
    	try {
			File f=new File(cacheDir, nameGen.generate(url));
			OutputStream os = new FileOutputStream(f);
			os.write(b, 0, b.length);
			os.close();
		} catch (Exception e) {}
	}

    
    public static void saveToFile(Bitmap bitmap, File f, Bitmap.CompressFormat c){
        try {
            OutputStream os = new FileOutputStream(f);
            // Quality 100 is ignored by lossless formats such as PNG.
            bitmap.compress(c, 100, os);
            os.close();
        } catch (Exception e) {        	
        }
    }
        
    

    public static void clear(String startWith) {
        try {
	        File[] files=cacheDir.listFiles();
	        if (files!=null)
	        for(File f:files) {
	        	// An empty prefix matches every name, so every file in the cache dir is deleted;
	        	// subfolders are not searched.
	        	if (f.getName().startsWith(startWith))
	        		f.delete();
	        }
		} catch (Exception e) {
		}
    }
    
    public static void clearOld(File path) {
    	try {
            File[] files = path.listFiles();
            if (files!=null)
            for(File f:files) {
            	if (f.isDirectory())
            		clearOld(f);
            	else {
            		// Deletes only files whose names have no dot, in this folder and all its
            		// subfolders, so hash-named cache files go while files with an extension stay.
            		if (f.getName().indexOf(".") == -1)
                		f.delete();
            	};
            }
		} catch (Exception e) {
		}
    }

}
