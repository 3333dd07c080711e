package com.esri.arcgis.portal.admin.core.client;

/** The Referer sent with the tokens and REST calls made to federated servers; a token is bound to it. */
public class DefaultReferer {

    public static String value = "localhost";
}
