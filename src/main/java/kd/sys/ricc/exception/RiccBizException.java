/*
 * Unchecked exception carrying only a message for business errors in this module.
 */
package kd.sys.ricc.exception;

/**
 * 配置迁移业务异常
 */
public class RiccBizException extends RuntimeException {

    public RiccBizException(String message) {
        super(message);
    }
}
