/*
 * Generic callback base that receives one response value; SecretRestClient passes null when a
 * request fails.
 */
package com.dorroria.couplete.server;

public abstract class ServerResponseHandler<E> {
    public abstract void handleResponse(E response);
}
