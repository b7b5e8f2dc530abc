// Stand-in for the platform: the results of all validators of an operation, in order.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(String operationName, ValidateResult result) {
        validateErrors.add(result);
    }
}
