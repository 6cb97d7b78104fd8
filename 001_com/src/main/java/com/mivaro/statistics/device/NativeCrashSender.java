/*
 * Uploads native crash reports stored as files in the native crash directory. Each file's full
 * text is read and Base64-encoded. It is paired with a timestamp formatted from the file's
 * last-modified time in a crash record, which is sent through ReportUploader. A file is deleted
 * only when the upload reports success, so failed reports remain for a later call. Every return
 * path yields true.
 */
package com.mivaro.statistics.device;

import android.content.Context;

import com.mivaro.statistics.beans.Table_Android_Crash_Info;
import com.mivaro.statistics.funtion.NativeCrashHandler;
import com.mivaro.statistics.tools.StatisticsService;
import com.mivaro.statistics.tools.StatisticsUtils;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class NativeCrashSender
{
    /**
     * 上传Native的Crash信息
     * @param appKey
     * @param context
     * @param userId
     * @return
     */
    public static boolean sendNativeCrashes( String appKey , Context context , String userId )
    {
        File fileDirectory = new File( NativeCrashHandler.getNativeDirectoryName( context ) );
        if ( fileDirectory.exists() )
        {
            FileReader reader = null;
            // Every entry in the directory is treated as one report file.
            for ( File reportFile : fileDirectory.listFiles() )
            {
                // The record's time comes from the file's modification time, not from its
                // contents.
                String filename = StatisticsUtils.formatTimestamp( reportFile.lastModified() );
                try
                {
                    // 读取文件所有内容
                    reader = new FileReader( reportFile );
                    char[] buffer = new char[500];
                    StringBuffer content = new StringBuffer();
                    int count = 0;
                    // Reads in 500-char chunks until read returns -1 at end of stream, appending
                    // only the count actually read; FileReader decodes with the default charset.
                    while ( ( count = reader.read( buffer ) ) > 0 )
                    {
                        content.append( buffer , 0 , count );
                    }
                    
                    String filecontent = content.toString();
                    reader.close();
                    
                    StringBuffer tempSB = new StringBuffer();
                    tempSB.append( filename ).append( '|' ).append( StatisticsUtils.encodeBase64( filecontent ) );
                    Table_Android_Crash_Info crashInfo = new Table_Android_Crash_Info();
                    crashInfo.setTime( filename );
                    crashInfo.setText( StatisticsUtils.encodeBase64( filecontent ) );
                    StatisticsService.getInstance().getDataSender();
                    // The record's toString form is the payload that gets uploaded.
                    boolean openFlag = ReportUploader.reportCrash( appKey ,
                            crashInfo.toString() , userId );
                    if ( openFlag )
                    {
                        // Removing the file after a successful upload keeps the same crash from
                        // being sent again on the next pass.
                        reportFile.delete();
                    }
                    
                }
                catch ( FileNotFoundException e )
                {
                    StatLogger.logError( "sendNativeCrashData error : file not found!" );
                    // A read failure on one file ends the whole pass; the remaining files wait for
                    // a later call.
                    return true;
                }
                catch ( IOException e )
                {
                    StatLogger.logError( "sendNativeCrashData error :IOException!" );
                    return true;
                }
                finally
                {
                    // Closes the reader when an exception skipped the close inside the try block;
                    // close errors are ignored.
                    try
                    {
                        if ( reader != null )
                        {
                            reader.close();
                        }
                    }
                    catch ( IOException e )
                    {
                    }
                }
                
            }
            return true;
        }
        return true;
    }
}
