/*
 * Accepts a posted Base64 image and saves it under the configured home directory. doPost reads
 * imageData, imagePath, imageName and imageFormat, decoding with the MIME decoder so line breaks
 * in the data are tolerated. It creates the directory if needed and re-encodes the image through
 * ImageIO in the given format, png by default. GET requests do nothing.
 */
package eproject.flex;

import eproject.Constant;
import eproject.Sys;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class ImageServlet extends HttpServlet {
	private static final long serialVersionUID = 201105020942L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String imgData = request.getParameter("imageData");
		String imgPath = request.getParameter("imagePath");
		String imgName = request.getParameter("imageName");
		String imgFormat = request.getParameter("imageFormat");

		// Printed only when Sys.debug's level is at least 999.
		Sys.debug.print(Constant.debugDefault,"imagePath="+imgPath+", imageName="+imgName);
		// A request without data or a name returns without writing anything.
		if(imgData == null) return;
		if(imgName == null) return;
		// keep written files inside the configured home directory
		if(imgName.indexOf("..") >= 0 || (imgPath != null && imgPath.indexOf("..") >= 0)) return;
		// The parts are joined by concatenation, so home and imagePath need their own trailing
		// separators; the file written is home + imagePath + imageName.
		if(imgPath == null) 
			imgPath = Sys.config.getString("home");
		else
			imgPath = Sys.config.getString("home") + imgPath;
		
		if(imgFormat == null) imgFormat = "png";
		
        byte[] bt = Base64.getMimeDecoder().decode(imgData);
        if(bt!=null) {
        	File f = new File(imgPath);
        	if(!f.exists()) {
        		f.mkdirs();
        	}
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(bt));
            
            ImageIO.write(im, imgFormat, new File(imgPath + imgName));
        }		
	}

}
