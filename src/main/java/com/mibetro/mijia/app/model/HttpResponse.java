/*
 * Plain holder for the server's reply envelope, filled through its setters by whatever parses the
 * reply; isError is the check callers make before reading the payload.
 */
package com.mibetro.mijia.app.model;

/**
 * Envelope of every reply from the app's server: {"errorCode":0,"errorMessage":"",
 * "resultBodyObject":...}. A code other than 0 is an error, and errorMessage is the text shown to
 * the user; 500001 means the login has expired. The payload is read from resultBodyObject by each
 * request.
 */
public class HttpResponse {

    private int errorCode;
    private String errorMessage;
    private Object resultBodyObject;

    /**
     * Only the code decides: a reply with code 0 counts as success even when errorMessage is not
     * empty, and a fresh object, whose int defaults to 0, also reads as success.
     */
    public boolean isError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getResultBodyObject() {
        return resultBodyObject;
    }

    public void setResultBodyObject(Object resultBodyObject) {
        this.resultBodyObject = resultBodyObject;
    }
}
