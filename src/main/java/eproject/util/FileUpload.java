/*
 * Stores the file parts of a multipart servlet request in one upload directory and returns the
 * form values in a DataDictionary. The constructor fixes the directory and the size limit, and
 * setDocPath and setRenameMode shape the stored and reported names. fileUpload then parses the
 * request. Stored names from every call on one instance accumulate for getFileName and
 * getFileCount.
 */
package eproject.util;

import eproject.EException;
import eproject.Sys;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class FileUpload {
	private String path;
	private String reName;
	private String docPath="";
	private ArrayList fileNames = new ArrayList();
	private int maxSize;
	public static final int RenameMode_Day=1;
	public static final int RenameMode_Month=2;
	public static final int RenameMode_Basic=3;
	private String fromSet = "8859_1";
	private String toSet = "euc-kr";
	public FileUpload(String uploadDir,int maxSize)
	{
		// Files are saved as path + fileName with no separator added, so uploadDir needs a
		// trailing separator for files to go inside it.
		this.path=uploadDir;
		this.maxSize=maxSize;
		File file=new File(uploadDir);
		if(!file.exists())
			file.mkdirs();

	}
	public void setDocPath(String docPath)
	{
		this.docPath = docPath;

	}
	public void setEncoding(String fromset, String toset)
	{
		this.fromSet = fromset;
		this.toSet = toset;
	}

	/**
	 * reName is fixed once here from the clock, so all files uploaded later share it and only the
	 * item counter tells them apart. RenameMode_Day adds a yyyyMMdd subfolder and RenameMode_Month
	 * a yyyyMM one. Without this call, reName stays null and original names are kept.
	 */
	public void setRenameMode(int renameMode)
	{
		String rePath=null;
		SimpleDateFormat sf=null;
		if(renameMode==RenameMode_Day)
		{
			sf=new SimpleDateFormat("yyyyMMdd");
			rePath=sf.format(new Date());
			File file=new File(path+ rePath);
			if(!file.exists())
				file.mkdirs();
			sf=new SimpleDateFormat("HHmmssSSS");
		}
		else if(renameMode==RenameMode_Month)
		{
			sf=new SimpleDateFormat("yyyyMM");
			rePath=sf.format(new Date());
			File file=new File(path+ rePath);
			if(!file.exists())
				file.mkdirs();
			sf=new SimpleDateFormat("ddHHmmssSSS");
		}
		else
			sf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		if(rePath==null)
			reName=sf.format(new Date());
		else
			reName=rePath+ "/"+sf.format(new Date());

	}

	public DataDictionary fileUpload(HttpServletRequest request)throws EException
	{
		DataDictionary dic=null;
		try
		{
			// A request that is not multipart returns null rather than an empty dictionary. Any
			// failure, including a request over maxSize, surfaces as EException.
			boolean isMultipart = FileUploadBase.isMultipartContent(
					new ServletRequestContext(request));
			if (isMultipart) {
				dic=new DataDictionary();
				processMultiPart(dic,request);
	        }
		}
		catch(Exception e){
			e.printStackTrace();
			Sys.err.print(e.getMessage());
			throw new EException(e.getMessage());
		}
		return dic;
	}
	private void processMultiPart(DataDictionary dic, HttpServletRequest request)
		throws FileUploadException,Exception {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			File uploadDir = new File(path);
			factory.setRepository(uploadDir);
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setSizeMax(maxSize);
			List items=upload.parseRequest(request);
			Iterator iter = items.iterator();
			int i=1;
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (item.isFormField()) {
					// The field text is turned back into bytes with fromSet and decoded again as
					// toSet to recover its real characters.
					dic.set(item.getFieldName(),new String(item.getString().getBytes(fromSet),toSet));
				}
				else if(item.getSize()!=0)
				{
					int index=0;

					String fileName=item.getName();
					index=Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
					if(index>=0)
						fileName=fileName.substring(index+1);
					if(fileName.length()==0 || ".".equals(fileName) || "..".equals(fileName))
						throw new EException("invalid file name:"+item.getName());
					// server-side scripts are not stored
					if(fileName.toLowerCase().matches(".*\\.(jsp|jspx|jspf|php[0-9]?|phtml|asp|aspx|cgi|pl|sh)$"))
						throw new EException("invalid file type:"+item.getName());
					if(reName!=null)
					{
						index=fileName.lastIndexOf(".");
						// Only names with a dot after their first character are renamed, always
						// keeping the extension. A name such as readme or .profile keeps its
						// original name.
						if(index>0)
							fileName=reName+i+fileName.substring(index);
					}
					File uploadedFile = new File(path+ fileName);
        			item.write(uploadedFile);
					dic.set(item.getFieldName(),docPath+fileName);
					fileNames.add(fileName);
				}
				// i counts every item, form fields and empty files included. A form field followed
				// by photo.png therefore stores reName followed by 2.png.
				i++;
			}
		}

		public String getFileName(int idx)
		{
			if(fileNames.size()<=idx) return null;
			return (String)fileNames.get(idx);
		}
		public int getFileCount()
		{
			return fileNames.size();
		}
}
