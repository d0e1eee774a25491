/*
 * Runs cat on /proc/net/xt_qtaguid/stats once, at construction, and sums each uid's received,
 * transmitted and total bytes into two maps, one for wifi-like interfaces and one for mobile.
 * Lines are split on single spaces: field 1 is the interface, 2 the tag, 3 the uid, 5 received
 * bytes and 7 transmitted bytes. Only untagged lines are counted. The getters return the live
 * maps, so callers that modify them change this monitor's data.
 */
package com.veldato.datalib.infoMonitors;

import com.veldato.datalib.utils.AppRegisterObject;
import com.veldato.datalib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads /proc/net/xt_qtaguid/stats and accumulates received and transmitted
 * bytes per uid, split into wifi and mobile interfaces.
 * 
 */
public class XtQtaquidMonitor {

	private final HashMap<Integer, AppRegisterObject> wifi;
	private final HashMap<Integer, AppRegisterObject> mobile;

	public XtQtaquidMonitor() {
		this.wifi = new HashMap<Integer, AppRegisterObject>();
		this.mobile = new HashMap<Integer, AppRegisterObject>();
		// Counters are read only here, so fresh figures need a new instance.
		dataMonitor();
	}

	private void dataMonitor() {
		BufferedReader in = null;
		wifi.clear();
		mobile.clear();
		Process proc = null;
		try {
			// If exec fails, proc stays null, no reader is created and both maps stay empty.
			proc = Runtime.getRuntime().exec(new String[] { "cat", "/proc/net/xt_qtaguid/stats" });
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (proc != null) {
			in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		}
		if (in != null) {
			try {
				String linea = "";
				while ((linea = in.readLine()) != null) {
					// Lineas mal formadas (p. ej. la cabecera) se ignoran
					try {
						// The header line has no 0x0 tag and is skipped. A line with too few
						// fields throws an index exception, which the empty catch ignores.
						String[] cadena = linea.split(" ");
						// Solo las lineas sin etiqueta (0x0) contienen el total por uid
						if (!"0x0".equals(cadena[2])) {
							continue;
						}
						// Comprueba si es wifi o datos y guarda los datos en
						// la hashmap que toque
						if (cadena[1].contains("wlan") ||
								cadena[1].contains("eth") ||
								cadena[1].contains("en")) {
							// A uid can appear on several lines, so values are added up: two wlan
							// lines with received bytes 100 and 50 give 150, and total grows by
							// the received plus transmitted bytes of each line.
							if (wifi.containsKey(Integer.parseInt(cadena[3]))) {
								try {

									AppRegisterObject valor = wifi.get(Integer.parseInt(cadena[3]));
									valor.setReceived(valor.getReceived() + Long.parseLong(cadena[5]));
									valor.setTransmit(valor.getTransmit() + Long.parseLong(cadena[7]));
									valor.setTotal(valor.getTotal() + Long.parseLong(cadena[5]) + Long.parseLong(cadena[7]));
									wifi.put(Integer.parseInt(cadena[3]), valor);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								AppRegisterObject valor;
								try {
									valor = new AppRegisterObject(Long.parseLong(cadena[5]), Long.parseLong(cadena[7]));
									wifi.put(Integer.parseInt(cadena[3]), valor);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							if (mobile.containsKey(Integer.parseInt(cadena[3]))) {
								try {
									AppRegisterObject valor = mobile.get(Integer.parseInt(cadena[3]));
									valor.setReceived(valor.getReceived() + Long.parseLong(cadena[5]));
									valor.setTransmit(valor.getTransmit() + Long.parseLong(cadena[7]));
									valor.setTotal(valor.getTotal() + Long.parseLong(cadena[5]) + Long.parseLong(cadena[7]));
									mobile.put(Integer.parseInt(cadena[3]), valor);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									AppRegisterObject valor = new AppRegisterObject(Long.parseLong(cadena[5]), Long.parseLong(cadena[7]));
									mobile.put(Integer.parseInt(cadena[3]), valor);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}
					} catch (Exception e) {
					}
				}
			} catch (IOException e) {
				// A read failure keeps whatever lines were parsed before it.
				e.printStackTrace();
				Log.e(e.getMessage());
			}
		}

	}

	public HashMap<Integer, AppRegisterObject> getWifiDataPerApp() {
		return this.wifi;
	}

	public HashMap<Integer, AppRegisterObject> getMobileDataPerApp() {
		return this.mobile;
	}
}
