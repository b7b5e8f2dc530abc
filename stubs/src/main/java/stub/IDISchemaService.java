// Working replacement of the remote IDI service: checks the bills in the distributed cache against schemas read from a JSON file.
package stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class IDISchemaService {
    private final List<JSONObject> schemas;

    public IDISchemaService(String schemasFile) throws IOException {
        schemas = JSON.parseArray(Files.readString(Path.of(schemasFile)), JSONObject.class);
    }

    public List<String> batchBillControlBySerial(List<String> cacheKeys, Map<String, Object> extParam) throws IOException {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        Set<?> compressed = (Set<?>) extParam.getOrDefault("needDecompressCacheKey", Set.of());
        List<String> replies = new ArrayList<>();
        for (String cacheKey : cacheKeys) {
            byte[] bytes = Base64.getDecoder().decode(cache.get(cacheKey));
            if (compressed.contains(cacheKey)) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    bytes = in.readAllBytes();
                }
            }
            replies.add(check((DynamicObject) SerializationUtils.fromByte(bytes)));
        }
        return replies;
    }

    private String check(DynamicObject bill) {
        String title = null;
        boolean force = false;
        List<String> content = new ArrayList<>();
        for (JSONObject schema : schemas) {
            String field = schema.getString("field");
            Object value = bill.get(field);
            if (value instanceof Number && new BigDecimal(value.toString()).compareTo(schema.getBigDecimal("max")) > 0) {
                title = title == null ? schema.getString("title") : title;
                force |= "force".equals(schema.getString("controlStatus"));
                content.add(field + " " + value + " > " + schema.get("max"));
            }
        }
        if (content.isEmpty()) {
            return "";
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "succeed");
        reply.put("controlStatus", force ? "force" : "confirm");
        reply.put("title", title);
        reply.put("content", content);
        return JSON.toJSONString(reply);
    }
}
