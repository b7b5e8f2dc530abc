/*
 * Checks each bill being saved or submitted against a remote insight service and turns its replies
 * into validation messages. validate first rejects oversized entries through captureEntryData,
 * then serializes every bill into the shared distributed cache, compressing large payloads. It
 * sends the ordered key list to batchBillControlBySerial and always removes the keys afterwards.
 * Each reply is matched back to its bill by position and handed to valid. A NoControlException
 * thrown during preparation skips the whole check silently, while any other failure is rethrown as
 * a KDBizException.
 */
package kd.bos.ext.data.idi.bizrule;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.exception.NoControlException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;

/**
 * 智能洞察嵌入单据校验
 */
class IDIControlValidator extends AbstractValidator {

    /**
     * Row limit per main entry, equal to 200000; only a count strictly above it (e.g. 200001)
     * triggers the skip.
     */
    private static final int entryLimit = 200_000;

    @Override
    public void validate() {
        // 保存 提交
        String operateType = this.getOperateType();
        // 需要处理的单据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        BillSaveOrSubmitControlOpAction.getLogger().info("智能数据洞察准备校验单据，单据条数" + dataEntities.length);
        if (dataEntities != null && dataEntities.length > 0) {
            List<String> cacheKeyList = new ArrayList<>(dataEntities.length);
            // Carries the optional "needDecompressCacheKey" set, created lazily on the first
            // compressed bill, and the "fromOperator" operation type.
            Map<String, Object> extParamMap = new HashMap<>(2);
            try {
                // Runs before anything is cached, so an oversized entry ends the check before any
                // cache write.
                captureEntryData(dataEntities);
                for (int index = 0; index < dataEntities.length; index++) {
                    Pair<Boolean, String> dataAndCompress = processBizBillObj(dataEntities[index], index);
                    cacheKeyList.add(dataAndCompress.getValue());
                    if (dataAndCompress.getKey()) {
                        // 压缩的数据，单独处理
                        Set<String> needDecompressCacheKeySet = (Set<String>) extParamMap.get("needDecompressCacheKey");
                        if (needDecompressCacheKeySet == null) {
                            needDecompressCacheKeySet = new HashSet<>();
                            extParamMap.put("needDecompressCacheKey", needDecompressCacheKeySet);
                        }
                        needDecompressCacheKeySet.add(dataAndCompress.getValue());
                    }
                }
            } catch (NoControlException ne) {
                BillSaveOrSubmitControlOpAction.getLogger().error(ne);
                BillSaveOrSubmitControlOpAction.getLogger().info("不进行数据洞察校验");
                if (CollectionUtils.isNotEmpty(cacheKeyList)) {
                    cacheKeyList.forEach(key -> redisCache.remove(key));
                }
                // The operation continues without any insight messages.
                return;
            } catch (Exception e) {
                BillSaveOrSubmitControlOpAction.getLogger().error(e);
                if (CollectionUtils.isNotEmpty(cacheKeyList)) {
                    // Drops keys already written for earlier bills so a failed preparation leaves
                    // nothing behind.
                    cacheKeyList.forEach(key -> redisCache.remove(key));
                }
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

            List<String> result = null;
            try {
                extParamMap.put("fromOperator", operateType);
                // Keys are in bill order, so the service's reply list is expected to line up index
                // by index with dataEntities.
                result = (List<String>) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "batchBillControlBySerial", new Object[]{cacheKeyList, extParamMap});
            } catch (Exception e) {
                BillSaveOrSubmitControlOpAction.getLogger().error(e);
                throw e;
            } finally {
                // Runs on success and failure alike; the service must have finished reading the
                // cached payloads by now.
                if (CollectionUtils.isNotEmpty(cacheKeyList)) {
                    cacheKeyList.forEach(key -> redisCache.remove(key));
                }
            }

            // A missing result, or one whose size differs from the bill count, adds no messages
            // because replies can no longer be matched to bills.
            if (CollectionUtils.isNotEmpty(result) && result.size() == dataEntities.length) {
                for (int index = 0; index < result.size(); index++) {
                    String resultStr = result.get(index);
                    ExtendedDataEntity dataEntity = dataEntities[index];
                    // A blank reply means no control applies to that bill.
                    if (StringUtils.isBlank(resultStr)) {
                        continue;
                    }

                    Map<?, ?> map = JSON.parseObject(resultStr, Map.class);
                    valid(dataEntity, map);
                }
            }
        }
        BillSaveOrSubmitControlOpAction.getLogger().info("智能数据洞察校验完成");
    }

    /**
     * 校验单据主分录的行数，超过上限时不进行数据洞察校验
     *
     * @param dataEntities
     */
    private void captureEntryData(ExtendedDataEntity[] dataEntities) {
        // Decided once from the first bill's entity type and then reused for every bill, so all
        // bills are assumed to share that type.
        boolean hasEntry = false;
        // 是否已判断过单据是否包含分录
        boolean isComplate = false;
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject billObj = extendedData.getDataEntity();
            MainEntityType dt = (MainEntityType) billObj.getDataEntityType();
            Map<String, EntityType> entryEntityMap = dt.getAllEntities();

            // 只在第一张单据上判断是否包含分录
            findEntry:
            {
                if (!isComplate) {
                    isComplate = true;
                    for (EntityType value : entryEntityMap.values()) {
                        if (value instanceof EntryType) {
                            hasEntry = true;
                            break findEntry;
                        }
                    }
                }
            }

            if (hasEntry) {
                for (EntityType value : entryEntityMap.values()) {
                    // 只判断主分录
                    if (!(value instanceof EntryType) || !((EntryType) value).getParent().equals(dt)) {
                        continue;
                    }

                    String entryName = value.getName();
                    DynamicObjectCollection entryDataClos = billObj.getDynamicObjectCollection(entryName);
                    if (entryDataClos.size() > entryLimit) {
                        // Formatted with the entry name and the limit before being thrown as
                        // NoControlException.
                        final String msg = ResManager.loadKDString("单据分录%1$s数据量超过%2$d条，不进行数据洞察校验", BillSaveOrSubmitControlOpAction.class.getSimpleName() + "_1", "bos-ext-data");
                        throw new NoControlException(String.format(msg, entryName, entryLimit));
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances; every key written here is removed by validate after the batch call.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 20 MiB (20,971,520 bytes) of serialized data; payloads at or above this are gzipped.
     */
    private static final int compressSizeLimit = 20 * 1024 * 1024;
    /**
     * Ceiling on the Base64 string length of a compressed payload, 104,857,600 characters.
     */
    private static final int redisLimit = 100 * 1024 * 1024;

    /**
     * 将单据数据序列化后放入缓存，数据过大时先压缩再放入。
     * 返回的是当前单据数据是否进行了压缩以及缓存键。如果进行了压缩，下游也需要进行解压。
     *
     * @param dataEntity
     * @param index
     * @return
     */
    private Pair<Boolean, String> processBizBillObj(ExtendedDataEntity dataEntity, int index) throws IOException {
        DynamicObject bizObj = dataEntity.getDataEntity();
        byte[] bizObjDataBytes = SerializationUtils.toByte(bizObj);
        boolean needCompress = false;
        RequestContext rc = RequestContext.get();
        // The trace id groups the keys of one request and the index keeps bills apart, e.g. the
        // third bill gets suffix "_2".
        String cacheKey = "idi_billcontrol_" + rc.getTraceId() + "_" + index;
        // Small payloads are only Base64-encoded, growing by about 4/3, so a 15 MiB payload
        // becomes roughly a 20 MiB string.
        if (bizObjDataBytes.length < compressSizeLimit) {
            String bizObjStr = Base64.getEncoder().encodeToString(bizObjDataBytes);
            redisCache.put(cacheKey, bizObjStr, 60);
        } else {
            // 数据过大，压缩后再放入缓存
            needCompress = true;
            String bizObjStr = compressTextToBase64(bizObjDataBytes);
            // Adds a warning to this bill and then aborts the whole check through
            // NoControlException.
            if (bizObjStr.length() >= redisLimit) {
                final String msg = ResManager.loadKDString("压缩后字符超过100M，不予检查", BillSaveOrSubmitControlOpAction.class.getSimpleName() + "_0", "bos-ext-data");
                addMessage(dataEntity, "", msg, ErrorLevel.Warning);
                throw new NoControlException(msg);
            }
            redisCache.put(cacheKey, bizObjStr, 60);
        }
        return new Pair<>(needCompress, cacheKey);
    }

    /**
     * GZIP压缩
     *
     * @param stringToCompress
     * @return
     * @throws IOException
     */
    private byte[] compressText(byte[] stringToCompress) throws IOException {
        byte[] returnValues = null;
        if (stringToCompress != null && stringToCompress.length > 0) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(stringToCompress.length)) {
                // The gzip stream must be closed before toByteArray so its trailer is flushed into
                // the buffer.
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                gzipOutputStream.write(stringToCompress);
                gzipOutputStream.close();
                returnValues = outputStream.toByteArray();
            }
        }
        // Null or empty input returns null.
        return returnValues;
    }

    /**
     * GZIP压缩为base64
     *
     * @param stringToCompress
     * @return
     * @throws IOException
     */
    private String compressTextToBase64(byte[] stringToCompress) throws IOException {
        if (stringToCompress == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(compressText(stringToCompress));
    }

    private void valid(ExtendedDataEntity extendedDataEntity, Map<?, ?> map) {
        String controlStatus = (String) map.get("controlStatus");
        String status = (String) map.get("status");
        String title = (String) map.get("title");
        List<String> content = (List<String>) map.get("content");

        // Any other status, or a reply without a title or content, produces no message.
        if ("succeed".equals(status) || "failed".equals(status)) {
            if (!this.isEmpty(title, content)) {
                // A forced control blocks the bill with an error listing each content line
                // indented by four spaces.
                if ("force".equals(controlStatus)) {
                    String contentMsg = this.parseToString(content, true, 4);
                    contentMsg = title + ":\r\n" + contentMsg + "\r\n";
                    this.addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Error);
                }

                if ("confirm".equals(controlStatus)) {
                    String contentMsg = this.parseToString(content, false);
                    // True only when the user already answered the confirmation for this action
                    // with a non-blank value; otherwise a warning is recorded.
                    boolean yes = this.showInteractionForm(title, content);
                    if (!yes) {
                        contentMsg = contentMsg + "\r\n";
                        this.addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Warning);
                        //将校验结果转移到第一位
                        ValidateResultCollection all = this.getValidateContext().getValidateResults();
                        ValidateResult current = this.getValidateResult();
                        List<ValidateResult> errors = all.getValidateErrors();
                        // The guard stops the same result from being added and moved a second
                        // time.
                        if (!errors.contains(current)) {
                            // 防止已经被移动过一次了
                            all.addValidateError(getOperationName(), current);
                            // Shifts entries one slot right and puts current first; with
                            // [A,B,current] the list goes to [A,A,B] and then [current,A,B].
                            for (int index = errors.size() - 2; index >= 0; index--) {
                                ValidateResult preObj = errors.get(index);
                                errors.set(index + 1, preObj);
                            }
                            errors.set(0, current);
                        }
                    }
                }
            }
        }
    }

    /**
     * With wrap each line gets indent spaces and a trailing CRLF, so ["a","b"] with indent 4 gives
     * "    a\r\n    b\r\n"; without wrap the lines are simply joined into "ab".
     */
    private String parseToString(List<String> content, boolean wrap, int indent) {
        StringBuilder blank = new StringBuilder();
        String spit = "";
        if (wrap) {
            for (int i = 0; i < indent; i++) {
                blank.append(" ");
            }
            spit = "\r\n";
        }
        StringBuilder sb = new StringBuilder();
        String prefixed = blank.toString();
        for (int i = 0; i < content.size(); i++) {
            String msgLine = content.get(i);
            sb.append(prefixed);
            sb.append(msgLine);
            sb.append(spit);
        }
        return sb.toString();
    }

    private String parseToString(List<String> content, boolean wrap) {
        return this.parseToString(content, wrap, 0);
    }

    private boolean isEmpty(String title, List<?> content) {
        // Treats a null or empty title, or null or empty content, as nothing to report.
        return title == null || "".equals(title) || content == null || content.isEmpty();
    }

    /**
     * 嵌入校验
     *
     * @param dataEntity 当前单据数据
     * @return Map
     */
    private Map<?, ?> mserviceCall(DynamicObject dataEntity) {
        // Checks a single bill through the billControl service and parses its JSON reply into a
        // map.
        String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "billControl", new Object[]{dataEntity});
        return JSON.parseObject(result, Map.class);
    }

    // 用户在交互确认中是否选择了继续
    private boolean showInteractionForm(String title, List<String> content) {
        // Reads the stored interaction answers, keyed by action class name; no entry for this
        // action means the user has not confirmed.
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(BillSaveOrSubmitControlOpAction.class.getName())) {
            String newFieldValue = (String) confirmResult.getResults().get(BillSaveOrSubmitControlOpAction.class.getName());
            if (StringUtils.isBlank(newFieldValue)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
