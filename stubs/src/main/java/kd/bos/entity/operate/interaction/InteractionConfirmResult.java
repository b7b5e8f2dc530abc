// Stand-in for the platform: the user's answers to confirmations, a JSON object of answers by name.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;

public class InteractionConfirmResult {
    private final Map<String, Object> results;

    private InteractionConfirmResult(Map<String, Object> results) {
        this.results = results;
    }

    public static InteractionConfirmResult fromJsonString(String json) {
        return new InteractionConfirmResult(StringUtils.isBlank(json) ? new HashMap<>() : JSON.parseObject(json));
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
