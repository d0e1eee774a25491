/*
 * Holds static helpers: a membership test that turns a colon-separated MAC string into a 48-bit
 * number and checks it against fixed inclusive ranges, and the port and raw HTTP/SOAP text used to
 * ask a UPnP gateway for its common link properties. UpnpProbeTask reads both the port and the
 * request text from here.
 */
package com.tm.speedtest;

/**
 * Static methods for library functions implementation. 
 */
public final class SpeedTestUtil {
	
	private static final int UPNP_PORT = 49000;
	/**
	 * Inclusive lower bounds; entry i pairs with highRanges[i], so the two arrays must keep the
	 * same length and order.
	 */
	private static final long lowRanges[] = {
			17414750208L, 90395639808L, 112994549760L, 121500598272L, 134200950784L, 158880235520L,
			6731270717440L, 6755950002176L, 40016495509504L, 172381297442816L, 178143482609664L,
			206730784931840L, 211265246986240L, 217862316752896L
	};
	private static final long highRanges[] = {
			17431527423L, 90412417023L, 113011326975L, 121517375487L, 134217727999L, 158897012735L,
			6731287494655L, 6755966779391L, 40016512286719L, 172381314220031L, 178143499386879L,
			206730801709055L, 211265263763455L, 217862333530111L
	};
	
	/**
	 * Delegates to isMacInRange and returns false for null, malformed or out-of-range input.
	 */
	public static boolean isMacInKnownRange(final String macId) {
		return isMacInRange(macId);
	}
	
    /**
     * get upnp port number
     * @return upnp port number
     */
    public static int getUpnpPort() {
        return UPNP_PORT;
    }

    /**
     * build the upnp soap request string
     * @param serverIP address of the upnp server
     * @return upnp soap request string
     */
    public static String buildUpnpSoapRequest(final String serverIP) {
        final StringBuilder sb = new StringBuilder();
        final String LINE_SEP = "\r\n";
        // Sent as the Content-Length header, so it has to match the byte length of soapContent;
        // editing the envelope means updating this value too.
        final String CONTENT_LENGTH = "250";
        final String soapContent = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/></s:Body></s:Envelope>";

        sb.append("POST /upnp/control/WANCommonIFC1" +" HTTP/1.1").append(LINE_SEP);
        sb.append("Host: " + serverIP + ":" + getUpnpPort()).append(LINE_SEP);
        sb.append("Connection: close").append(LINE_SEP);
        sb.append("Content-Length: " + CONTENT_LENGTH).append(LINE_SEP);
        sb.append("SOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties").append(LINE_SEP);
        sb.append("Content-Type: text/xml; charset=\"utf-8\"").append(LINE_SEP);
        sb.append("Accept: */*").append(LINE_SEP);
        // The empty line ends the headers; the SOAP body follows it.
        sb.append(LINE_SEP);
        sb.append(soapContent);
        sb.append(LINE_SEP);
        return sb.toString();
    }
	
	private static boolean isMacInRange(final String macAddr) {
		final String temp;
		long macLong = 0;
		boolean result = false;

		if(macAddr != null)
		{
			// Only colons are stripped, so 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E with 12 hex
			// digits, while a dashed form keeps its dashes, fails the length check and returns
			// false.
			temp = macAddr.trim().replace(":", "");
			if (temp.length() == 12)
			{
				try 
				{
					// Twelve hex digits fit in 48 bits, so the long is never negative; a non-hex
					// character throws and the method returns false.
					macLong = Long.parseLong(temp, 16);
				}
				catch(Exception e)
				{
					return result;
				}
				
				final int size =lowRanges.length;
				// Linear scan over the paired bounds; the first range that contains the value ends
				// the search.
				for(int i=0; i < size; i++ )
				{
					if (macLong >= lowRanges[i] && highRanges[i] >= macLong)
					{
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
}
