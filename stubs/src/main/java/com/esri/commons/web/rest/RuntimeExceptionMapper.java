// Stand-in for the JAX-RS exception mapper of the maker's web library (not available here).
package com.esri.commons.web.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/** Answers an unchecked exception that leaves a resource method with the error JSON. */
@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {

    @Override
    public Response toResponse(RuntimeException exception) {
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        HttpException error;
        if (exception instanceof HttpException) {
            error = (HttpException) exception;
        } else if (exception.getClass().getSimpleName().contains("NotFound")) {
            error = new HttpException(404, exception.getMessage(), exception, null);
        } else {
            error = new HttpException(500, exception.getMessage(), exception, null);
        }
        return Response.status(error.getErrorCode()).entity(error.toJSON().toString())
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
