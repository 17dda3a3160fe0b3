/*
 * Renders paged hypertext from packed resource files on a MIDP canvas. loadIndex reads the page
 * directory, loadPageText pulls one page's raw bytes, and layoutPage parses the embedded control
 * codes into wrapped lines, links, selectable keys, images and screen ranges, all held in shared
 * static fields. drawPage paints one screen from that state, and it lays a page out itself only
 * when the requested index differs from currentPage. handleKey moves the cursor or scrolls screens
 * and hands targets to handleCommand, which dispatches on the command prefix. loadIndex has to run
 * before the other methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageManager {
	/**
	 * Raw name bytes per page with trailing spaces removed by loadIndex; getPageName turns them
	 * into strings.
	 */
	private static byte[][] pageNames = null;
	/**
	 * Byte offset of each page inside its pages file, read as a 3-byte big-endian value.
	 */
	private static int[] pageOffsets = null;
	/**
	 * Per-page index of the screen being shown, kept per page so returning to a page restores its
	 * position; drawPage clamps it to the current screen count.
	 */
	public static short[] scrollOffsets = null;
	/**
	 * Per-page index of the highlighted key, compared with the number layoutPage stores after each
	 * key-start code.
	 */
	public static short[] cursorPositions = null;
	private static int pageCount = 0;
	/**
	 * Navigation stack of {page index, width, height} rows, newest in row 0; layoutPage pushes a
	 * row and goBack removes two.
	 */
	public static short[][] history = new short[8][3];
	/**
	 * Laid-out lines of the current page, still carrying control codes, plus the pixel width of
	 * each line's printable characters, used for centre and right alignment.
	 */
	private static char[][] lineChars = null;
	private static short[] lineWidths = null;
	private static int lineCount = 0;
	public static int currentPage = 0;
	/**
	 * Eight link slots filled from link codes: column 1 holds the command text passed to
	 * handleCommand (handleKey uses slots 5, 6 and 7), column 0 the second text field.
	 */
	public static String links[][] = new String[8][2];
	/**
	 * Up to eight images for the current page; an image code in a line refers to one by slot
	 * number.
	 */
	private static Image[] images = new Image[8];
	public static String title = "";
	/**
	 * Command for each selectable key, indexed by the key number stored in the line; unused slots
	 * are reset to "".
	 */
	public static String keyTargets[] = new String[256];
	public static int keyCount = 0;
	/**
	 * One row per screen: first line shown, first key index and last key index reachable there,
	 * with -1 meaning none.
	 */
	private static int[][] pageRanges = new int[128][3];
	private static int screenCount = 0;

	/**
	 * Raised while layout, drawing or index loading runs.
	 */
	public static boolean busy = false;

	/**
	 * findPageIndex returns 0 for an unknown name, so such a name shows the first page. Every line
	 * is walked from the top even when scrolled, so colour, alignment, font and image indents set
	 * above the screen still apply; text is only collected, and lineY only advanced, from the
	 * screen's first line on.
	 */
	public static void drawPage(Graphics g, String pageName, int x, int y, int width, int height) {
		busy = true;

		int i = 0;
		StringBuffer text = new StringBuffer();
		Font savedFont = g.getFont();
		int savedColor = g.getColor();
		if (findPageIndex(pageName) != currentPage) {
			currentPage = findPageIndex(pageName);
			layoutPage(loadPageText(findPageIndex(pageName)), width, height);
		}
		// Clamp the screen, then pull the cursor into that screen's key range; a cursor past the
		// last key falls back to 0 first. Example: range 4..6 with cursor 2 gives 4.
		if (scrollOffsets[currentPage] < 0)
			scrollOffsets[currentPage] = 0;
		if (scrollOffsets[currentPage] >= screenCount)
			scrollOffsets[currentPage] = (short) (screenCount - 1);
		if (cursorPositions[currentPage] >= keyCount)
			cursorPositions[currentPage] = 0;
		if ((cursorPositions[currentPage] < pageRanges[scrollOffsets[currentPage]][1]) && (pageRanges[scrollOffsets[currentPage]][1] >= 0))
			cursorPositions[currentPage] = (short) (pageRanges[scrollOffsets[currentPage]][1]);
		if ((cursorPositions[currentPage] > pageRanges[scrollOffsets[currentPage]][2]) && (pageRanges[scrollOffsets[currentPage]][2] >= 0))
			cursorPositions[currentPage] = (short) (pageRanges[scrollOffsets[currentPage]][2]);
		// Each paint starts from a small plain font and near-black text. The align values are
		// Graphics anchors: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(8, 8, 8);
		char align = '\024';
		int lineY = y;
		int textColor = g.getColor();
		// Indents push text to the right of a left-aligned image; they are rebuilt on every call
		// as image codes are met.
		int[] indents = new int[lineCount];
		for (int m = 0; m < lineCount; m++)
			indents[m] = 0;

		// Scrollbar segment of height/screenCount pixels placed at the current screen's slot; with
		// height 120 and 3 screens, screen 1 draws a 40-pixel segment at y+40.
		if (screenCount > 1) {
			g.setColor(56, 40, 80);
			g.drawRect(x + width + 2, y + height / screenCount * scrollOffsets[currentPage], 2, height / screenCount);
		}

		for (int m = 0; m < lineCount; ++m) {
			g.setFont(font);

			int textX = x + indents[m];
			// Centred lines start half their measured width left of the middle; right-aligned
			// lines end at the box edge minus any indent.
			switch (align) {
				case 17:
					textX = x + width / 2 - lineWidths[m] / 2;
					break;
				case 24:
					textX = x + width - lineWidths[m] - indents[m];
					break;
				default:
			}

			for (i = 0; i < lineChars[m].length; i++) {
				// characters below 32 are formatting commands
				if (lineChars[m][i] < 32) {
					// Text gathered so far is drawn before each control code and x advances by its
					// width, so one line can mix colours and fonts.
					g.drawString(text.toString(), textX, lineY, 20);
					textX += font.stringWidth(text.toString());
					text.setLength(0);

					switch (lineChars[m][i]) {
						case '\004':
							// The colour code carries red, green and blue in the next three chars.
							g.setColor(lineChars[m][(i + 1)], lineChars[m][(i + 2)], lineChars[m][(i + 3)]);
							textColor = g.getColor();
							i += 3;
							break;
						case '\005':
							// An alignment change restarts x for the rest of the line.
							align = (char) lineChars[m][(i + 1)];
							i++;
							textX = x + indents[m];
							switch (align) {
								case 17:
									textX = x + width / 2 - lineWidths[m] / 2;
									break;
								case 24:
									textX = x + width - lineWidths[m] - indents[m];
								default:
							}

							break;
						case '\006':
							// Font code: a style char, then size 0, 1 or 2 for small, medium or
							// large; any other size keeps the previous font.
							switch (lineChars[m][(i + 2)]) {
								case '\000':
									font = Font.getFont(Font.FACE_SYSTEM, lineChars[m][(i + 1)], Font.SIZE_SMALL);
									break;
								case '\001':
									font = Font.getFont(Font.FACE_SYSTEM, lineChars[m][(i + 1)], Font.SIZE_MEDIUM);
									break;
								case '\002':
									font = Font.getFont(Font.FACE_SYSTEM, lineChars[m][(i + 1)], Font.SIZE_LARGE);
							}
							g.setFont(font);
							i += 2;
							break;
						case '\007':
							// An image is drawn only if its lower part reaches the screen's first
							// line and y is still inside the box.
							if ((m > pageRanges[scrollOffsets[currentPage]][0] - images[lineChars[m][(i + 1)]].getHeight() / font.getHeight()) && (lineY < y + height)) {
								int visibleHeight = images[lineChars[m][(i + 1)]].getHeight();
								int sourceY = 0;
								// An image that starts above the screen is drawn from sourceY so
								// only its lower part shows: with a 42-pixel image, a 14-pixel
								// font and the image two lines above the screen, visibleHeight is
								// 14 and sourceY 28. An image running past the bottom is clipped
								// to the remaining height.
								if (m < pageRanges[scrollOffsets[currentPage]][0]) {
									visibleHeight = images[lineChars[m][(i + 1)]].getHeight() - font.getHeight() * (pageRanges[scrollOffsets[currentPage]][0] - m);
									sourceY = images[lineChars[m][(i + 1)]].getHeight() - visibleHeight;
								}
								if (lineY + images[lineChars[m][(i + 1)]].getHeight() > y + height) {
									visibleHeight = y + height - lineY;
								}
								// Rows beside the image get an indent of image width plus a space;
								// a 42-pixel image with a 14-pixel font covers this row and the
								// next three.
								indents[m] = (images[lineChars[m][(i + 1)]].getWidth() + font.charWidth(' '));
								int next = m + 1;
								while ((next < m + images[lineChars[m][(i + 1)]].getHeight() / font.getHeight() + 1) && (next < lineCount)) {
									indents[next] = indents[m];
									++next;
								}

								// The alignment value doubles as the drawRegion anchor, offset
								// down by a quarter line.
								switch (align) {
									case 17:
										g.drawRegion(images[lineChars[m][(i + 1)]], 0, sourceY, images[lineChars[m][(i + 1)]].getWidth(), visibleHeight, 0, x + width / 2, lineY + font.getHeight() / 4, 17);
										break;
									case 20:
										g.drawRegion(images[lineChars[m][(i + 1)]], 0, sourceY, images[lineChars[m][(i + 1)]].getWidth(), visibleHeight, 0, x, lineY + font.getHeight() / 4, 20);
										textX = x + indents[m];
										break;
									case 24:
										g.drawRegion(images[lineChars[m][(i + 1)]], 0, sourceY, images[lineChars[m][(i + 1)]].getWidth(), visibleHeight, 0, x + width, lineY + font.getHeight() / 4, 24);
										textX = x + width - lineWidths[m] - indents[m];
								}
							}

							i++;
							break;
						// Key start: the char after it is the key number, drawn in blue when it
						// matches the cursor; code 9 ends the key and restores the text colour.
						case '\b':
							if (lineChars[m][(i + 1)] == cursorPositions[currentPage])
								g.setColor(8, 8, 200);
							i++;
							break;
						case '\t':
							g.setColor(textColor);
					}

				} else if (m >= pageRanges[scrollOffsets[currentPage]][0] && lineY < y + height) {
					text.append(lineChars[m][i]);
				}
			}

			// Only lines from the screen's first line on take vertical space.
			if (m >= pageRanges[scrollOffsets[currentPage]][0]) {
				g.drawString(text.toString(), textX, lineY, 20);
				lineY += font.getHeight();
				text.setLength(0);
			}
		}

		g.setFont(savedFont);
		g.setColor(savedColor);

		busy = false;
	}

	/**
	 * While DataFetcher.loading is set every key is treated as 0 and ignored. Key -1 moves the
	 * cursor to the previous key, or scrolls back a screen when the cursor is on the screen's
	 * first key or the screen has no keys; -2 mirrors this forward. The scroll may go out of range
	 * here, for example to -1, and drawPage clamps it.
	 */
	public static void handleKey(int key) {
		if (DataFetcher.loading)
			key = 0;
		if (key == -1) {
			if ((scrollOffsets[currentPage] > 0 && cursorPositions[currentPage] <= pageRanges[scrollOffsets[currentPage]][1]) || (pageRanges[scrollOffsets[currentPage]][1] == -1)) {
				scrollOffsets[currentPage] -= 1;
			} else if (cursorPositions[currentPage] > 0) {
				cursorPositions[currentPage] -= 1;
			}
		}
		if (key == -2) {
			if ((scrollOffsets[currentPage] < screenCount - 1 && cursorPositions[currentPage] >= pageRanges[scrollOffsets[currentPage]][2]) || (pageRanges[scrollOffsets[currentPage]][2] == -1)) {
				scrollOffsets[currentPage] += 1;
			} else if (cursorPositions[currentPage] < keyCount - 1) {
				cursorPositions[currentPage] += 1;
			}
		}
		// Select runs the highlighted key's command; when that slot holds the "" placeholder set
		// by layoutPage, link slot 5 runs as well.
		if (key == -5)
			handleCommand(keyTargets[cursorPositions[currentPage]]);

		if ((key == -5) && (keyTargets[cursorPositions[currentPage]] == "")) {
			handleCommand(links[5][1]);
		}
		// Keys -6 and -7 run link slots 6 and 7; when Options.softKeys is 0, keys -3 and -4 do the
		// same.
		if ((key == -6) || ((Options.softKeys == 0) && (key == -3))) {
			handleCommand(links[6][1]);
		}
		if ((key == -7) || ((Options.softKeys == 0) && (key == -4))) {
			handleCommand(links[7][1]);
		}
	}

	public static boolean handleCommand(String link) {
        for(int i = link.length(); i <= 10; i++)
            link += " ";

        String command;
        if(link.indexOf(":") < 0)
            command = link.toLowerCase();
        else
            command = link.substring(0, link.indexOf(":")).toLowerCase() + link.substring(link.indexOf(":"));
        if(command.substring(0, 7).intern() == "http://")
        {
            GameCanvas.pendingUrl = command.trim().intern();
            GameCanvas.state = 0;
        }
        if(command.substring(0, 7).intern() == "page://")
            GameCanvas.currentPageName = command.substring(7).trim().intern();
        // The URL is lowercased. paysms.php or version.php URLs ending in "p=" get
        // Options.appCode, and version.php also gets "&v=" plus the manifest MIDlet-Version; the
        // fetch then runs on a new ActivationTask thread.
        if(command.substring(0, 8).intern() == "getpage:")
        {
            DataFetcher.url = command.substring(8).trim().toLowerCase().intern();
            if(DataFetcher.url.indexOf("paysms.php") > 0 && DataFetcher.url.indexOf("p=") == DataFetcher.url.length() - 2)
                DataFetcher.url += Options.appCode;
            if(DataFetcher.url.indexOf("version.php") > 0 && DataFetcher.url.indexOf("p=") == DataFetcher.url.length() - 2)
                DataFetcher.url += Options.appCode + "&v=" + Options.readManifestValue("MIDlet-Version:");
            ActivationTask task = new ActivationTask();
            (new Thread(task)).start();
        }
        if(command.substring(0, 6).intern() == "sms://")
            Options.activate(command.substring(6).trim().intern());
        // Four digit chars give mode, state and a two-digit topic: "exm:1207" yields mode 1, state
        // 2 and topic 7, with the selection reset and the canvas set to state 3.
        if(command.substring(0, 4).intern() == "exm:")
        {
            char digits[] = command.substring(4).toCharArray();
            TopicQuiz.mode = digits[0] - 48;
            TopicQuiz.state = digits[1] - 48;
            TopicQuiz.currentTopic = (digits[2] - 48) * 10 + digits[3] - 48;
            TopicQuiz.selectedItem = 0;
            TopicQuiz.cursor = 1;
            GameCanvas.state = 3;
        }
        if(command.substring(0, 7).intern() == "setpage")
            GameCanvas.state = 5;
        if(command.substring(0, 7).intern() == "twoact:")
        {
            command.substring(7).toCharArray();
            GameCanvas.state = 4;
        }
        if(command.substring(0, 4).intern() == "back")
            goBack(1);
        if(command.substring(0, 4).intern() == "exit")
        {
            GameCanvas.pendingUrl = "";
            GameCanvas.state = 0;
        }
        return true;
    }

	/**
	 * Parses raw page text into lines that keep the control codes in the form drawPage reads.
	 * Links, title, key targets and images are stored on the way. The lines are then split into
	 * screens, the key range of each screen is recorded, and the page is pushed onto history. Text
	 * wraps against lineLimits, which image codes narrow for the rows beside an image; at most 256
	 * lines are kept.
	 */
	public static void layoutPage(String pageText, int width, int height) {
		int imageCount = 0;
		busy = true;

		int lineWidth = 0;
		char align = '\024';
		int[] lineLimits = new int[256];
		String[] lines = new String[256];
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuffer line = new StringBuffer();
		StringBuffer field = new StringBuffer();
		char[] chars = pageText.toCharArray();
		int m = 0;

		lineCount = 0;
		keyCount = 0;

		for (int i = 0; i < 8; ++i) {
			links[i][0] = "";
			links[i][1] = "";
		}
		for (int i = 0; i < 256; ++i) {
			lineLimits[i] = width;
			lines[i] = "";
			keyTargets[i] = "";
		}

		int length;
		// Trailing newlines are dropped so the page ends without empty lines.
		for (length = chars.length; chars[(length - 1)] == '\n'; --length);

		for (m = 0; m < length; m++) {
			field.setLength(0);
			if (chars[m] < 32) {
				switch (chars[m]) {
					case '\n':
						lines[lineCount] = line.toString();
						++lineCount;
						line.setLength(0);
						lineWidth = 0;
						break;
					case '\t':
						line.append(chars[m]);
						break;
					// Code 0 resets the style to colour 8,8,8 (each '\b' is the value 8), left
					// alignment, and a plain font at Options.fontSize clamped to 0..2.
					case '\000':
						line.append('\004');
						line.append('\b');
						line.append('\b');
						line.append('\b');

						line.append('\005');
						align = '\024';
						line.append(align);

						int size = Options.fontSize;

						if (size < 0)
							size = 0;
						if (size > 2) {
							size = 2;
						}

						line.append('\006');
						line.append('\000');
						line.append((char) size);
						switch (size) {
							case 0:
								font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
								break;
							case 1:
								font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
								break;
							case 2:
								font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
						}
						break;
					// Link layout: slot index, length, command bytes, length, second field bytes.
					// m ends on the last byte so the loop increment moves past it.
					case '\001':
						char linkIndex = chars[(m + 1)];
						char fieldLength = chars[(m + 2)];
						m += 3;
						int labelPos = m;
						// bytes 0xC0-0xFF are shifted into the Cyrillic Unicode block
						while (labelPos < m + fieldLength) {
							field.append((char) ((chars[labelPos] >= 192) && (chars[labelPos] <= 255) ? chars[labelPos] + 848 : chars[labelPos]));
							++labelPos;
						}
						links[linkIndex][1] = field.toString();
						labelPos = m + fieldLength;
						fieldLength = chars[labelPos];
						labelPos++;
						field.setLength(0);
						int targetPos = labelPos;
						while (targetPos < labelPos + fieldLength) {
							field.append((char) ((chars[targetPos] >= 192) && (chars[targetPos] <= 255) ? chars[targetPos] + 848 : chars[targetPos]));
							++targetPos;
						}
						links[linkIndex][0] = field.toString();
						m = labelPos + fieldLength - 1;
						break;
					// Title: a length, then the bytes; it goes to title and not into any line.
					case '\002':
						char titleLength = chars[(m + 1)];
						for (int t = m + 2; t < m + titleLength + 2; t++) {
							field.append((char) ((chars[t] >= 192) && (chars[t] <= 255) ? chars[t] + 848 : chars[t]));
						}
						title = field.toString();
						m = m + titleLength + 1;
						break;
					case '\004':
						for (int c = m; c < m + 4; ++c) {
							line.append(chars[c]);
						}
						m += 3;
						break;
					// An alignment change starts a new line if the current one already has text.
					case '\005':
						if (lineWidth > 0) {
							lines[lineCount] = line.toString();
							++lineCount;
							line.setLength(0);
							lineWidth = 0;
						}
						line.append(chars[m]);
						line.append(chars[(m + 1)]);
						align = (char) chars[(m + 1)];
						++m;
						break;
					// The stored size is the code's size plus Options.fontSize, clamped; size 1
					// with fontSize 2 gives 2, which is large.
					case '\006':
						line.append(chars[m]);
						line.append(chars[(m + 1)]);

						int fontSize = chars[m + 2] + Options.fontSize;
						if (fontSize < 0)
							fontSize = 0;
						if (fontSize > 2) {
							fontSize = 2;
						}

						line.append((char) fontSize);
						switch (fontSize) {
							case 0:
								font = Font.getFont(Font.FACE_SYSTEM, chars[(m + 1)], Font.SIZE_SMALL);
								break;
							case 1:
								font = Font.getFont(Font.FACE_SYSTEM, chars[(m + 1)], Font.SIZE_MEDIUM);
								break;
							case 2:
								font = Font.getFont(Font.FACE_SYSTEM, chars[(m + 1)], Font.SIZE_LARGE);
						}
						m += 2;
						break;
					// Image code: type, a value stored offset by 128, a name length, then the
					// name. Once eight images are held, further ones are skipped, but their bytes
					// are still consumed.
					case '\007':
						char imageType = chars[(m + 1)];
						int imageValue = chars[(m + 2)] - 128;
						char nameLength = chars[(m + 3)];
						int namePos = m + 4;
						while (namePos < m + nameLength + 4) {
							field.append(chars[namePos]);
							++namePos;
						}

						if (imageCount < 8) {
							// An image that follows printable text ends that line unless the
							// alignment is centred.
							if ((chars[(m - 1)] >= ' ') && (align != 17)) {
								lines[lineCount] = line.toString();
								++lineCount;
								line.setLength(0);
								lineWidth = 0;
							}

							// Polls every 2 ms until ImageBank has finished loading before asking
							// for the image.
							while (ImageBank.loading) {
								try {
									Thread.sleep(2L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							images[imageCount] = ImageBank.getImage(field.toString().intern(), imageType, imageValue);

							// images wider than the page are cropped around their centre
							if (images[imageCount].getWidth() > width - 2) {
								Image cropped = Image.createImage(width - 2, images[imageCount].getHeight());
								Graphics g = cropped.getGraphics();
								g.drawImage(images[imageCount], cropped.getWidth() / 2, cropped.getHeight() / 2, 3);
								images[imageCount] = Image.createImage(cropped);
							}

							int imageWidth = images[imageCount].getWidth();

							// Rows reserved beside the image equal blockHeight/fontHeight - 1; a
							// 40-pixel image with a 14-pixel font gives 54/14 = 3, so 2 rows. A
							// centred image ends its line, gives those rows limit 1 and empty
							// text, and lineCount jumps past them; left or right images narrow
							// those rows by the image width plus two spaces.
							int blockHeight = images[imageCount].getHeight() + font.getHeight();
							line.append(chars[m]);
							line.append((char) imageCount);
							imageCount += 1;
							if (align == '\021') {
								lines[lineCount] = line.toString();
								++lineCount;
								line.setLength(0);
								lineWidth = 0;
							}
							int row = lineCount;
							while (row < lineCount + blockHeight / font.getHeight() - 1) {
								switch (align) {
									case '\021':
										lineLimits[row] = 1;
										lines[row] = "";
										break;
									case '\024':
										lineLimits[row] = (width - imageWidth - (font.charWidth(' ') << 1));
										break;
									case '\030':
										lineLimits[row] = (width - imageWidth - (font.charWidth(' ') << 1));
										break;
									default:
										break;
								}
								row++;
							}

							if (align == '\021') {
								lineCount = (lineCount + blockHeight / font.getHeight() - 1);
							}
						}
						m = m + nameLength + 3;
						break;
					// Keys are numbered in order of appearance; the number goes into the line and
					// the target text into keyTargets.
					case '\b':
						line.append(chars[m]);
						line.append((char) keyCount);

						char targetLength = chars[(m + 1)];
						for (int t = m + 2; t < m + targetLength + 2; t++) {
							field.append(chars[t]);
						}
						keyTargets[keyCount] = field.toString();
						keyCount += 1;
						m = m + targetLength + 1;
						break;
					default:
						break;
					// Code 11 skips everything up to code 12; the collected text is discarded.
					case '\013':
						while (true) {
							m++;
							if (chars[m] == '\f')
								break;
							field.append(chars[m]);
						}
						break;
				}

			} else {
				int stepsBack = 0;
				line.append((char) ((chars[m] >= 192) && (chars[m] <= 255) ? chars[m] + 848 : chars[m]));
				lineWidth += font.charWidth((char) ((chars[m] >= 192) && (chars[m] <= 255) ? chars[m] + 848 : chars[m]));
				int lineLength = line.toString().length();
				// wrap at the last space once the line is full
				if (lineWidth > lineLimits[lineCount]) {
					while (chars[m] != ' ') {
						m--;
						stepsBack++;
						if (chars[m] >= ' ')
							lineLength--;
					}
					if (lineLength <= 8) {
						lineLength = stepsBack - 1;
						m = m + stepsBack - 2;
					}
					lines[lineCount] = line.toString().substring(0, lineLength - 1);
					line.setLength(0);
					lineCount += 1;
					lineWidth = 0;
				}
			}
			// Stops early so no more than 256 lines are kept.
			if (lineCount >= 255)
				break;
		}
		if (lineWidth > 0) {
			lines[lineCount] = line.toString();
			lineCount += 1;
		}
		lineChars = new char[lineCount][];
		lineWidths = new short[lineCount];
		// Measures each line's printable width, switching fonts at font codes so characters after
		// a change are measured in the new font.
		for (int i = 0; i < lineCount; ++i) {
			lineChars[i] = lines[i].toCharArray();
			lineLimits[i] = 0;
			for (int j = 0; j < lineChars[i].length; ++j) {
				if (lineChars[i][j] >= ' ') {
					lineWidths[i] = (short) (lineWidths[i] + font.charWidth(lineChars[i][j]));
				}
				if ((lineChars[i][j] == '\006') && (j < lineChars[i].length - 2)) {
					switch (lineChars[i][(j + 2)]) {
						case '\000':
							font = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(j + 1)], Font.SIZE_SMALL);
							break;
						case '\001':
							font = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(j + 1)], Font.SIZE_MEDIUM);
							break;
						case '\002':
							font = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(j + 1)], Font.SIZE_LARGE);
					}
					j += 2;
				}
			}
		}
		// split the lines into screens, keeping a started key on one screen where possible
		Font pageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int usedHeight = 0;
		int keyStartLine = -1;
		int keyEndLine = -1;
		screenCount = 1;
		pageRanges[0][0] = 0;
		// An image that would overflow the current screen starts a new screen at its line. A
		// screen otherwise ends one line before the full height; if a key started and has not
		// ended, the next screen begins at the key's line and usedHeight counts the lines carried
		// over.
		for (int i = 0; i < lineCount; ++i) {
			for (int pos = 0; pos < lineChars[i].length; ++pos) {
				switch (lineChars[i][pos]) {
					case '\004':
						pos += 3;
						break;
					case '\005':
						pos++;
						break;
					case '\006':
						switch (lineChars[i][(pos + 2)]) {
							case '\000':
								pageFont = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(pos + 1)], Font.SIZE_SMALL);
								break;
							case '\001':
								pageFont = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(pos + 1)], Font.SIZE_MEDIUM);
								break;
							case '\002':
								pageFont = Font.getFont(Font.FACE_SYSTEM, lineChars[i][(pos + 1)], Font.SIZE_LARGE);
						}
						pos += 2;
						break;
					case '\007':
						if (usedHeight + images[lineChars[i][(pos + 1)]].getHeight() >= height) {
							pageRanges[screenCount][0] = i;
							usedHeight = 0;
							screenCount += 1;
						}
						pos++;
						break;
					case '\b':
						keyStartLine = i;
						keyEndLine = -1;
						pos++;
						break;
					case '\t':
						keyEndLine = i;
				}
			}
			usedHeight += pageFont.getHeight();
			if ((usedHeight >= height - pageFont.getHeight()) || (i >= lineCount - 1)) {
				if ((keyStartLine >= 0) && (keyEndLine == -1)) {
					pageRanges[screenCount][0] = keyStartLine;
					usedHeight = pageFont.getHeight() * (i - keyStartLine);
				} else {
					pageRanges[screenCount][0] = (i + 1);
					usedHeight = 0;
					keyStartLine = -1;
					keyEndLine = -1;
				}
				screenCount += 1;
			}
		}
		// The last screen starts so that it ends on the final line: 30 lines with 10 visible rows
		// start at 20. If that start is not past the previous screen's start, the two merge; 5
		// lines give -5, which merges, and the next statement restores 0.
		pageRanges[(screenCount - 1)][0] = (lineCount - height / pageFont.getHeight());
		if (pageRanges[(screenCount - 1)][0] <= pageRanges[(screenCount - 2)][0]) {
			pageRanges[(screenCount - 2)][0] = pageRanges[(screenCount - 1)][0];
			screenCount -= 1;
		}
		pageRanges[0][0] = 0;
		// record the first and last key reachable on each screen
		char lastKey = '\000';
		for (int i = 0; i < 128; ++i) {
			pageRanges[i][1] = -1;
			pageRanges[i][2] = -1;
		}
		// lastKey carries across rows and screens. Column 1 takes the first key start seen on the
		// screen's visible rows, and column 2 the latest key number whenever an end code appears
		// after that.
		for (int i = 0; i < screenCount; ++i) {
			for (int row = pageRanges[i][0]; (row < pageRanges[i][0] + height / pageFont.getHeight()) && (row < lineCount); ++row) {
				for (int pos = 0; pos < lineChars[row].length; ++pos) {
					switch (lineChars[row][pos]) {
						case '\004':
							pos += 3;
							break;
						case '\005':
							pos++;
							break;
						case '\006':
							pos += 2;
							break;
						case '\007':
							pos++;
							break;
						case '\b':
							lastKey = (char) lineChars[row][(pos + 1)];
							if (pageRanges[i][1] == -1)
								pageRanges[i][1] = lastKey;
							pos++;
							break;
						case '\t':
							if (pageRanges[i][1] >= 0)
								pageRanges[i][2] = lastKey;
					}
				}
				if (row >= lineCount)
					break;
			}
		}
		// A key counted on both neighbours goes to the later screen: ranges 0..3 and 3..5 become
		// 0..2 and 3..5. A gap of more than one key raises the earlier screen's last key by one.
		for (int i = 1; i < screenCount; ++i) {
			if (pageRanges[i][1] == pageRanges[(i - 1)][2])
				pageRanges[(i - 1)][2] -= 1;
			if (pageRanges[i][1] - 1 > pageRanges[(i - 1)][2])
				pageRanges[(i - 1)][2] += 1;
		}
		if ((GameCanvas.activationState == 0) && ((GameCanvas.currentPageName.substring(0, 1).intern() == "p") || (GameCanvas.currentPageName.substring(0, 1).intern() == "z") || (GameCanvas.currentPageName.substring(0, 1).intern() == "r"))) {
			for (int i = 3; i < 256; i++) {
				keyTargets[i] = "page://l_demo";
			}
		}
		if ((GameCanvas.activationState == 0) && (GameCanvas.state == 3) && (GameCanvas.currentPageName.substring(0, 2).intern() == "sm") && (TopicQuiz.state < 2)) {
			for (int i = 2; i < 256; i++) {
				keyTargets[i] = "page://t_demo";
			}
		}
		// The page is pushed unless it is already on top; pages 0 and 1 are always pushed. The
		// oldest row is dropped.
		if ((currentPage != history[0][0]) || (currentPage < 2)) {
			for (int i = 7; i > 0; --i) {
				history[i][0] = history[(i - 1)][0];
				history[i][1] = history[(i - 1)][1];
				history[i][2] = history[(i - 1)][2];
			}
			history[0][0] = (short) currentPage;
			history[0][1] = (short) width;
			history[0][2] = (short) height;
		}
		line.setLength(0);
		field.setLength(0);
		busy = false;
	}

	/**
	 * The pages file is chosen by index/256, so index 300 reads "/dat/pages1.dat". After skipping
	 * to the page's offset, a 2-byte big-endian length and then that many bytes are read, each
	 * widened to a char. On an exception a message is printed and whatever was read is returned.
	 */
	public static String loadPageText(int index) {
		StringBuffer text = new StringBuffer();
		DataInputStream stream = new DataInputStream(PageManager.class.getResourceAsStream(new StringBuffer().append("/dat/pages").append(Integer.toString(index / 256)).append(".dat").toString()));
		try {
			stream.skipBytes(pageOffsets[index]);
			int length = (stream.read() << 8) + stream.read();
			for (int j = 0; j < length; ++j) {
				text.append((char) stream.read());
			}
			stream.close();
		} catch (Exception e) {
			System.err.println(">>> Error load Page from : /page.dat");
		}
		return text.toString();
	}

	/**
	 * Row 1 holds the previous page. Two rows are shifted out and the last two cleared, and
	 * layoutPage then pushes that page again, so [A,B,C] becomes [B,C].
	 */
	private static void goBack(int levels) {
		int pageWidth = history[1][1];
		int pageHeight = history[1][2];
		currentPage = history[1][0];
		for (int k = 0; k < 6; ++k) {
			history[k][0] = history[(k + 2)][0];
			history[k][1] = history[(k + 2)][1];
			history[k][2] = history[(k + 2)][2];
		}

		for (int k = 6; k < 8; ++k) {
			history[k][0] = 0;
			history[k][1] = 0;
			history[k][2] = 0;
		}
		GameCanvas.currentPageName = getPageName(currentPage);
		layoutPage(loadPageText(currentPage), pageWidth, pageHeight);
	}

	public static String getPageName(int index) {
		StringBuffer name = new StringBuffer();
		for (int i = 0; i < pageNames[index].length; ++i) {
			// Java bytes are signed, so negative values are moved back into 0..255: -61 becomes
			// 195.
			int value = pageNames[index][i];
			if (value < 0)
				value += 256;
			name.append((char) value);
		}
		return name.toString();
	}

	/**
	 * Linear search comparing interned names; a name not found gives 0, the first page.
	 */
	public static int findPageIndex(String name) {
		int index = 0;

		int j = 0;
		while (j < pageCount) {
			if (getPageName(j).intern() == name.intern()) {
				index = j;
				break;
			}
			++j;
		}

		return index;
	}

	/**
	 * Reads a 2-byte big-endian page count, resets every page's scroll and cursor to 0, then reads
	 * the directory entries. An exception prints the path and leaves the arrays partly filled.
	 */
	public static void loadIndex(String path) {
		busy = true;
		byte[] nameBytes = new byte[8];
		DataInputStream stream = new DataInputStream(ImageBank.class.getResourceAsStream(path));
		try {
			int count = (stream.read() << 8) + stream.read();

			pageOffsets = new int[pageCount = count];
			pageNames = new byte[pageCount][];
			scrollOffsets = new short[pageCount];
			cursorPositions = new short[pageCount];
			int j = 0;
			for (j = 0; j < pageCount; ++j) {
				scrollOffsets[j] = 0;
				cursorPositions[j] = 0;
			}
			j = 0;
			// each entry: an 8-byte space-padded name followed by a 3-byte offset
			while (j < pageCount) {
				stream.read(nameBytes, 0, 8);
				int nameLength = 0;
				// Trailing spaces are trimmed; a name of eight spaces becomes empty.
				for (int k = nameBytes.length - 1; k >= 0; --k) {
					if (nameBytes[k] != 32) {
						nameLength = k + 1;
						break;
					}
				}
				pageNames[j] = new byte[nameLength];
				for (int k = 0; k < nameLength; ++k) {
					pageNames[j][k] = nameBytes[k];
				}

				// Offset is a 3-byte big-endian value into the page's pages file.
				pageOffsets[j] = (stream.read() << 16) + (stream.read() << 8) + stream.read();
				++j;
			}

			stream.close();
		} catch (Exception e) {
			System.err.println(new StringBuffer().append("Error load ").append(path).toString());
		}
		busy = false;
	}
}
