package com.dalviro.customerportalapp.net.http;

/**
 * How SubmitFormTask encodes its form: application/x-www-form-urlencoded or multipart/form-data.
 */
public enum FormType {
    URL_ENCODED,
    MULTI_PART
}
