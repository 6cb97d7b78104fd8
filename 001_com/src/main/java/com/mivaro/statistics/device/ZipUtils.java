/*
 * Compresses a file or a directory tree into a ZIP archive. zipFile replaces any existing archive
 * and opens the stream. addToZip then walks the source recursively, writing one entry per file and
 * one for each empty directory, with names relative to the source. The stream is finished and
 * closed even when adding entries fails.
 */
package com.mivaro.statistics.device;

import com.mivaro.statistics.tools.StatLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP工具类
 * 
 */
public final class ZipUtils
{
    public static void zipFile( String sourcePath , String destinationPath )
        throws IOException
    {
        ZipOutputStream out = null;
        try
        {
            File file = null;
            file = new File( destinationPath );
            // Removing the old archive first means it is always written fresh.
            if ( file.exists() )
            {
                StatLogger.logDebug( "UploadLogFile:压缩文件已存在，删除压缩文件" );
                file.delete();
            }
            out = new ZipOutputStream( new FileOutputStream( destinationPath ) );
            File srcFile = new File( sourcePath );
            // A null base marks the top level, so the source directory's own name is left out of
            // entry paths.
            addToZip( srcFile , null , out );
        }
        catch ( Throwable throwable )
        {
            throw throwable;
        }
        finally
        {
            if ( out != null )
            {
                try
                {
                    // finish writes the archive's closing directory; the nested finally still
                    // closes the file if finish throws.
                    out.finish();
                }
                finally
                {
                    out.close();
                }
            }
        }
    }
    
    /**
     * 压缩文件
     * 
     * @throws IOException
     */
    private static void addToZip( File file , String base , ZipOutputStream out )
        throws IOException
    {
        // A missing source adds nothing, leaving an archive with no entries.
        if ( !file.exists() )
        {
            return;
        }
        
        if ( file.isDirectory() )
        {
            // For the root directory base becomes "", and each nested directory appends its name
            // and a separator. A source "logs" holding "a.txt" and "sub/b.txt" yields entries
            // "a.txt" and "sub" + separator + "b.txt".
            base = base == null ? "" : base + file.getName() + File.separator;
            File[] fl = file.listFiles();
            if ( fl.length == 0 )
            {
                try
                {
                    // An empty directory gets an entry named by its path ending in the separator,
                    // so it survives extraction; a failure here is logged and zipping continues.
                    out.putNextEntry( new ZipEntry( base ) );
                }
                catch ( IOException e )
                {
                    StatLogger.logError( "创建ZIP文件失败" , e );
                }
            }
            else
            {
                for ( File cf : fl )
                {
                    addToZip( cf , base , out );
                }
            }
        }
        else
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream( file );
                // A single-file source has a null base, so its entry is just the file name.
                out.putNextEntry( new ZipEntry( ( base == null ? "" : base ) + file.getName() ) );
                int len;
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks, writing only the bytes actually read.
                while ( ( len = is.read( buffer ) ) != -1 )
                {
                    out.write( buffer , 0 , len );
                    out.flush();
                }
            }
            finally
            {
                try
                {
                    if ( is != null )
                    {
                        is.close();
                    }
                }
                catch ( IOException ioe )
                {
                }
            }
        }
    }
}
