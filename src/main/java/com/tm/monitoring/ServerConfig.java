/*
 * Describes a measurement-server setup: a network id split into group and serial, a URL template
 * whose [SERVER_IDX] placeholder selects one of several servers, and a country code.
 */
package com.tm.monitoring;

public final class ServerConfig {
    
    int groupId;
    int serialId;
    String urlTemplate;
    int serverCount;
    String countryCode;

    public ServerConfig() {
        this(200299, "http://st-de[SERVER_IDX].measure.example", 8, "DE");
    }

    public ServerConfig(int netId, String template, int serverCount, String cc) {
        // Example: netId 262001 gives groupId 262 and serialId 1.
        this.groupId = (netId) / 1000;
        this.serialId = (netId) % 1000;
        this.urlTemplate = template;
        this.serverCount = Math.max(1, serverCount);
        this.countryCode = cc;
    }
    
    public final String getCountryCode() {
        return countryCode;
    }

    public final String urlFor(long mask) {
        String url = urlTemplate;
        // With 8 servers, mask 13 fills in 5, and mask 16 gives index 0, which is written as 8, so
        // indices run from 1 to serverCount. With one server the template is returned unchanged.
        if (serverCount > 1) {
            int index = (int) (mask % serverCount);
            url = url.replace("[SERVER_IDX]", String.valueOf(index == 0 ? serverCount : index));
        }
        return url;
    }

}
