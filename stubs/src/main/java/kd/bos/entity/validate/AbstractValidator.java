// Stand-in for the platform: the base of a validator, handed its operation and bills by the host.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String operateType;
    private String operationName;
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    public void initialize(String operateType, String operationName, ExtendedDataEntity[] dataEntities, OperateOption option, ValidateContext validateContext) {
        this.operateType = operateType;
        this.operationName = operationName;
        this.dataEntities = dataEntities;
        this.option = option;
        this.validateContext = validateContext;
    }

    public abstract void validate();

    public String getOperateType() {
        return operateType;
    }

    public String getOperationName() {
        return operationName;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.getMessages().add(new ValidateResult.Message(dataEntity, level, title, message));
    }
}
