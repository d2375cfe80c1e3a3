package com.sybebex.telVT100;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * Applet that opens the VT100 terminal on ip:port from its parameters; with tipoCabeza
 * (SiplexPRO, AXE or NEC) the terminal logs in to that test head and runs the test.
 */
public class TelnetVT100 extends JApplet {
    private String ip, port, tipoCabeza, central, telCliente, telOperador;
    private TelnetClient terminal;

    public void start() {
        ip  = getParameter("ip");
        port  = getParameter("port");
        tipoCabeza  = getParameter("tipoCabeza");
        central  = getParameter("central");
        telCliente   = getParameter("telCliente");
        telOperador  = getParameter("telOperador");

        terminal = new TelnetClient(tipoCabeza == null ? "" : tipoCabeza);
        this.getContentPane().add(terminal, BorderLayout.CENTER);
        terminal.addKeyListener(terminal);
        // The layout sizes the terminal, and reshape builds the emulator that connect uses.
        validate();
        // connect() blocks while it logs in, so it runs off the host's event thread.
        new Thread() {
            public void run() {
                terminal.connect(ip, Integer.parseInt(port), "VT100", tipoCabeza, central, telCliente, telOperador);
            }
        }.start();
        System.out.println("APPLEt VT100 STARTED!");
    }
}
