/*
 * Exercises two servlets in sequence with mocked requests. ImageServlet decodes a posted Base64
 * PNG and writes it under target, and FileDownload then streams the same file back. The download
 * must match the saved bytes exactly and send the image content type and an attachment header.
 */
package eproject.flex;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import eproject.util.FileDownload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * ImageServlet writes a posted image under home; FileDownload sends it back.
 */
public class ServletTest {

	@Test
	public void postedImageIsSavedAndDownloaded() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2x2 PNG is enough to check afterwards that the decoded file is a readable image of the
		// same size.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);

		HttpServletRequest post = mock(HttpServletRequest.class);
		// Uses the MIME Base64 encoder, whose output may contain line breaks, as a form post might
		// send it.
		when(post.getParameter("imageData")).thenReturn(Base64.getMimeEncoder().encodeToString(png.toByteArray()));
		when(post.getParameter("imagePath")).thenReturn("servlet-test/");
		when(post.getParameter("imageName")).thenReturn("dot.png");
		new ImageServlet().doPost(post, null);
		// imagePath and imageName are joined under target, so the file lands at
		// target/servlet-test/dot.png.
		File saved = new File("target/servlet-test/dot.png");
		assertArrayEquals(new int[] { 2, 2 }, new int[] { ImageIO.read(saved).getWidth(), ImageIO.read(saved).getHeight() });

		HttpServletRequest get = mock(HttpServletRequest.class);
		// home "home" with the same relative path must resolve to the file that the post just
		// wrote.
		when(get.getParameter("home")).thenReturn("home");
		when(get.getParameter("path")).thenReturn("servlet-test/dot.png");
		when(get.getParameter("filename")).thenReturn("dot.png");
		when(get.getParameterNames()).thenReturn(Collections.emptyEnumeration());
		when(get.getHeader("USER-AGENT")).thenReturn("Mozilla/5.0");
		HttpServletResponse response = mock(HttpServletResponse.class);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Collects the response body in memory. isReady and setWriteListener are abstract in
		// ServletOutputStream, so they must be given here.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		});
		new FileDownload().doGet(get, response);
		// The content type must be image/png, and the attachment header must carry the plain file
		// name for this user agent.
		verify(response).setContentType("image/png");
		verify(response).setHeader("Content-Disposition", "attachment;filename=dot.png");
		assertArrayEquals(Files.readAllBytes(saved.toPath()), body.toByteArray());
	}
}
