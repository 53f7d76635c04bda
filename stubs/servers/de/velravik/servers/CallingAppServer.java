// Stand-in for the partner app server (setting callingapp_config_url), which can't be had.
package de.velravik.servers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The partner app server: operators publish partner apps (name, package, signing signature); it
 * serves the config callingapp.xml listing them, whose version counts the publications, and the
 * images it names (icons, banners, splash screens) as plain one-colour pictures.
 */
public class CallingAppServer extends LocalServer {

	private final List<String[]> apps = new ArrayList<String[]>();

	/** Publishes a partner app; stand-alone ones can be used without a calling app. */
	public synchronized void publish(String name, String packageName, String signature, boolean standAlone) {
		apps.add(new String[] { name, packageName, signature, standAlone ? "1" : "0" });
	}

	@Override
	protected synchronized Response serve(Request request) throws IOException {
		String base = "http://" + request.headers.get("host") + request.path.substring(0, request.path.lastIndexOf('/') + 1);
		if (request.path.endsWith(".png"))
			return bytes(image(request.path));
		if (!request.path.endsWith(".xml"))
			return text(404, "no such file " + request.path);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CallingAppConfig><Version>")
				.append(apps.size()).append("</Version><SplashScreenNormal version=\"1\">").append(base)
				.append("splash_normal.png</SplashScreenNormal><SplashScreenMultiple version=\"1\">").append(base)
				.append("splash_multiple.png</SplashScreenMultiple>");
		for (String[] app : apps) {
			xml.append("<CallingApp><name>").append(esc(app[0])).append("</name><packagename>").append(esc(app[1]))
					.append("</packagename><signature>").append(esc(app[2])).append("</signature><standalone>").append(app[3])
					.append("</standalone>");
			for (String image : new String[] { "icon", "banner", "splashscreen" })
				xml.append('<').append(image).append("_url version=\"2\">").append(base).append(esc(app[1])).append('_')
						.append(image).append(".png</").append(image).append("_url>");
			xml.append("</CallingApp>");
		}
		return xml(xml.append("</CallingAppConfig>").toString());
	}

	/** A small image of one colour, taken from the file name. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, new Color(path.hashCode() | 0x404040).getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
