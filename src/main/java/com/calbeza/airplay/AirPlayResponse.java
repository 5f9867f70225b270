package com.calbeza.airplay;

import java.util.HashMap;
import java.util.Map;

public class AirPlayResponse {

    private int statusCode;
    private String statusText;
    private String body;
    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * The first line must be "PROTOCOL CODE TEXT" and every later line "Name: value". Status text
     * keeps only the word right after the code.
     */
    public AirPlayResponse(String httpHeaderData, String responseBody) {
        String[] split = httpHeaderData.split("\n");
        String[] firstLineData = split[0].split(" ");

        this.statusCode = Integer.parseInt(firstLineData[1]);
        this.statusText = firstLineData[2];

        for (int i = 1; i < split.length; i++) {
            String[] header = split[i].split(":", 2);
            this.headers.put(header[0], header[1].trim());
        }

        if (responseBody != null) {
            this.body = responseBody;

            String contentType = this.headers.get("Content-Type");

            // Parameters are filled only for text/parameters bodies, one "key: value" per line,
            // with the value trimmed. Lines without a colon are skipped.
            if ("text/parameters".equalsIgnoreCase(contentType)) {
                String[] lines = responseBody.split("\n");

                for (String line: lines) {
                    String[] parameter = line.split(":", 2);
                    if (parameter.length == 2) {
                        this.parameters.put(parameter[0], parameter[1].trim());
                    }
                }
            } else if ("text/x-apple-plist+xml".equalsIgnoreCase(contentType)) {
                // TODO: Support for lightweight plist parsing would be nice here
            }
        }
    }

    /**
     * Empty response with code 200, the value callers check for success. Status text
     * stays null and headers and parameters stay empty.
     */
    public AirPlayResponse() {
        this.statusCode = 200;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
