/*
 * Delayed watchdog thread for a TelnetClient: after sleeping the given milliseconds it acts on the
 * reason string, disconnecting with a message or releasing the client's block. stopThread cancels
 * the disconnect cases if called before the delay ends.
 */
package com.sybebex.telVT100;

import javax.swing.JOptionPane;

public class TimeOut extends Thread implements Runnable {

	private int timeToDelay;
	private volatile boolean conti;
	private TelnetClient tn;
	private String motivo;

	public TimeOut(int milis, TelnetClient tc, String motiv) {

		this.timeToDelay = milis;
		this.conti = true;
		this.tn = tc;
		this.motivo = motiv;

	}

	public void run() {

		try {

			// An interrupt only ends the wait early; the reason is still handled.
			Thread.sleep(this.timeToDelay);

		} catch (InterruptedException e) {
			

		}

		if (this.motivo.equals("NEC1")) {

			if (this.conti) {
				tn.disconnect();
				JOptionPane.showMessageDialog(null,
						"Hay problemas Accediendo al servidor NEC.");
				
			}
				
			return;

		}

		else if (this.motivo.equals("desblock")) {

			// Unlike the other reasons, this ignores stopThread and checks the client's own block
			// flag.
			if (this.tn.block) {
				this.tn.desblock();
				
			}
				
			return;

		} else if (this.motivo.equals("inicio1AXE")) {

			if (this.conti) {
				JOptionPane.showMessageDialog(null,
						"Hay problemas con el servidor AXE.");
				tn.disconnect();
				tn.shutdown();

			}

			return;

		} else if (this.motivo.equals("inicio2AXE")) {
			if (this.conti) {

				JOptionPane.showMessageDialog(null,
						"No permitio conexion con la linea.");
				tn.disconnect();
				tn.shutdown();
			}

			return;
		}

	}

	public void stopThread() {
		this.conti = false;
	}

}
