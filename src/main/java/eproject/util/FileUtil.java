/*
 * Helpers for plain files: listing a directory by a name fragment, writing, reading, copying and
 * deleting text, rotating numbered backups, describing a folder tree as XML, and regex search and
 * replace over files. getFiles feeds backupRename and replaceText. Every write overload funnels
 * into the five-argument write, which replaceText also uses to store rewritten files. Reading,
 * copying and replacing go through FileReader and so use the platform default charset.
 */
package eproject.util;

import eproject.EException;
import eproject.Sys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil 
{
	/**
	 * 입력한 경로 중 입력한 확장자에 해당되는 파일을 읽는다.
	 * @param dir
	 * @param inFilter
	 * @return
	 */
	public List getFiles(String dir,String inFilter)  
	{
		// The filter matches anywhere in the name, not only as an extension: bak keeps a.txt.bak1
		// and also bakery.txt. Results are bare names without the directory, and the list is empty
		// when dir is not a directory.
		File f = new File(dir);
		List list = new ArrayList();
		if(!f.isDirectory())
			return list;
		String[] files = f.list();
		for(int i=0;i<files.length;i++)
		{
			if(files[i].indexOf(inFilter) >= 0)
			{
				list.add(files[i]);
			}
		}
		return list;		
	}

    /**
     * 입력한 경로의 모든 파일이름을 ","로 분리해서 반환
     * @param dir
     * @return
     */
    public String getFileNames(String dir)
    {
        // Each entry, subfolders included, is written as dir + "/" + name with commas between. A
        // missing or empty directory gives an empty string.
        File f = new File(dir);
        StringBuffer sb = new StringBuffer();
        if(!f.isDirectory())
            return "";
        String[] files = f.list();
        for(int i=0;i<files.length;i++)
        {
            if(sb.length()>0)
                sb.append(",");
            sb.append(dir+"/"+files[i]);            
        }
        return sb.toString();
    }
    
	/**
	 * 입력한 경로 중 입력한 확장자에 해당되는 파일 이름들을 읽는다.
	 * @param dir
	 * @param inFilter
	 * @return
	 */
	public String getFileNames(String dir,String inFilter)  
	{
		File f = new File(dir);
		StringBuffer sb = new StringBuffer();
		if(!f.isDirectory())
			return "";
		String[] files = f.list();
		for(int i=0;i<files.length;i++)
		{
			if(files[i].indexOf(inFilter) >= 0)
			{
				if(sb.length()>0)
					sb.append(",");
				sb.append(dir+"/"+files[i]);
			}
		}
		return sb.toString();
	}
	/**
	 * 파일을 쓴다.
	 * @param file
	 * @param content
	 */
	public static void write(String file, String content) 
		throws EException
	{
		write(null,file,content,true,null);
	}
	public static void write(String file, String content,String charSet) 
    	throws EException
    {
        write(null,file,content,true,charSet);
    }
	public static void write(String file, String content,boolean isNew,String charSet)  
		throws EException
	{
		write(null,file,content,isNew,charSet);
	}
	public static void write(String path,String file, String content,String charSet) 
		throws EException
	{
		write(path,file,content,true,charSet);
	}
	public static void write(String path,String file, String content,boolean isNew,String charSet) 
		throws EException
	{
		if(path != null)
		{
			File p = new File(path);
			if(!p.exists()) 
			{
				p.mkdirs();
			}
			file = path + "/" + file;
		}
		// Appending works by reading the whole old file, prepending it to content and rewriting
		// everything. If the old file cannot be read, content is written alone.
		if(!isNew) {
			try {
				content = new String(Files.readAllBytes(new File(file).toPath()), charSet == null ? Charset.defaultCharset().name() : charSet) + content;
			} catch (Exception e) {
				//기존 파일이 없을 때 예외 발생
			}
		}
		FileOutputStream fops = null;
		OutputStreamWriter output = null;
		
		try
		{
			fops = new FileOutputStream(file);
			if(charSet != null) {
				output = new OutputStreamWriter(fops, charSet);
			}
			else {
				output = new OutputStreamWriter(fops);				
			}
			output.write(content);
			// Closing the writer flushes it and also closes fops. The later closes in finally drop
			// their errors.
			output.close();
			fops.flush();
			fops.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new EException("파일저장실패:"+file);
		}
		finally
		{
			if (output != null) {
				try{output.close();}catch(Exception err){}	
			}
			if (fops != null) {
				try{fops.close();}catch(Exception err){}	
			}
		}
	}
	/**
	 * 파일을 읽어 String으로 리턴한다.
	 * @param filename
	 * @return
	 * @throws Exception
	 */
	public static String read(String filename)
		throws Exception
	{
		// Each line is stored with "\n", so \r\n endings become \n and a non-empty result always
		// ends in a newline. An empty file gives an empty string, and failures are printed and
		// rethrown unchanged.
		String line = null;
		StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        try
		{
        	in = new BufferedReader(new FileReader(filename));
	        while ( ( line = in.readLine() ) != null ) 
	        {
	            sb.append(line+"\n");
	        }
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
        finally 
        {
            try {if(in!=null)in.close();} catch(Exception e){}
        }
		return sb.toString();
	}
	
	/**
	 * 라인별 문자열 리스트
	 * @param filename
	 * @return
	 * @throws Exception
	 */
	public static List readLine(String filename)
		throws Exception
	{
		String line = null;
		ArrayList list = new ArrayList();
        BufferedReader in = null;
        try
		{
        	in = new BufferedReader(new FileReader(filename));
	        while ( ( line = in.readLine() ) != null ) 
	        {
	            list.add(line+"\n");
	        }
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
        finally 
        {
            try {if(in!=null)in.close();} catch(Exception e){}
        }
		return list;
	}
	
	/**
	 * 파일을 지운다.
	 * @param filename
	 */
	public static void del(String filename) 
	{
		File f = new File(filename);
		if(f.exists())
		{
			f.delete();
		}
	}	

	/**
	 * 백업파일을 만들고 파일명을 반환한다.
	 * @param file
	 * @return
	 */
	public String backupRename(String file) 
	{
		// A backup_file_count of zero or less disables backups: the file is returned unchanged and
		// not renamed.
		int bakCnt = Sys.config.getInt("backup_file_count");
		if(bakCnt<=0) return file;
		int idx = file.lastIndexOf(System.getProperty("file.separator"));
		if(idx < 0) idx = file.lastIndexOf("/");
		// With no separator in the name the parent folder is unknown, so null is returned and
		// nothing is renamed.
		if(idx < 0) return null;
		String path = file.substring(0,idx);
		String fname = file.substring(idx+1);
		fname = fname + ".bak";
		int smallBackNo=Integer.MAX_VALUE;
		int largeBackNo=0;
		String bname = null;
		int backNo=0;
		// Existing backups are the sibling names containing name.bak, and the number after .bak is
		// parsed. A matching name whose suffix is not an integer makes parseInt throw.
		List list = getFiles(path,fname);
		for(int i=0;i<list.size();i++)
		{
			bname = (String)list.get(i);
			idx = bname.lastIndexOf(".bak");
			if(idx>0)
			{
				backNo = Integer.parseInt(bname.substring(idx+4));			
				if(backNo < smallBackNo)
					smallBackNo = backNo;
				if(backNo>largeBackNo)
					largeBackNo = backNo;
			}
		}
		// With a limit of 2 and a.txt.bak1 and a.txt.bak2 present, cnt is 2, so a.txt.bak1 is
		// deleted and a.txt becomes a.txt.bak3. With no backups the largest number stays 0, so the
		// first backup is .bak1. At most one old backup is removed per call.
		int cnt = list.size();
		if(bakCnt <= cnt)
		{
			File f = new File(file+".bak"+smallBackNo);
			f.delete();
		}
		String newName = file+".bak"+(largeBackNo+1);
		File f = new File(file);
		f.renameTo(new File(newName));
		return newName;
	}	
	/**
	 * 입력된 경로 아래 포함된 디렉토리를 XML로 만들어 반환한다.
	 * @param path
	 * @return
	 */
	public String getDirsXml(String path) {
		// Each directory becomes a dir element carrying its absolute path and name. Subfolders
		// nest recursively and plain files are left out, so a root with subfolder a holding b
		// gives three nested dir elements.
		StringBuffer xml = new StringBuffer();
		File f = new File(path);
		if(!f.isDirectory())
			return xml.toString();
		File[] files = f.listFiles();
		
		xml.append("<dir path=\"");
		xml.append(f.getAbsolutePath());
		xml.append("\" name=\"");
		xml.append(f.getName());
		xml.append("\">");
		
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isDirectory()) {
				xml.append(getDirsXml(files[i].getPath()));
			}
		}
		
		xml.append("</dir>");
		return xml.toString();
	}
	/**
	 * 파일을 복사한다.
	 * @param fromFile
	 * @param toFile
	 */
	public void copy(String fromFile,String toFile) 
		throws EException
	{
        // The copy goes line by line through the default charset. println writes the platform line
        // separator, so line endings may change and the last line always ends with one.
        String line = null;
        BufferedReader in = null;
        FileOutputStream fops = null;
        PrintWriter output = null;
        try
		{
        	in = new BufferedReader(new FileReader(fromFile));
			fops = new FileOutputStream(toFile);
			output = new PrintWriter(fops);

			while ( ( line = in.readLine() ) != null ) 
			{
				output.println(line);
			}
			in.close();
			output.close();
			fops.flush();
			fops.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new EException(e.getMessage());
		}
        finally 
        {
            try {if(in!=null)in.close();} catch(Exception e){}
            if (output != null) {
            	output.close();
            }
            if (fops != null) {
            	try{fops.close();}catch(Exception err){}
            }            
        }
	}
	/**
	 * 파일내부에서 문자를 치환한다.
	 * mode : preview, replace
	 * @param file
	 * @param patternExp
	 * @param replaceText
	 * @param group
	 * @param mode
	 */
	public ArrayList replaceText(String file,String ext, String patternExp, String replaceText,int group,String mode) {
		// For a directory, ext is passed to getFiles as a name substring filter. A single file is
		// used as given and ext is ignored.
		boolean isDrectory = false;
		List list = new ArrayList();
		File f = new File(file);
		if(f.isDirectory() ) {
			isDrectory = true;
			list = getFiles(file, ext);
		}
		else {
			list.add(file);
		}
		
		Pattern p = Pattern.compile(patternExp);

		ArrayList matchedList = new ArrayList(); //매치단위 정보리스트
		for(int i=0;i<list.size();i++) {
			String fileName = (String)list.get(i);
			if(isDrectory) {
				fileName = file + "/" + fileName;	
			}
	        BufferedReader in = null;
	        try {
	        	in = new BufferedReader(new FileReader(fileName));
	        	boolean matched = false;
	        	// Within each line, si moves to the end of every match. It resets to 0 when the
	        	// next line starts.
	        	int si=0;	//보류할 문자 시점
	        	ArrayList matchedLines = new ArrayList(); //매치가 있는 라인리스트
	        	StringBuffer sb = new StringBuffer(); //replace모드에서 문자열 변환후 buffer객체
		        String line = null; 
		        while((line = in.readLine()) != null) {
		        	Matcher pm = p.matcher(line);
		        	while(pm.find()) {
		        		// Text before the match is copied first. A pattern with no groups has its
		        		// whole match replaced; otherwise the groups are walked and only group
		        		// number group receives replaceText. For example, pattern (a)(b), group 2,
		        		// text X and line zab give zaX.
		        		if("replace".equals(mode)) {
		        			int ei = pm.start();
		        			sb.append(line.substring(si, ei));
		        			if(pm.groupCount() == 0) {
		        				sb.append(replaceText);
		        				ei = pm.end();
		        			}
		    	        	for(int j=1;j<=pm.groupCount();j++) {
		    	        		// text of the match outside the groups is kept
		    	        		if(pm.start(j) < ei) continue;
		    	        		sb.append(line.substring(ei, pm.start(j)));
		    	        		if(j==group) {
		    	        			sb.append(replaceText);
		    	        		}
		    	        		else {
		    	        			sb.append(pm.group(j));
		    	        		}
		    	        		ei = pm.end(j);
		    	        	}
		    	        	sb.append(line.substring(ei, pm.end()));
		    	        	si = pm.end();
		        		}
		        		matched=true;
		        	}
		        	if("replace".equals(mode)) {//포함된 문자열이 없어도 전부 표시
		        		// Every line, matched or not, is copied with "\n", so the rewritten file
		        		// uses \n endings.
		        		sb.append(line.substring(si)).append("\n");
		        		si=0;
		            }
		        	if(matched) {//포함된 문자열이 있을 때만 출력
		        		matchedLines.add(line);
		        	}
		        	matched = false;
		        } 
		        if(matchedLines.size()>0) {
		        	if("preview".equals(mode)) {
			        	Object obj[] = new Object[2];
			        	obj[0] = fileName;
			        	obj[1] = matchedLines;
			        	matchedList.add(obj);
		        	}
		        }
		        
		        in.close();
		        // Only files with at least one match are rewritten, in the platform default
		        // charset, and their names are returned. A mode other than preview or replace
		        // returns an empty list.
		        if("replace".equals(mode)) {
		        	if(matchedLines.size() > 0) {
		        		write(fileName,sb.toString());
		        		matchedList.add(fileName);
		        	}
		        }
		    } 
	        catch(Exception e) {
		    	e.printStackTrace();
		    	System.out.println(e.getMessage());
		    } 
	        finally {
		           try {if(in!=null)in.close();} catch(Exception e){}
		    }
		}
        return matchedList;
	}	
}
