package com.dalviro.customerportalapp.net.http;

/**
 * The HTTP methods a request can use. HttpRequest sends name() as the request method.
 */
public enum HttpRequestMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    HEAD
}
