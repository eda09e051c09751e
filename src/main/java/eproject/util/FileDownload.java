/*
 * Streams a file from the server to an HTTP client as a download for both GET and POST. The base
 * directory comes from configuration under a key named by the home parameter, and the path
 * parameter is appended to it. Before any output, the request is rejected if the path has more
 * than one dot or any parameter value contains a line break. The content type comes from the
 * extension of path, and the suggested name from filename. The file is then copied through a
 * buffer sized by configuration.
 */
package eproject.util;

import eproject.Constant;
import eproject.Sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownload extends HttpServlet {
    private static final long serialVersionUID = 2008021516L;
    
    /**
     * Maps a file extension, case-insensitively, to a MIME type, falling back to a generic binary
     * type for anything not listed.
     */
    private String getContentType(String extension)
    {
        String cType = "application/octet-stream";
        String lowerExt = extension.toLowerCase();
        if ("doc".equals(lowerExt)) cType = "application/msword";
        else if ("ppt".equals(lowerExt)) cType = "application/mspowerpoint";
        else if ("hwp".equals(lowerExt)) cType = "application/x-hwp";
        else if ("htm".equals(lowerExt)) cType = "text/html";
        else if ("html".equals(lowerExt)) cType = "text/html";
        else if ("htmls".equals(lowerExt)) cType = "text/html";
        else if ("bmp".equals(lowerExt)) cType = "image/bmp";
        else if ("gif".equals(lowerExt)) cType = "image/gif";
        else if ("jpeg".equals(lowerExt)) cType = "image/jpeg";
        else if ("jpg".equals(lowerExt)) cType = "image/jpeg";
        else if ("png".equals(lowerExt)) cType = "image/png";
        else if ("pdf".equals(lowerExt)) cType = "application/pdf";
        else if ("zip".equals(lowerExt)) cType = "application/zip";
        
        return cType;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doService(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doService(request, response);
    }
    
    /**
     * Parameters: home names a configuration entry for the base directory, path is appended to it,
     * filename is the name offered to the browser, and encoding is optional.
     */
    protected void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // The home parameter is a configuration key, not a directory itself.
        String home         = Sys.config.getString(request.getParameter("home"));
        String path         = request.getParameter("path");
        String filename     = request.getParameter("filename");
        Sys.debug.print(Constant.debugTest, "home=" + home + "\npath=" + path + "\nfilename=" + filename);
        
        // The first dot lies before the last only when path has two or more dots, so at most one
        // dot (one extension) is allowed.
        if ((path.indexOf(".") >= 0) && (path.indexOf(".") < path.lastIndexOf("."))) {
            throw new ServletException("path error:" + path);
        }
        
        // Every value of every parameter is checked. A CR or LF aborts the request before the
        // filename is placed into the Content-Disposition header.
        Enumeration names = request.getParameterNames();
        
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String[] value = request.getParameterValues(name);
            
            for (int i = 0; i < value.length; i++) {
                if ((value[i].indexOf("\r") >= 0) || (value[i].indexOf("\n") >= 0)) {
                    throw new ServletException("XSS CRLF detected.");
                }
            }
        }

        // Plain string concatenation with no separator, so the configured home must end with one
        // or path must start with one.
        File file = new File(home + path);
        
        String encoding = request.getParameter("encoding");
        
        if ( encoding != null ) {
            try {
                // The name's bytes in the given encoding are reread as ISO-8859-1, one char per
                // byte, so the header carries those raw bytes; an unknown encoding leaves the name
                // unchanged.
                filename = new String(filename.getBytes(encoding), "8859_1");
            } catch (Exception e) {}
        }

        // The content type follows the extension of path, not of filename.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        
        response.setContentType(getContentType(ext));
        
        String userAgent = request.getHeader("USER-AGENT");
        
        if(userAgent != null && userAgent.indexOf("MSIE") >= 0) {
            // Searching for 'M' from index 2 skips the M of a leading "Mozilla". When the next M
            // is the one in "MSIE", the three characters after "MSIE " give the version, e.g.
            // "MSIE 5.5;" yields "5.5".
            int i = userAgent.indexOf('M', 2);
            String ieVersion = userAgent.substring(i + 5, i + 8);
            
            // For that version the header omits "attachment", carrying only the file name.
            if (ieVersion.equalsIgnoreCase("5.5")) {
                response.setHeader("Content-Disposition", "filename=" + new String(filename));
            } else {
                response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename));
            }
        } else {
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename));
        }
        
        byte[] buffer = new byte[Sys.config.getInt("response.buff.size")];
        
        int read = 0;
        
        // If path does not name a regular file, the response carries only the headers set above
        // and no body.
        if(file.isFile()) {
            BufferedInputStream input     = null;
            BufferedOutputStream output   = null;
            
            try {
                input   = new BufferedInputStream(new FileInputStream(file));
                output  = new BufferedOutputStream(response.getOutputStream());
                
                // read returns -1 at end of file, and only the bytes actually read are written on
                // each pass.
                while((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                
                output.flush();
                
                output.close(); output  = null;
                input.close();  input   = null;
            } catch(Exception e) {
                // Copy errors are logged and swallowed, so the client may receive a truncated body
                // while the finally block still closes both streams.
                Sys.err.print(e.getMessage());
            } finally {
                if(output != null) {
                    try { output.close(); } catch (Exception e) {}
                }
                if(input  != null) {
                    try { input.close(); } catch (Exception e) {}
                }
            }
        }
    }
}
