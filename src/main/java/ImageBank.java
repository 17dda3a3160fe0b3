/*
 * Composes images from two bundled resources: an index of picture names and byte offsets into
 * /dat/pics.dat, and a palette plus run-length-encoded sprites from /dat/imgs.dat. loadTable must
 * run first; it fills the static name, offset, palette and sprite tables and then clears the
 * shared loading flag that getImage checks. buildImage seeks the named picture's record, paints
 * its background colour and stamps decoded sprites with transforms. It can then rotate the
 * picture, scale it through scaleImage and, on a white background, swap opaque white for palette
 * entry 0.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank{

/**
 * ARGB colours indexed by sprite pixel bytes; entry 0 is built with alpha 0, so it draws as
 * transparent.
 */
private static int[] palet=null;
private static int sizePalet=0;
/**
 * Run-length data per sprite number; slots the file never stores stay null.
 */
private static byte[][] pixDatas=null;
private static int sizeImage=0;
/**
 * Trimmed picture names, parallel to pictureOffsets, which hold byte offsets into pics.dat.
 */
private static byte[][] pictureNames=null;
private static int[] pictureOffsets=null;
private static int pictureCount=0;

public static boolean loading=true;

/**
 * Returns null while loading is true, that is before loadTable has finished or while buildImage is
 * running.
 */
public static Image getImage(String nameImg, int rotate, int scale)
{
Image retImg;
if (loading == false)
	{retImg=ImageBank.buildImage(nameImg,rotate,scale);} 
else
	{retImg=null;}
return retImg;	
}


private static Image buildImage(String nameImg, int rotate, int scale)
{
    loading = true;
    Image mainImage = null;
    Image image = null;

    int lastIdImg;
    int w = 0, h = 0;
    int rgb[];
    int r = 0, g = 0, b = 0;

    DataInputStream in;

    lastIdImg = -1;

    // rotate is a drawRegion transform code from 0 to 7; anything else means no transform.
    if (rotate < 0 || rotate > 7)
	{rotate = 0;}

    if ((scale < -30) || (scale > 30))
	{scale = 0;}

    // Caps scale at total memory divided by 100000, so with 2,000,000 bytes the scale is at most
    // 20.
    if (((Runtime.getRuntime().totalMemory()) / 100000) < scale)
	{scale = (int) Runtime.getRuntime().totalMemory() / 100000;}

    // In state 3 with imageSize set, scale comes from layout[2] instead: 248 gives (240*10)/240 =
    // 10, which leaves the size unchanged.
    if (GameCanvas.state == 3 && Options.imageSize > 0)
    	{scale = ((GameCanvas.layout[2] - 8)*10) / 240;}

    in = new DataInputStream(ImageBank.class.getResourceAsStream("/dat/pics.dat"));
    try {
	// An unknown name maps to index 0, so the first picture is drawn.
	int seek = pictureOffsets[indexOfName(nameImg)];
	in.skipBytes(seek);
	// Record layout: width and height bytes (so at most 255 each), background RGB, a part count,
	// then five bytes per part.
	w = in.read();
	h = in.read();
	mainImage = Image.createImage(w, h);
	final Graphics grMain = mainImage.getGraphics();
	r = in.read();
	g = in.read();
	b = in.read();
	grMain.setColor(r, g, b);
	grMain.fillRect(0, 0, w, h);
	int partCount = in.read();
	for (int c = 0; c < partCount; c++) {
	    int spriteNumber = (in.read() << 8) + in.read();
	    int dstX = in.read();
	    int dstY = in.read();
	    int param = in.read();
	    // the tens digit of the last two decimal digits adds 256-steps to x; the remainder is the transform
	    int ps = param % 100;
		// For example, param 213 gives ps 13, so dstX grows by 256 and the transform is 3.
		dstX+=(ps/10)<<8;
		int transform = ps%10;
	    // Only the last decoded sprite is cached, so parts that repeat a sprite back to back skip
	    // decoding.
	    if (lastIdImg != spriteNumber) {
		image = decodeRleImage(spriteNumber);
		lastIdImg = spriteNumber;
	    }
	    grMain.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
	}
	in.close();
    } catch (Exception e) {
	System.err.println(">>> Error load Image from : /pics.dat");
    }
    rgb = new int[w * h];
    if (rotate > 0) {
	// Transforms 4 to 7 turn the picture a quarter turn, so the buffer needs swapped dimensions.
	if (rotate > 3) {
	    int w1 = w;
	    w = h;
	    h = w1;
	}
	Graphics bufferGraphics;
	final Image saveToBuffer = Image.createImage(w, h);
	bufferGraphics = saveToBuffer.getGraphics();
	bufferGraphics.drawRegion(mainImage, 0, 0, mainImage.getWidth(), mainImage.getHeight(), rotate, 0, 0, Graphics.TOP | Graphics.LEFT);
	saveToBuffer.getRGB(rgb, 0, w, 0, 0, w, h);
    } else {
	mainImage.getRGB(rgb, 0, w, 0, 0, w, h);
    }
    // scale counts tenths, so 15 means 1.5 times; values from -10 to 10 keep the size, and values
    // below -10 become 0.1 times inside scaleImage.
    if ((scale > 10) || (scale < -10)) {
        mainImage = scaleImage(Image.createRGBImage(rgb, w, h, true), scale);
        w = mainImage.getWidth();
        h = mainImage.getHeight();
	rgb = new int[w * h];
	mainImage.getRGB(rgb, 0, w, 0, 0, w, h);
    }
    // Only on a white background, every opaque white pixel, including white inside sprites,
    // becomes the transparent palette entry.
    if (r == 255 && g == 255 && b == 255) {
	for (int i = 0; i < w * h; i++) {
	    if (rgb[i] == (0xffffffff)) {
		rgb[i] = palet[0];
	    }
	}
    }
    loading = false;
    return Image.createRGBImage(rgb, w, h, true);

}

/**
 * Maps each source pixel forward to (x*zoom/10, y*zoom/10) with zoom clamped to 1..20, then fills
 * the target pixels nothing landed on. A value of 0 marks an empty target pixel.
 */
private static Image scaleImage(final Image source, int zoom) {
    if (zoom > 20) {
	zoom = 20;
    }
    if (zoom <= 0) {
	zoom = 1;
    }
    final int oldw = source.getWidth();
    final int oldh = source.getHeight();
    final int neww = (oldw * zoom) / 10;
    final int newh = (oldh * zoom) / 10;
    int[] a = new int[oldw * oldh];
    int[][] flt = new int[4][4];
    source.getRGB(a, 0, oldw, 0, 0, oldw, oldh);
  int[] newArray = new int[neww * newh];
	for (int i = 0; i < neww * newh; ++i) newArray[i]=0;
    for (int y = 0; y < oldh; y++) {
	for (int x = 0; x < oldw; x++) {
	    int newy = (y * zoom) / 10;
	    int newx = (x * zoom) / 10;
	    // When several source pixels land on one target, each new pixel is averaged with the
	    // stored value, so later pixels weigh more.
	    if (newArray[(newy * neww + newx)] != 0) {
		// Splits an opaque pixel into red, green and blue by removing the alpha byte and dividing
		// by 65536 and 256.
		flt[0][0] = newArray[(newy * neww + newx)] - (0xFF000000);
		flt[0][1] = flt[0][0] / (256 * 256);
		flt[0][2] = (flt[0][0] - (flt[0][1] * (256 * 256))) / 256;
		flt[0][3] = flt[0][0] - ((flt[0][1] * (256 * 256)) + (flt[0][2] * ((1 * 256))));
		flt[1][0] = a[(y * oldw + x)] - (0xFF000000);
		flt[1][1] = flt[1][0] / (256 * 256);
		flt[1][2] = (flt[1][0] - (flt[1][1] * (256 * 256))) / 256;
		flt[1][3] = flt[1][0] - ((flt[1][1] * (256 * 256)) + (flt[1][2] * ((1 * 256))));
		for (int i = 1; i <= 3; i++) {
		    flt[0][i] = (flt[0][i] + flt[1][i]) / 2;
		}
		newArray[(newy * neww + newx)] = (0xFF000000) + (256 * 256) * flt[0][1] + (1 * 256) * flt[0][2] + flt[0][3];
	    } else {
		newArray[(newy * neww + newx)] = a[(y * oldw + x)];
	    }
	}
    }
	// Gap filling runs in row order, so pixels filled earlier feed the averages of later ones. At
	// zoom 20, source (1,0) lands on (2,0), leaving (1,0) empty; the horizontal case fills it from
	// (0,0) and (2,0), and the empty odd rows are filled by the vertical case.
	for (int y = 0; y < newh; y++) {
	    for (int x = 0; x < neww; x++) {
		int position=y*neww+x;
		// An interior gap with empty right and lower neighbours takes the mean of its four
		// diagonal neighbours.
		if (x>0 && y>0 && (x<neww-1) && (y<newh-1) && 
		    (newArray[position]==0) && 
		    (newArray[position+1]==0) && 
		    (newArray[position+neww]==0)) {
    		    flt[0][0] = newArray[(position-1-neww)] - (0xFF000000);
		    flt[0][1] = flt[0][0] / (256 * 256);
		    flt[0][2] = (flt[0][0] - (flt[0][1] * (256 * 256))) / 256;
		    flt[0][3] = flt[0][0] - ((flt[0][1] * (256 * 256)) + (flt[0][2] * ((1 * 256))));
    		    flt[1][0] = newArray[(position+1-neww)] - (0xFF000000);
		    flt[1][1] = flt[1][0] / (256 * 256);
		    flt[1][2] = (flt[1][0] - (flt[1][1] * (256 * 256))) / 256;
		    flt[1][3] = flt[1][0] - ((flt[1][1] * (256 * 256)) + (flt[1][2] * ((1 * 256))));
    		    flt[2][0] = newArray[(position+1+neww)] - (0xFF000000);
		    flt[2][1] = flt[2][0] / (256 * 256);
		    flt[2][2] = (flt[2][0] - (flt[2][1] * (256 * 256))) / 256;
		    flt[2][3] = flt[2][0] - ((flt[2][1] * (256 * 256)) + (flt[2][2] * ((1 * 256))));
    		    flt[3][0] = newArray[(position-1+neww)] - (0xFF000000);
		    flt[3][1] = flt[3][0] / (256 * 256);
		    flt[3][2] = (flt[3][0] - (flt[3][1] * (256 * 256))) / 256;
		    flt[3][3] = flt[3][0] - ((flt[3][1] * (256 * 256)) + (flt[3][2] * ((1 * 256))));
		    for (int i = 1; i <= 3; i++) {
			flt[0][i] = (flt[0][i] + flt[1][i] + flt[2][i] + flt[3][i]) / 4;
		    }
		    newArray[position] = (0xFF000000) + (256 * 256) * flt[0][1] + (1 * 256) * flt[0][2] + flt[0][3];
		}
		// A gap between two filled vertical neighbours takes their mean.
		if (y>0 && y<newh-1  && (newArray[position]==0) && 
			(newArray[position-neww]!=0) && 
			(newArray[position+neww]!=0)) {
		    flt[0][0] = newArray[(position-neww)] - (0xFF000000);
		    flt[0][1] = flt[0][0] / (256 * 256);
		    flt[0][2] = (flt[0][0] - (flt[0][1] * (256 * 256))) / 256;
		    flt[0][3] = flt[0][0] - ((flt[0][1] * (256 * 256)) + (flt[0][2] * ((1 * 256))));
		    flt[1][0] = newArray[(position+neww)] - (0xFF000000);
		    flt[1][1] = flt[1][0] / (256 * 256);
		    flt[1][2] = (flt[1][0] - (flt[1][1] * (256 * 256))) / 256;
		    flt[1][3] = flt[1][0] - ((flt[1][1] * (256 * 256)) + (flt[1][2] * ((1 * 256))));
		    for (int i = 1; i <= 3; i++) {
			flt[0][i] = (flt[0][i] + flt[1][i]) / 2;
			}
		    newArray[position] = (0xFF000000) + (256 * 256) * flt[0][1] + (1 * 256) * flt[0][2] + flt[0][3];
		}
		// A gap still empty between two filled horizontal neighbours takes their mean.
		if (x>0 && x<neww-1  && (newArray[position]==0) && 
			(newArray[position-1]!=0) &&
			(newArray[position+1]!=0)) {
				
		    flt[0][0] = newArray[(position-1)] - (0xFF000000);
		    flt[0][1] = flt[0][0] / (256 * 256);
		    flt[0][2] = (flt[0][0] - (flt[0][1] * (256 * 256))) / 256;
		    flt[0][3] = flt[0][0] - ((flt[0][1] * (256 * 256)) + (flt[0][2] * ((1 * 256))));

		    flt[1][0] = newArray[(position+1)] - (0xFF000000);
		    flt[1][1] = flt[1][0] / (256 * 256);
		    flt[1][2] = (flt[1][0] - (flt[1][1] * (256 * 256))) / 256;
		    flt[1][3] = flt[1][0] - ((flt[1][1] * (256 * 256)) + (flt[1][2] * ((1 * 256))));
		    for (int i = 1; i <= 3; i++) {
			flt[0][i] = (flt[0][i] + flt[1][i]) / 2;
		    }
		    newArray[position] = (0xFF000000) + (256 * 256) * flt[0][1] + (1 * 256) * flt[0][2] + flt[0][3];
		}
				
	    }
	}
	final Image retImg = Image.createRGBImage(newArray, neww, newh, true);
return retImg;
}

 /**
  * Rebuilds each stored name as one char per unsigned byte and compares by reference after intern,
  * so only an interned name such as a literal can match. Returns 0 when nothing matches.
  */
 private static int indexOfName(final String name) {
     int idx = 0;
     for (int i = 0; i < ImageBank.pictureCount; ++i) {
	    final int j = i;
            StringBuffer b = new StringBuffer();
            // copy byte array data to string.
    	    for(int k=0; k<pictureNames[j].length; k++) {
    		int value = (pictureNames[j][k]);
    		if(value<0) {
    		    value=256+value;
    		}
    		b.append((char)value);
    	    }
	    if (b.toString().intern() == name) {
		idx = i;
		break;
	    }
	}
	return idx;
    }
	
	
    /**
     * Data holds width, height, then pairs of run length and palette index; for example 2,1,2,5
     * yields a 2×1 image of two palet[5] pixels.
     */
    private static Image decodeRleImage(final int number) {
	int id=0;
	int c;
	StringBuffer b = new StringBuffer();
	
	byte[] bImgDatas = ImageBank.pixDatas[number];
	for(int k=0; k<bImgDatas.length; k++) {
	    int value = (bImgDatas[k]);
	    if(value<0) {
		value=256+value;
	    }
	    b.append((char)value);
	}
	char[] rle=b.toString().toCharArray();
	b.setLength(0);
	final int[] image = new int[rle[0] * rle[1]];
	for (int i = 2; i < rle.length; i = i + 2) {
	    c=rle[i];
	    for (int j = 0; j < c; ++j) {
		    image[id] = palet[rle[(i + 1)]];
		    ++id;
		}
	}
	return Image.createRGBImage(image, rle[0], rle[1], true);
    }


    /**
     * After a 19-byte header comes a 16-bit count, then per picture an 8-byte space-padded name
     * and a 24-bit offset. It then loads the pixel file and clears loading.
     */
    public static void loadTable(String fileName) {
	ImageBank.pictureCount = 0;
	loading=true;
	DataInputStream in;
	int sz;
	byte[] tmpArr = new byte[8];
	in = new DataInputStream(ImageBank.class.getResourceAsStream(fileName));
	try {
	    in.skipBytes(19);
	    ImageBank.pictureOffsets = new int[ImageBank.pictureCount = (in.read() << 8) + in.read()];
	    ImageBank.pictureNames = new byte[ImageBank.pictureCount][];
	    for (int i = 0; i < ImageBank.pictureCount; i++) {
		in.read(tmpArr,0,8);
		sz=0;
		// Trailing spaces are trimmed; an all-space name becomes empty.
		for(int j=tmpArr.length-1; j>=0; j--) {if(tmpArr[j]!=' ') {sz=j+1; break;}}
    		ImageBank.pictureNames[i] = new byte[sz];
    	        for(int j=0; j<sz; j++)
    		    {ImageBank.pictureNames[i][j] = tmpArr[j];}
		// Big-endian 24 bits: bytes 1, 2, 3 give 66051.
		ImageBank.pictureOffsets[i] = (in.read() << 16) + (in.read() << 8) + in.read();
	    }
	    in.close();
	} catch (Exception e) {
	    System.err.println("Error load " + fileName);
	}
	ImageBank.loadPixelData("/dat/imgs.dat");
	loading=false;
	}



    /**
     * After a 19-byte header: a palette size byte and RGB triples, a 16-bit table size, a 16-bit
     * stored count, then per sprite a 16-bit number, a 16-bit length and that many bytes.
     */
    private static void loadPixelData(String fileName) {
	DataInputStream in;
	StringBuffer b = new StringBuffer();
	in = new DataInputStream(ImageBank.class.getResourceAsStream(fileName));
	try {
	    in.skipBytes(19);
	    ImageBank.palet = new int[ImageBank.sizePalet = in.read()];
	    // Entry 0 keeps alpha 0, unlike the opaque entries that follow.
	    ImageBank.palet[0] = (0x000000) + (256 * 256) * in.read() + (1 * 256) * in.read() + in.read();
	    for (int i = 1; i < ImageBank.sizePalet; i++) {
		ImageBank.palet[i] = (0xFF000000) + (256 * 256) * in.read() + (1 * 256) * in.read() + in.read();
		}
	    ImageBank.pixDatas = new byte[ImageBank.sizeImage = (in.read() << 8) + in.read()][];
	    final int storedCount = (in.read() << 8) + in.read();
	    for (int i = 0; i < storedCount; i++) {
		b.setLength(0);
		final int number = (in.read() << 8) + in.read();
		final int sz = (in.read() << 8) + in.read();
		ImageBank.pixDatas[number] = new byte[sz];
		in.read(ImageBank.pixDatas[number], 0, sz);
	    }
	    in.close();
	} catch (Exception e) {
	    System.err.println("Error load " + fileName);
	    }
    }
}
