/*
 * HTTP request methods as named enum constants.
 */
package com.cysario.baconreader;

public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE;
}
