package com.sybebex.telVT100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class EmulationTest {

	static String row(TelnetClient tc, int i) {
		return new String(tc.emulator.screen[i]).stripTrailing();
	}

	@Test
	void vt100StreamLandsInTheRightCells() throws Exception {
		TelnetClient tc = new TelnetClient("");
		Host.onEdt(() -> {
			JFrame frame = new JFrame();
			frame.add(tc);
			frame.setSize(640, 480);
			frame.setVisible(true);
		});
		Host.await(() -> tc.emulator != null, "reshape to build the emulator");
		int w = tc.w, h = tc.h;
		String stream = "junk\033[2J\033[H" + "Hola\r\nmundo cruel" + "\033[1;3H\033[K"
				// telnet commands, another escape, a colour and a BEL draw nothing
				+ "\033[3;1HA\377\373\001B\377\372\030\001\377\360C\033(B\033[1mD\007E"
				+ "\033[5;10Hab\bc\r\tT" + "\033[2B\033[3C*" + "\033[99A\033[99D\033[2;4H\033[1K"
				+ "\033[8;" + (w - 1) + "Hxyz" + "\033[" + h + ";1Hfin\n";
		byte[] b = stream.getBytes(StandardCharsets.ISO_8859_1);
		tc.displaystream(b, b.length);

		// the last LF scrolled everything up one row
		assertEquals("    o cruel", row(tc, 0));
		assertEquals("ABCDE", row(tc, 1));
		assertEquals("        Tac", row(tc, 3));
		assertEquals("            *", row(tc, 5));
		assertEquals(" ".repeat(w - 2) + "xy", row(tc, 6));
		assertEquals("z", row(tc, 7));
		assertEquals("fin", row(tc, h - 2));
		assertEquals("", row(tc, h - 1));
		assertEquals(h - 1, tc.emulator.y);
		assertEquals(3, tc.emulator.x);

		// the text is drawn into the image that paint() shows, and erased cells are background
		BufferedImage img = (BufferedImage) tc.back;
		assertNotEquals(0, lit(img, tc, 0, 4, 11));
		assertEquals(0, lit(img, tc, 0, 0, 4));
		assertEquals(0, lit(img, tc, h - 1, 0, w));

		tc.clearch();
		assertEquals("", row(tc, 1));
		assertEquals(0, lit(img, tc, 1, 0, w));
	}

	/** Pixels not black in the cells [from, to) of a row. */
	static int lit(BufferedImage img, TelnetClient tc, int row, int from, int to) {
		int n = 0;
		for(int y = row * tc.chh; y < (row + 1) * tc.chh; y++) {
			for(int x = from * tc.chw; x < to * tc.chw; x++) n += (img.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
		}
		return n;
	}
}
