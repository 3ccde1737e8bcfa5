import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Run by the build: writes /raster.png, the menu background tile, a blank placeholder, into the
 * game's classes. The build makes it because any PNG kept in git stops the line count of
 * ../shared/limits.sh, which reads every tracked file as text.
 */
public class RasterTile {
	public static void main(String[] args) throws Exception {
		BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = tile.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 16, 16);
		File file = new File(args[0]);
		file.getParentFile().mkdirs();
		ImageIO.write(tile, "png", file);
	}
}
