/*
 * Downloads one HTTP resource into a file under Util.BasePath. The constructor opens a single
 * connection that getLength and down2sd share. down2sd disconnects it when finished, so each
 * instance serves one download. setRunning(false) from another thread stops the copy.
 */
package com.velvonix.app.widget;

import com.velvonix.app.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download 
{
	private String urlstr;
	private String sdcard;
	private HttpURLConnection urlcon;
	/**
	 * Volatile so that a stop set from another thread is seen by the copy loop.
	 */
	private volatile boolean running = true;
	
	public Download(String url) 
	{
		urlstr = url;
		sdcard = Util.BasePath;
		urlcon = this.getConnection();
	}
	
	private HttpURLConnection getConnection()
	{
		// Stays null if the URL is malformed. Later calls then throw, and down2sd turns that into
		// a 0 result.
		HttpURLConnection con = null;
		try 
		{
			URL url = new URL(urlstr);
			con = (HttpURLConnection)url.openConnection();
			// Asks for an uncompressed body, so the reported length matches the bytes written.
			con.setRequestProperty("Accept-Encoding", "identity");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return con;
	}

	/**
	 * Returns -1 when the server sends no length.
	 */
	public int getLength(){return urlcon.getContentLength();}
	
	public int down2sd(String dir,String fileName,downhandler handler)
	{
		FileOutputStream fos = null;
		InputStream input = null;

		// Paths are joined by plain concatenation, so dir needs a trailing separator: "apk/" plus
		// "a.apk" gives BasePath + "apk/a.apk".
		File temp = new File(sdcard + dir);
		if(!temp.exists()) temp.mkdirs();
		File file = new File(sdcard + dir + fileName);		
		try 
		{
			input = urlcon.getInputStream();
			file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] bt = new byte[1024];
			int len = 0;
			// The flag is checked before each read; a stopped copy is partial, so it is deleted and
			// 0 is returned.
			while(running && (len = input.read(bt)) != -1)
			{
				fos.write(bt,0,len);
				// Passes only this chunk's byte count, not a running total.
				handler.setSize(len);
			}
			fos.flush();
			if (!running)
			{
				file.delete();
				return 0;
			}
			return 1;
		} 
		catch (Exception e)
		{
			file.delete();
			return 0;
		}
		finally
		{
			if (input != null)
			{
				try 
				{
					input.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			urlcon.disconnect();
			if (fos != null)
			{
				try 
				{
					fos.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Inner non-static class, so an instance needs an enclosing Download.
	 */
	public abstract class downhandler
    {
    	public abstract void setSize(int size);
    }

	public void setRunning(boolean running) 
	{
		this.running = running;
	}
	
}
