package com.dalviro.customerportalapp.net.http.request;

/**
 * A request that is sent by submit and answers with a result of type T.
 */
public interface Request<T> {

    T submit();

}
