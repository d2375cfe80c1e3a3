package com.sybebex.telVT100;

/**
 * Emulacion VT100: texto ASCII en el cursor, caracteres de control y secuencias de escape.
 */
class VT100 extends Emulation {
	// 0 texto, 1 despues de ESC, 2 dentro de ESC [, 3 resto de otra secuencia de escape
	int state = 0;
	String params = "";

	void displaych(char c) {
		if(this.state == 1) {
			this.params = "";
			this.state = (c == '[') ? 2 : (c >= 0x20 && c <= 0x2f) ? 3 : 0;
		} else if(this.state == 2) {
			if(c >= 0x40 && c <= 0x7e) {
				this.state = 0;
				csi(c);
			} else {
				this.params += c;
			}
		} else if(this.state == 3) {
			if(c >= 0x30 && c <= 0x7e) this.state = 0;
		} else if(c == 27) {
			this.state = 1;
		} else if(c >= 32 && c < 127) {
			// El salto de linea al margen derecho se hace al escribir el siguiente caracter.
			if(this.x >= tc.w) {
				this.x = 0;
				linefeed();
			}
			put(this.y, this.x++, c);
		} else if(c == '\r') {
			this.x = 0;
		} else if(c == '\n') {
			linefeed();
		} else if(c == '\b') {
			if(this.x > 0) this.x = Math.min(this.x, tc.w) - 1;
		} else if(c == '\t') {
			this.x = Math.min((this.x/8 + 1)*8, tc.w-1);
		}
	}

	/**
	 * devuelve el parametro i de la secuencia, o def si falta o es 0
	 */
	int param(int i, int def) {
		String[] p = this.params.replace("?", "").split(";");
		try {
			int n = Integer.parseInt(p[i]);
			return (n == 0) ? def : n;
		} catch(RuntimeException e) {
			return def;
		}
	}

	/**
	 * ejecuta la secuencia ESC [ params c
	 */
	void csi(char c) {
		int n = param(0, 1);
		int col = Math.min(this.x, tc.w-1);
		switch(c) {
		case 'A': this.y = Math.max(this.y-n, 0); break;
		case 'B': this.y = Math.min(this.y+n, tc.h-1); break;
		case 'C': this.x = Math.min(col+n, tc.w-1); break;
		case 'D': this.x = Math.max(col-n, 0); break;
		case 'H':
		case 'f':
			this.y = Math.min(n, tc.h) - 1;
			this.x = Math.min(param(1, 1), tc.w) - 1;
			break;
		case 'J': {
			int mode = param(0, 0);
			for(int row = 0; row < tc.h; row++) {
				if((mode == 0 && row > this.y) || (mode == 1 && row < this.y) || mode == 2) erase(row, 0, tc.w);
			}
			if(mode != 2) eraseLine(mode, col);
			break;
		}
		case 'K': eraseLine(param(0, 0), col); break;
		}
	}

	/**
	 * borra en la linea del cursor: 0 hasta el final, 1 desde el inicio, 2 toda la linea
	 */
	void eraseLine(int mode, int col) {
		if(mode == 0) erase(this.y, col, tc.w);
		if(mode == 1) erase(this.y, 0, col+1);
		if(mode == 2) erase(this.y, 0, tc.w);
	}
}
