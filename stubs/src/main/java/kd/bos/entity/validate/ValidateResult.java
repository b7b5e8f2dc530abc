// Stand-in for the platform: one validator's messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {
    public record Message(ExtendedDataEntity dataEntity, ErrorLevel level, String title, String message) {
    }

    private final List<Message> messages = new ArrayList<>();

    public List<Message> getMessages() {
        return messages;
    }
}
