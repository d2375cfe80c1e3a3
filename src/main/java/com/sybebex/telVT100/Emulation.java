package com.sybebex.telVT100;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Arrays;

/**
 * Pantalla de la terminal: guarda los caracteres de tc.h filas por tc.w columnas y el cursor,
 * y los dibuja en la imagen tc.bgr que TelnetClient muestra con repaint().
 */
abstract class Emulation {
	static TelnetClient tc;
	char[][] screen;
	int x;
	int y;

	/**
	 * guarda el TelnetClient sobre el que dibujan las emulaciones
	 * @param TelnetClient t
	 */
	static void initClass(TelnetClient t) {
		tc = t;
	}

	Emulation() {
		this.screen = new char[tc.h][tc.w];
	}

	/**
	 * imprime un caracter segun las reglas de la emulacion
	 * @param char c
	 */
	abstract void displaych(char c);

	/**
	 * limpia la pantalla y deja el cursor al inicio
	 */
	void clearscreen() {
		for(int i = 0; i < tc.h; i++) Arrays.fill(this.screen[i], ' ');
		this.x = 0;
		this.y = 0;
		tc.bgr.setColor(Color.black);
		tc.bgr.fillRect(0, 0, tc.width, tc.height);
	}

	/**
	 * envia la tecla presionada; Shift o Ctrl solos (CHAR_UNDEFINED) no envian nada
	 * @param char c
	 */
	void transmitch(char c) {
		if(c != KeyEvent.CHAR_UNDEFINED) tc.transmitch(c);
	}

	/**
	 * imprime los bytes recibidos, saltando los comandos telnet (IAC) que ya contesto telnetparse
	 * @param byte[] b
	 * @param int len
	 */
	void displaybytes(byte[] b, int len) {
		for(int i = 0; i < len; i++) {
			int c = b[i] & 0xff;
			if(c != 255) {
				displaych((char)c);
			} else if(i+1 < len && (b[i+1] & 0xff) == 250) {
				// IAC SB ... IAC SE
				for(i += 2; i < len && !((b[i] & 0xff) == 240 && (b[i-1] & 0xff) == 255); i++);
			} else {
				// IAC WILL, WONT, DO o DONT llevan la opcion; los demas comandos no
				i += (i+1 < len && (b[i+1] & 0xff) >= 251) ? 2 : 1;
			}
		}
	}

	/**
	 * escribe c en la celda (fila, col) de la pantalla y de la imagen
	 */
	void put(int row, int col, char c) {
		this.screen[row][col] = c;
		tc.bgr.setColor(Color.black);
		tc.bgr.fillRect(col*tc.chw, row*tc.chh, tc.chw, tc.chh);
		tc.bgr.setColor(Color.white);
		tc.bgr.drawString(String.valueOf(c), col*tc.chw, (row+1)*tc.chh - tc.chd);
	}

	/**
	 * borra las celdas de la fila desde from hasta to (sin incluir)
	 */
	void erase(int row, int from, int to) {
		for(int col = from; col < to; col++) put(row, col, ' ');
	}

	/**
	 * baja el cursor una linea; en la ultima fila sube la pantalla una linea
	 */
	void linefeed() {
		if(this.y < tc.h-1) {
			this.y++;
			return;
		}
		for(int row = 0; row < tc.h-1; row++) {
			for(int col = 0; col < tc.w; col++) put(row, col, this.screen[row+1][col]);
		}
		erase(tc.h-1, 0, tc.w);
	}
}
