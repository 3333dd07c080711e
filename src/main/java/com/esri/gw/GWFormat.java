package com.esri.gw;

/** Response formats of the gateway, by the value of the request's "f" parameter. */
public enum GWFormat {
    json
}
