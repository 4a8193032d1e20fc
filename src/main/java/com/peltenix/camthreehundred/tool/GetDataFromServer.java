package com.peltenix.camthreehundred.tool;

import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public abstract class GetDataFromServer {
	
	public static final InputStream getData(String strurl)throws Exception
	{
		InputStream inputStream=null;
		if(strurl.startsWith("file://"))
		{
			strurl=strurl.substring("file://".length());
			// The path is URL-decoded, so "%20" and "+" both become a space before the file is
			// opened.
			strurl=URLDecoder.decode(strurl,"utf-8");
			File file=new File(strurl);
			inputStream=new FileInputStream(file);
		}
		else 
		{
			URL url=new URL(strurl);
			URLConnection connection=NetworkUtil.openUrlConnectionThroughWifi(url);
			connection.connect();
			inputStream=connection.getInputStream();
		}
		
		return inputStream;
	}
}
