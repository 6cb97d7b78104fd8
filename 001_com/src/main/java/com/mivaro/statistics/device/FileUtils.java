/*
 * Provides static file helpers for the statistics code. They delete files and measure directory
 * sizes recursively, write or append text, list every file under a directory by modification time,
 * and choose a cache directory. The recursive helpers walk directories depth-first: each call
 * handles one level and recurses into its subdirectories. Writes go through RandomAccessFile in
 * "rwd" mode, so each content update reaches storage synchronously. getCacheDirectory prefers
 * external storage and falls back to app-internal storage when external storage is unmounted or
 * its directory cannot be created.
 */
package com.mivaro.statistics.device;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.mivaro.statistics.tools.StatLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件操作工具类
 *
 */
public final class FileUtils
{
    /**
     * 删除文件
     * @param file 需要删除的文件
     * @return 文件删除后为true,否则为false
     */
    public static boolean deleteFile( File file )
    {
        // Stays false unless the final delete succeeds; a missing file or a null argument logs an
        // error and returns false.
        boolean deleteFlag = false;
        if ( null != file && file.exists() )
        {
            if ( file.isFile() )
            {
                deleteFlag = file.delete();
            }
            else if ( file.isDirectory() )
            {
                // Children are removed first because File.delete cannot remove a non-empty
                // directory. Their individual results are ignored, so one undeletable child makes
                // the directory delete below fail and the method return false.
                File[] files = file.listFiles();
                for ( int i = 0; i < files.length; i++ )
                {
                    deleteFile( files[i] );
                }
                deleteFlag = file.delete();
            }
        }
        else
        {
            StatLogger.logError( "该文件不存在，path:" + ( null == file ? "null" : file.getAbsolutePath() ) );
        }
        return deleteFlag;
    }
    
    /**
     * Writes msg to path/file_Name, replacing any existing file rather than appending, and returns
     * the absolute path. Missing parent directories are created, and I/O errors propagate to the
     * caller.
     */
    public static String writeFile( String msg , String path , String file_Name )
        throws IOException
    {
        String file_Str = null;
        path += File.separator + file_Name;
        File file = null;
        RandomAccessFile rf = null;
        try
        {
            file = new File( path );
            if ( !file.exists() )
            {
                StatLogger.logDebug( "Create the file:" + path );
                ( file.getParentFile() ).mkdirs();
            }
            else
            {
                // Deleting and recreating the file means it starts empty, so the seek below lands
                // at offset 0 and the result holds only msg.
                file.delete();
            }
            file.createNewFile();
            
            rf = new RandomAccessFile( file , "rwd" );
            
            rf.seek( file.length() );
            // getBytes encodes with the platform default charset.
            rf.write( msg.getBytes() );
            file_Str = file.getAbsolutePath();
        }
        catch ( Throwable e )
        {
            throw e;
        }
        finally
        {
            if ( rf != null )
            {
                rf.close();
            }
        }
        return file_Str;
    }
    
    /**
     * 获取指定目录下的所有文件,并按修改时间排序
     */
    public static List<File> listFilesByTime( String path )
    {
        // The accumulator starts empty and collectFiles fills it in place, so the result is never
        // null; a path that is not a directory yields an empty list.
        List<File> files = collectFiles( path , new ArrayList<File>() );
        
        if ( files != null && files.size() > 0 )
        {
            // Sorts ascending, oldest first: files modified at times 300, 100 and 200 come out as
            // 100, 200, 300. Collections.sort is stable, so files with equal times keep their
            // traversal order.
            Collections.sort( files , new Comparator<File>()
            {
                @Override
                public int compare( File file , File afile )
                {
                    if ( file.lastModified() < afile.lastModified() ) {
                        return -1;
                    } else if( file.lastModified() == afile.lastModified() ) {
                        return 0;
                    }else {
                    	return 1;
                    }
                }
            } );
        }
        return files;
    }
    
    /**
     * Flattens the tree under path into files, adding only non-directory entries; each
     * subdirectory recurses with the same list.
     */
    private static List<File> collectFiles( String path , List<File> files )
    {
        File dirFile = new File( path );
        if ( dirFile.isDirectory() )
        {
            File[] fileList = dirFile.listFiles();
            for ( File file : fileList )
            {
                if ( file.isDirectory() )
                {
                    collectFiles( file.getAbsolutePath() , files );
                }
                else
                {
                    files.add( file );
                }
            }
        }
        return files;
    }
    
    /**
     * Unlike writeFile, keeps the existing content and adds msg at the end. Any exception is
     * logged and swallowed, so a null return signals failure.
     */
    public static String appendToFile( String msg , String path )
    {
        RandomAccessFile rf = null;
        File file = null;
        String filePath = null;
        try
        {
            file = new File( path );
            if ( !file.exists() )
            {
                StatLogger.logDebug( "Create the file:" + path );
                ( file.getParentFile() ).mkdirs();
                file.createNewFile();
            }
            rf = new RandomAccessFile( file , "rwd" );
            
            // Seeking to the current length places the write after the existing bytes; for a newly
            // created file the length is 0.
            rf.seek( file.length() );
            rf.write( msg.getBytes() );
            filePath = file.getAbsolutePath();
        }
        catch ( Exception e )
        {
            StatLogger.logError( e );
        }
        finally
        {
            try
            {
                if ( rf != null )
                {
                    rf.close();
                }
            }
            catch ( IOException e1 )
            {
                
            }
        }
        return filePath;
    }
    
    /**
     * Sums the lengths of all regular files below file, recursing into subdirectories; directory
     * entries themselves add nothing.
     */
    public static long getFolderSize( File file )
        throws Exception
    {
        long size = 0;
        File[] fileList = file.listFiles();
        for ( int i = 0; i < fileList.length; i++ )
        {
            if ( fileList[i].isDirectory() )
            {
                size = size + getFolderSize( fileList[i] );
            }
            else
            {
                size = size + fileList[i].length();
            }
        }
        return size;
    }
    
    /**
     * 递归求取目录文件大小，大小或个数超过阀值时返回-1
     */
    public static long getFolderSizeWithinLimit( File f , long overflow_level , int overflow_count_Level )
        throws Exception
    {
        // Accumulates the file sizes at this level plus the totals returned by subdirectories.
        long size = 0;
        // Counts only files directly in this directory. Each recursive call has its own counter,
        // so the count limit applies per directory, while the size limit covers the whole subtree
        // of that call.
        int j = 0;
        File[] flist = f.listFiles();
        if ( flist == null )
        {
            StatLogger.logDebug( f.getName() + " fileList is null" );
            return 0; // 文件列表为空，返回0
        }
        for ( int i = 0; i < flist.length; i++ )
        {
            if ( flist[i].isDirectory() )
            {
                long dirSize = getFolderSizeWithinLimit( flist[i] , overflow_level , overflow_count_Level ); // 子目录超过阀值时直接返回-1
                // -1 is the overflow sentinel, so it is passed straight up and stops the walk at
                // every level.
                if ( dirSize == -1 )
                {
                    return dirSize;
                }
                size = size + dirSize;
            }
            else
            {
                size = size + flist[i].length();
                j++; // 文件个数加1
            }
            // Checked after each entry with a strict comparison. With overflow_level 100, files of
            // 60 and 40 bytes total 100 and pass, but a third file of 1 byte makes 101 and returns
            // -1.
            if ( size > overflow_level || j > overflow_count_Level )
            {
                StatLogger.logDebug( "文件数量： " + j + " 文件大小:" + size + "超过阀值:大小" + overflow_level + " 个数：" + j );
                return -1; // 超过阀值，不再遍历文件并返回
            }
        }
        return size;
    }
    
    /**
     * Returns a directory for cached data, trying external storage first and app-internal storage
     * otherwise. An empty cacheDirName selects the platform cache directory; any other value
     * selects a named files subdirectory.
     */
    public static File getCacheDirectory( Context context , String cacheDirName )
    {
        File cacheDirec = null;
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( TextUtils.isEmpty( cacheDirName ) )
            {
                cacheDirec = context.getExternalCacheDir();
            }
            else
            {
                cacheDirec = context.getExternalFilesDir( cacheDirName );
            }
            if ( cacheDirec == null )
            {
                // When the platform call returns null, the conventional app-specific path under
                // the external storage root is built by hand.
                cacheDirec = new File( Environment.getExternalStorageDirectory() ,
                        "Android/data/" + context.getPackageName() + "/cache/" + cacheDirName );
            }
            if ( cacheDirec == null)
            {
                StatLogger.logError( "getExternalDirectory fail ,the reason is sdCard unknown exception !" );
            }
            else
            {
                if ( !cacheDirec.exists() )
                {
                    // A failed mkdirs drops the external File, so the internal fallback below is used.
                    if ( !cacheDirec.mkdirs() )
                    {
                        StatLogger.logError( "getExternalDirectory fail ,the reason is make directory fail !" );
                        cacheDirec = null;
                    }
                }
            }
        }
        else
        {
            StatLogger.logError( "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !" );
        }
        if ( cacheDirec == null )
        {
            // The internal fallback mirrors the external choice: getCacheDir for an empty name,
            // otherwise filesDir/cacheDirName.
            cacheDirec = TextUtils.isEmpty( cacheDirName ) ? context.getCacheDir() : new File(
                    context.getFilesDir() , cacheDirName );
            if ( !cacheDirec.exists() )
            {
                if ( !cacheDirec.mkdirs() )
                {
                    StatLogger.logError( "getInternalDirectory fail ,the reason is make directory fail !" );
                }
            }
        }
        if ( cacheDirec == null )
        {
            StatLogger.logError( "getCacheDirectory fail ,the reason is mobile phone unknown exception !" );
        }
        else
        {
            // Final creation attempt. A failed mkdirs is only logged, so the returned File may
            // name a directory that does not exist.
            if ( !cacheDirec.exists() )
            {
                if ( !cacheDirec.mkdirs() )
                {
                    StatLogger.logError( "getCacheDirectory fail ,the reason is make directory fail !" );
                }
            }
        }
        return cacheDirec;
    }
}
