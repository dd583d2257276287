package com.zalvera.auth.internal;

/**
 * Describes errors that can arise during authorization
 * */
public class PSAuthException extends Exception{
    /**
     * This error code means that got error, but we have no information in which circumstances it occurred
     * */
    public static final int ERROR_CODE_UNKNOWN                  = -1;

    /**
     * This error code means that the requested action is not available in "silent" mode
     * */
    public static final int ERROR_CODE_SILENT_MODE_UNAVAILABLE  = -2;

    private int       mExceptionCode;
    private String    mExceptionMessage;


    /**
     * Constructs the exception
     * @param   exceptionCode       any number representing error code, in case of ERROR_CODE_UNKNOWN
     *                              we have no information about reason of exception
     * @param   exceptionMessage    description of the error
     * */
    public PSAuthException(int exceptionCode , String exceptionMessage){
        super(exceptionMessage);
        mExceptionCode 		= exceptionCode     ;
        mExceptionMessage 	= exceptionMessage  ;
    }

    public int getCode(){
        return mExceptionCode;
    }

    @Override
    public String getMessage(){
        return mExceptionMessage;
    }

}
