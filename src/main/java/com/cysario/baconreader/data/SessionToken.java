/*
 * Plain holder for one session's name, tokens and expiry time.
 */
package com.cysario.baconreader.data;

public class SessionToken {
    public String name;
    public String accessToken;
    public String refreshToken;
    public long expires;
}
