/*
 * Callback pair through which HttpTask reports its outcome as a JsonMap.
 */
package com.velmerix.tag;

public interface HttpListener {

    public void successHttp(JsonMap response);

    public void errorHttp(JsonMap response);

}
