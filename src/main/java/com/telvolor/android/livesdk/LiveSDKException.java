/*
 * Defines the SDK's checked exception hierarchy: an abstract base plus one nested subclass per
 * failure kind, each overriding getCode() to return a fixed ExceptionCode constant so callers can
 * branch on the code rather than the class. Some subclasses also keep numeric internal codes,
 * which their constructors write into the message text. Most constructors are package-private, so
 * code outside the package can only create the subclasses that have public or implicit
 * constructors.
 */
package com.telvolor.android.livesdk;

/**
 * Base class for the checked exceptions reported by the SDK.
 */
public abstract class LiveSDKException extends Exception {

    /**
     * Each constant carries an explicit number that does not follow declaration order:
     * LATEST_SESSION_REQUEST_ID_NOT_STORED is declared seventh but holds 17, and 8, 16 and 19 are
     * not assigned, so ordinal() and the stored number must not be used interchangeably.
     */
    public enum ExceptionCode {
        ALREADY_AUTHORIZED(1),
        AUTH_IN_PROGRESS(2),
        NETWORK(3),
        INITIALIZATION(4),
        SESSION(5),
        RESOURCE_NOT_FOUND(6),
        SESSION_CANCELED(7),
        LATEST_SESSION_REQUEST_ID_NOT_STORED(17),
        DEAUTHORIZATION(9),
        USER_NOT_AUTHORIZED(10),
        NETWORK_UNAVAILABLE(11),
        DEVICE_NOT_SUPPORTED(12),
        INVALID_REQUEST(13),
        INVALID_AUTHORIZATION(14),
        SESSION_BEING_STARTED(15),
        ACCESS_FORBIDDEN(18),
        AUTHORIZATION(20),
        LATEST_SESSION_TYPE_NOT_STORED(21),
        CYPHER_NOT_VALID(22),
        MEETING_INITIALIZATION_FAILED(23),
        UNHANDLED_EXERCISE_RESULT(24),
        INVALID_SESSION_STATUS(25),
        NULL_POINTER(26);


        private int code;

        ExceptionCode(int code) {
            this.code = code;
        }
    }

    /**
     * Leaves the message null. Subclasses that declare no constructor reach this one through their
     * implicit default constructor, so their getMessage() returns null.
     */
    LiveSDKException() {
    }

    LiveSDKException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for getCause(). Subclasses use it to wrap a lower-level failure, such as a
     * network or cipher error.
     */
    LiveSDKException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * @return an ExceptionCode that indicates the cause of the error.
     */
    public ExceptionCode getCode() {
        // The base returns null. Every nested subclass here overrides it, but callers should still
        // expect null from any subclass that does not override it.
        return null;
    }

    public static class UserNotAuthorizedException extends LiveSDKException {

        UserNotAuthorizedException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.USER_NOT_AUTHORIZED;
        }
    }

    /**
     * No constructor is declared, so the implicit public one is used and the message stays null.
     */
    public static class SessionBeingStartedException extends LiveSDKException {
        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.SESSION_BEING_STARTED;
        }
    }

    public static class AccessForbiddenException extends LiveSDKException {
        AccessForbiddenException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.ACCESS_FORBIDDEN;
        }
    }

    public static class SessionCanceledException extends LiveSDKException {

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.SESSION_CANCELED;
        }
    }

    public static class InvalidAuthorizationException extends LiveSDKException {
        InvalidAuthorizationException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.INVALID_AUTHORIZATION;
        }
    }

    public static class InvalidRequestException extends LiveSDKException {
        InvalidRequestException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.INVALID_REQUEST;
        }
    }


    /**
     * Checked exception for null pointer conditions
     */
    public static class CheckedNullException extends LiveSDKException {

        /**
         * The constructor is public, so code outside the package can also raise this checked form
         * in place of an unchecked NullPointerException.
         */
        public CheckedNullException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.NULL_POINTER;
        }
    }

    /**
     * Error: Received a result code on the resultReceiver of the result which we were not
     * expecting for a given exercise
     */
    public static class UnhandledExerciseResultException extends LiveSDKException {

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.UNHANDLED_EXERCISE_RESULT;
        }

    }

    public static class DeauthorizationException extends LiveSDKException {

        DeauthorizationException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.DEAUTHORIZATION;
        }
    }

    public static class SessionException extends LiveSDKException {
        /**
         * Also written into the message. For example, SessionException(5, "timeout") has the
         * message "timeout internalCode=5".
         */
        private int internalCode;

        SessionException(int internalCode) {
            // With no message text the result is just "internalCode=5" for code 5.
            super("internalCode=" + internalCode);
            this.internalCode = internalCode;
        }

        SessionException(int internalCode, String message) {
            // A null message is concatenated as the text "null", giving "null internalCode=5".
            super(message + " internalCode=" + internalCode);
            this.internalCode = internalCode;
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.SESSION;
        }
    }

    public static class NetworkException extends LiveSDKException {
        NetworkException(String message) {
            super(message);
        }

        NetworkException(Throwable cause) {
            // Uses a fixed message, so the real detail is only available through getCause().
            super("See cause for details.", cause);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.NETWORK;
        }
    }

    public static class InvalidSessionStatusException extends LiveSDKException {

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.INVALID_SESSION_STATUS;
        }

    }

    public static class InitializationException extends LiveSDKException {
        private int internalCode;
        private int internalSecondaryCode;

        InitializationException(int internalCode, int internalSecondaryCode) {
            // Both codes go into the message, separated by two spaces. For example, (3, 7) gives
            // "internalCode=3  internalSecondaryCode=7".
            super("internalCode=" + internalCode + "  internalSecondaryCode=" + internalSecondaryCode);
            this.internalCode = internalCode;
            this.internalSecondaryCode = internalSecondaryCode;
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.INITIALIZATION;
        }
    }

    public static class DeviceNotSupportedException extends LiveSDKException {
        private int internalCode;
        private int internalSecondaryCode;

        DeviceNotSupportedException(int internalCode, int internalSecondaryCode) {
            super("internalCode=" + internalCode + "  internalSecondaryCode=" + internalSecondaryCode);
            this.internalCode = internalCode;
            this.internalSecondaryCode = internalSecondaryCode;
        }

        /**
         * This path leaves both internal codes at the int default of 0, so a 0 here cannot be told
         * apart from "not given".
         */
        DeviceNotSupportedException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.DEVICE_NOT_SUPPORTED;
        }
    }

    public static class NetworkUnavailableException extends LiveSDKException {
        private int internalCode;
        private int internalSecondaryCode;

        NetworkUnavailableException(int internalCode, int internalSecondaryCode) {
            super("internalCode=" + internalCode + "  internalSecondaryCode=" + internalSecondaryCode);
            this.internalCode = internalCode;
            this.internalSecondaryCode = internalSecondaryCode;
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.NETWORK_UNAVAILABLE;
        }
    }

    public static class AlreadyAuthorizedException extends LiveSDKException {
        AlreadyAuthorizedException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.ALREADY_AUTHORIZED;
        }
    }

    public static class LatestSessionTypeNotStoredException extends LiveSDKException {
        public LatestSessionTypeNotStoredException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.LATEST_SESSION_TYPE_NOT_STORED;
        }
    }

    public static class AuthInProgressException extends LiveSDKException {
        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.AUTH_IN_PROGRESS;
        }
    }

    public static class AuthorizationException extends LiveSDKException {

        public AuthorizationException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.AUTHORIZATION;
        }
    }

    public static class ResourceNotFoundException extends LiveSDKException {

        ResourceNotFoundException(String detailMessage) {
            super(detailMessage);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.RESOURCE_NOT_FOUND;
        }
    }

    public static class LatestSessionRequestIdNotStoredException extends LiveSDKException {

        LatestSessionRequestIdNotStoredException(String message) {
            super(message);
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.LATEST_SESSION_REQUEST_ID_NOT_STORED;
        }
    }

    public static class CipherNotValidException extends LiveSDKException {

        /**
         * The cause is typed Exception, not Throwable, and is kept for getCause().
         */
        public CipherNotValidException(String message, Exception e) {
            super(message, e);
        }

        /**
         * The enum constant is spelled CYPHER_NOT_VALID while the class says Cipher, so search for
         * both spellings when renaming.
         */
        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.CYPHER_NOT_VALID;
        }
    }

    public static class MeetingInitializationException extends LiveSDKException {

        /**
         * Package-private and final, so other classes in this package can read the code directly.
         */
        final int errorCode;

        final int internalErrorCode;

        /**
         * Both code fields are set to this value by the message-only constructor, which shows that
         * no numeric codes were supplied.
         */
        static final int NO_ERROR_CODE = -1;

        public MeetingInitializationException(int errorCode, int internalErrorCode) {
            // For example, (2, 40) gives the message "errorCode = 2, internalErrorCode = 40".
            super("errorCode = " + errorCode + ", " + "internalErrorCode = " + internalErrorCode);
            this.errorCode = errorCode;
            this.internalErrorCode = internalErrorCode;
        }

        public MeetingInitializationException(String message) {
            super(message);
            this.errorCode = NO_ERROR_CODE;
            this.internalErrorCode = NO_ERROR_CODE;
        }

        @Override
        public ExceptionCode getCode() {
            return ExceptionCode.MEETING_INITIALIZATION_FAILED;
        }
    }

}
