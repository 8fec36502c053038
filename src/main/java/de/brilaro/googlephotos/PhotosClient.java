/*
 * Holds the API base url and an access token and turns relative paths into authorized GoogleClient
 * calls. request builds the full url with makeUrl and adds the bearer header through makeHeaders.
 * It then sends a GET, or a POST when a body object is given.
 */
package de.brilaro.googlephotos;

import de.brilaro.core.collections.Arrays;
import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.GoogleException;

public class PhotosClient {
    private String apiBaseUrl;
    private String accessToken;

    public PhotosClient() {
        apiBaseUrl = "https://photoslibrary.googleapis.com";
    }

    public PhotosClient(String accessToken) {
        this.accessToken = accessToken;
        apiBaseUrl = "https://photoslibrary.googleapis.com";
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    /**
     * The token is read on each call, so setAccessToken affects later requests.
     */
    public GoogleClient.Header[] makeHeaders(GoogleClient.Header... headers) {
        return Arrays.cow(headers, (out) -> {
            out.add(new GoogleClient.Header("Authorization", String.format("Bearer %s", accessToken)));
        });
    }

    public String makeUrl(String text, Object... params) {
        return String.format(apiBaseUrl + "/" + text, params);
    }

    public <T> T request(String path, Class<T> cls) throws GoogleException, InterruptedException {
        return GoogleClient.get(makeUrl(path), cls, makeHeaders());
    }

    public <T> T request(String path, Class<T> cls, Object body) throws GoogleException, InterruptedException {
        return GoogleClient.post(makeUrl(path), cls, body, makeHeaders());
    }
}
