// Stand-in for the outside framework's exception, which cannot be had here.
package io.choerodon.core.exception;

public class CommonException extends RuntimeException {

    public CommonException(Throwable cause) {
        super(cause);
    }
}
