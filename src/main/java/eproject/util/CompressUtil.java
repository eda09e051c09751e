/*
 * Builds a zip of the given files in two passes that share one temporary path. The first pass
 * writes a plain java.util.zip archive to that path. The second pass reopens it with Commons
 * Compress and writes each entry again to the caller's stream, reading each entry's content fully
 * into memory first. The temporary file is deleted only when both passes finish without error.
 */
package eproject.util;

import eproject.Sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.UnrecognizedExtraField;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipLong;
import org.apache.commons.compress.archivers.zip.ZipShort;

/**
 * Zips files into a temporary archive under resourcePath/temp/subPath, then copies every entry to
 * tagOutput with an extra field holding its Adler-32 checksum. A failure is printed and thrown to the
 * caller as an IOException.
 */
public class CompressUtil {
	/**
	 * The temporary path is taken from subPath, so two calls that run at the same time with the
	 * same subPath write to the same file.
	 */
	public static void streamZip(String files[], OutputStream tagOutput, int bufInt, String subPath) throws IOException {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		ZipFile zippedIn = null;
		ZipArchiveOutputStream zippedOut = null;
		byte data[];
		
		try {
			FileOutputStream dest = new FileOutputStream(Sys.config.getString("resourcePath") + "/temp/"+subPath);
			
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			out.setMethod(ZipArchiveOutputStream.DEFLATED);
			data = new byte[bufInt];
			
			// Each entry is named with the path string exactly as it was passed in files. The
			// value bufInt sets the size of both the copy buffer and the BufferedInputStream.
			for (int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, bufInt);
				ZipEntry entry = new ZipEntry(files[i]);
				
				out.putNextEntry(entry);
				
				int count;
				
				while ((count = origin.read(data, 0, bufInt))
						!= -1) {
					out.write(data, 0, count);
				}
				origin.close();
				// Each stream is set to null right after it is closed, so the finally block closes
				// only the streams that an exception left open.
				origin = null;
			}
			// The archive must be closed before ZipFile reopens it, because its central directory
			// is written only when it is closed.
			out.close();
			out = null;
			

			// re-pack the temporary archive, adding an Adler-32 extra field to every entry
			zippedIn = new  ZipFile(Sys.config.getString("resourcePath") + "/temp/"+subPath);
			
			zippedOut = new ZipArchiveOutputStream(tagOutput);
			zippedOut.setMethod(ZipArchiveOutputStream.DEFLATED);
			
		    UnrecognizedExtraField adlerField = null;
			Enumeration entries = zippedIn.getEntries();
			ZipArchiveEntry entry = null;
			InputStream input = null;
			// One Adler32 is reused for all entries and reset before each one, so each checksum
			// covers only that entry's uncompressed bytes.
			Adler32 adlerChecksum = new Adler32();
			byte[] content = null;
			
			while(entries.hasMoreElements())  
			{  
				entry = (ZipArchiveEntry)entries.nextElement();  
				input = zippedIn.getInputStream(entry);  
				
				content = getBytesFromStrean(input, entry.getSize(), entry.getName());
				adlerChecksum.reset();
				adlerChecksum.update(content);
				
				adlerField = new UnrecognizedExtraField();
                // The checksum is stored as a four-byte ZipLong in the local data of an extra
                // field with header id 56026. The entry object from the reader is passed on to the
                // writer, so its name and other metadata carry over into the output.
                adlerField.setHeaderId(new ZipShort(56026));
                adlerField.setLocalFileDataData(new ZipLong(adlerChecksum.getValue()).getBytes());
                entry.addExtraField(adlerField);
                
                zippedOut.putArchiveEntry(entry);
               
                zippedOut.write(content);
                zippedOut.closeArchiveEntry();
			} 
			zippedIn.close();
			zippedIn = null;
			
			// Closing zippedOut finishes the archive on tagOutput.
			zippedOut.close();
			zippedOut = null;

			File f = new File(Sys.config.getString("resourcePath") + "/temp/"+subPath);
			f.delete();
		}
		catch (Exception e ) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}finally{
			try {if(origin != null)origin.close();} catch(Exception ignored){}
			try {if(out != null)out.close();} catch(Exception ignored){}
			
			try{if(zippedIn != null) zippedIn.close();}catch(Exception ignored){}
			try{if(zippedOut != null) zippedOut.close();}catch(Exception ignored){}
		}
	}
	
	/**
	 * Reads exactly length bytes, looping because a single read may return fewer. The caller
	 * passes the entry's recorded size, which is cast to int. If the stream ends early, an
	 * IOException naming fileName is thrown. The stream is closed only on success.
	 */
	public static byte[] getBytesFromStrean(InputStream is, long length, String fileName)  throws IOException{
		byte[] bytes = new byte[(int)length];
		// Read in the bytes  
		int offset = 0;  
		int numRead = 0;  
		while (offset < bytes.length   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) 
		{  
			offset += numRead;  
		}   
		// Ensure all the bytes have been read in  
		if (offset < bytes.length) 
		{
			throw new IOException("Could not completely read from stream "+fileName);  
		}   
		
		// Close the input stream and return bytes  
		is.close();  
		return bytes;   
	}
}
